/*
 * Shows ten ride-display options as a multiple-choice list and keeps each choice as a name/value
 * row (1 checked, 0 unchecked) through the content provider at CONTENT_URI_SET. onCreate builds
 * the labels and calls read() to load stored values. When nothing is stored, it checks every item
 * and sets db so the next click inserts rows through save(). Otherwise it restores the ten flags
 * and check marks from the stored values. Each item click updates the matching flag, rebuilds data
 * from all ten flags, and then calls save() once or update() after that.
 */
package com.zendano.tool;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.zendano.R;

import java.util.ArrayList;

public class Set extends Activity { 

	/**
	 * These ten flags map by position 0 to 9 onto the labels in arraylist, where 1 means checked
	 * and 0 unchecked; the default of 1 matches the all-checked state used when no rows are
	 * stored.
	 */
	private  int DATE = 1 ;
	private  int TIME = 1;
	private  int SPEED = 1;
	private  int MILEAGE = 1;
	private  int TOTALMILEAGE = 1;
	private  int ALTITUDE = 1;
	private  int PODU = 1;
	private  int COMPASS = 1;
	private  int TIMMING = 1;
	private  int TYPE = 1;
	
	private ListView listview;
	private Button returnBut;
	/**
	 * Holds ten 0/1 values in label order: read() fills it from the provider and the click handler
	 * rebuilds it before save() or update() reads it by index.
	 */
	private ArrayList<Integer> data=null;     //用于存储读取出来的数据
	/**
	 * True only while the provider holds no rows, so that the next click inserts rows instead of
	 * updating rows that don't exist.
	 */
	private boolean db=false;
	private ArrayList<String> arraylist = new ArrayList<String>();
	private ContentResolver contentResolver;
	private static final String CONTENT_URI_SET ="content://com.zendano.dal.MyContentProvider/myset";

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
	super.onCreate(savedInstanceState); 
	setContentView(R.layout.set); 
	contentResolver = this.getContentResolver();
	// The order of these labels fixes what each index means for the flags, for data and for the
	// stored rows, so reordering them would pair stored values with the wrong option.
	arraylist.add("日期");
	arraylist.add("时间");
	arraylist.add("时速");
	arraylist.add("当前里程");
	arraylist.add("已行里程");
	arraylist.add("海拔");
	arraylist.add("坡度");
	arraylist.add("指南针");
	arraylist.add("计时");
	arraylist.add("骑行状态休眠");

	listview=(ListView)this.findViewById(R.id.set_ListView);
	returnBut=(Button)findViewById(R.id.set_returnBut);

	
	ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_multiple_choice,arraylist);
	listview.setAdapter(arrayAdapter);
	listview.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	returnBut.setOnClickListener(new View.OnClickListener(){
		// 重载方法 
		@Override 
		public void onClick(View v) {		
			finish();
		}
		
	});
	// read() must run before the size check below because it replaces data.
	read();
	// With an empty table, every item starts checked and db is raised so that the first click
	// creates the rows.
	if(data.size()==0){
		for(int i=0;i<arraylist.size();i++){
		     listview.setItemChecked(i, true); 
		     db=true;
		}
	}else{
		// Restoring by index expects at least ten stored values in label order.
		DATE=data.get(0);
		TIME=data.get(1);
		SPEED=data.get(2);
		MILEAGE=data.get(3);
		TOTALMILEAGE=data.get(4);
		ALTITUDE=data.get(5);
		PODU=data.get(6);
		COMPASS=data.get(7);
		TIMMING=data.get(8);
		TYPE=data.get(9);
		for(int i=0;i<arraylist.size();i++){
			int dt=data.get(i);
			// Any nonzero stored value counts as checked.
			boolean checked= (dt==0) ? false : true;
			listview.setItemChecked(i, checked);
		}
	}
	//响应事件
	listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A fresh list on each click keeps data at exactly ten entries, in flag order.
			data=new ArrayList<Integer>();
	        // The list view has already toggled the clicked item before this listener runs, so
	        // isItemChecked reports the new state.
	        if(position==0){
	        	if(listview.isItemChecked(position)==true){
	        		DATE=1;
		        	}else{
		        		DATE=0;
		        	}
	        }else if(position==1){
	        	if(listview.isItemChecked(position)==true){
	        		TIME=1;
		        	}else{
		        		TIME=0;
		        	}
	        }else if(position==2){
	        	if(listview.isItemChecked(position)==true){
	        		SPEED=1;
		        	}else{
		        		SPEED=0;
		        	}
	        }else if(position==3){
	        	if(listview.isItemChecked(position)==true){
	        		 MILEAGE=1;
		        	}else{
		        		 MILEAGE=0;
		        	}
	        }else if(position==4){
	        	if(listview.isItemChecked(position)==true){
	        		 TOTALMILEAGE=1;
		        	}else{
		        		 TOTALMILEAGE=0;
		        	}
	        }else if(position==5){
	        	if(listview.isItemChecked(position)==true){
	        		 ALTITUDE=1;
		        	}else{
		        		 ALTITUDE=0;
		        	}
	        }else if(position==6){
	        	if(listview.isItemChecked(position)==true){
	        		 PODU=1;
		        	}else{
		        		 PODU=0;
		        	}
	        }else if(position==7){
	        	if(listview.isItemChecked(position)==true){
	        		 COMPASS=1;
		        	}else{
		        		 COMPASS=0;
		        	}
	        }else if(position==8){
	        	if(listview.isItemChecked(position)==true){
	        		 TIMMING=1;
		        	}else{
		        		 TIMMING=0;
		        	}
	        }else if(position==9){
	        	if(listview.isItemChecked(position)==true){
	        		 TYPE=1;
		        	}else{
		        		 TYPE=0;
		        	}
	        }
	        // These adds follow the label order, so data.get(i) pairs with arraylist.get(i) in
	        // save() and update().
	        data.add(DATE);
	        data.add(TIME);
	        data.add(SPEED);
	        data.add(MILEAGE);
	        data.add(TOTALMILEAGE);
	        data.add(ALTITUDE);
	        data.add(PODU);
	        data.add(COMPASS);
	        data.add(TIMMING);
	        data.add(TYPE);
	        // For example, with an empty table the first click inserts ten rows and clears db, and
	        // every later click updates those rows instead.
	        if(db){
	        	Log.i("data1", data.toString()); 
	        	save();
	        	db=false;
	        }else{
	        	Log.i("data2", data.toString());
	        	update(); 
	        }
		}
    });	
	}
	
	/**
	 * Inserts one row per label, with the label as name and the matching data entry as value.
	 */
	public void save()	{	
		Log.i("arraylist", arraylist.toString());
		for(int i=0;i<arraylist.size();i++){
    		String name=arraylist.get(i);
    		int dataone=data.get(i);
    		Log.i("dataone1", dataone+"");
        	Uri uri = Uri.parse(CONTENT_URI_SET);
        	ContentValues values = new ContentValues();
            values.put("name", name);  
  		    values.put("value", dataone);  
            contentResolver.insert(uri, values); 
		}         
		
	}
	
	
	/**
	 * Writes the value for every label on each click, not just the changed one, matching rows by
	 * name through a selection argument so the label text needs no quoting.
	 */
	public void update()	{ 
		for(int i=0;i<arraylist.size();i++){
	    		String name=arraylist.get(i);
	    		int dataone=data.get(i);
	    		Log.i("dataone2", dataone+"");
	        	Uri uri = Uri.parse(CONTENT_URI_SET);  		
	        	ContentValues value = new ContentValues();
	            value.put("name", name); 
	  		    value.put("value", dataone); 
	  		    contentResolver.update(uri, value, "name="+"?", new String[]{name}); 
	  		   
	        	} 
		}	
	
	/**
	 * Queries every row with no filter or sort order and appends each value in cursor order;
	 * because data is rebuilt here, an empty table leaves it at size 0.
	 */
	public void read(){
		data=new ArrayList<Integer>();	
		Uri uri = Uri.parse(CONTENT_URI_SET);
		Cursor cursor =contentResolver.query(uri, new String[] { "id", "name", "value" }, null, null,null);	
		while (cursor.moveToNext()) {											
			int value=cursor.getInt(cursor.getColumnIndex("value"));
			Log.i("value", value+"");
			data.add(value);
		}
		cursor.close();
		Log.i("data", data.toString());
	}
	}
