/*
 * Lists the .kml files in the app's data/kml folder, lets the user preview one on a map, and
 * returns the chosen file name with an estimated route length to the caller. Tapping a row runs
 * estimateRoute, which gets the track text from the app's XKml, splits it into coordinate tuples
 * and sums the great-circle distance between consecutive points using getDistance. fixString and
 * getFirstNum trim leading text from each coordinate before parsing. The list field backs both the
 * row-click handler and MyBaseAdapter, so a row's position is also its index in list. Each row's
 * look button opens TrackMapActivity with the file's full path instead of returning a result.
 */
package com.zendano.bikeceo.riding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.tools.TrackMapActivity;
import com.zendano.bikeceo.tools.XKml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KmlFileListActivity extends BaseActivity {
	/**
	 * Equatorial Earth radius in metres, so getDistance returns metres.
	 */
	private static final double EARTH_RADIUS = 6378137.0;	
	private BikeCeoApp app = null;
	private Button btnReturn = null;
	private ListView lstKml = null;
	/**
	 * Each entry holds one key, "kml_name", with the bare file name and not its path; it is read
	 * by position in both the click handler and the adapter.
	 */
	private ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kml_list);       
        app = (BikeCeoApp)getApplication();
        init();
    }
    
	private void init() {
		btnReturn = (Button) findViewById(R.id.btn_kml_list_return);
		lstKml    = (ListView)findViewById(R.id.list_kml);
		
		btnReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		lstKml.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// pos indexes list directly because the adapter shows list in the same order.
				String sKmlFile = list.get(pos).get("kml_name").toString();
				if (sKmlFile != null) {
					int routeLen = estimateRoute(sKmlFile);
					Intent intent = new Intent();
					intent.putExtra("kml_name", sKmlFile);
					intent.putExtra("route_len", routeLen);
			        // The result is set only on a row tap; leaving through the return button
			        // finishes with the activity's default RESULT_CANCELED.
			        setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
		
		getKmlList();
	}

	/**
	 * Returns 0 when the app has no XKml, when the track is empty, or when GetTrack throws;
	 * otherwise it returns the summed metres. Each segment is cast to int before it is added, so
	 * fractions are dropped per segment. For example, tuples "116.30,39.9,0" then "116.31,39.9,0"
	 * add about 854 m, since 0.01° of longitude at 39.9° latitude is 1113 m × cos 39.9°.
	 */
	private int estimateRoute(String kml) {
		int route_len = 0;
		String kmlPath = app.getAppDir() + "/data/kml/" + kml;
		XKml xkml = app.getXkml();
		if(xkml == null) {
			route_len = 0;
		} else {
			try {
				String sTrack = xkml.GetTrack(kmlPath);
				if(!MyGlobal.isStringNull(sTrack)) {
					// Tuples are separated by spaces and read as "lon,lat,alt"; a tuple without
					// exactly three parts is skipped.
					String[] sarrTrack = sTrack.split(" ");
			    	double latLast = 0;
			    	double lonLast = 0;
			    	for(int i=0; i<sarrTrack.length; i++){
			    		// A tuple that fails to parse is skipped without touching latLast and
			    		// lonLast, so the next good point measures from the last good one.
			    		try{
			    		    String[] sarrPointCoordinate = sarrTrack[i].split(",");
			    		    if(sarrPointCoordinate.length == 3) {
				    			String sPointLat = fixString(sarrPointCoordinate[1]);
				    			String sPointLon = fixString(sarrPointCoordinate[0]);
				    			double lat = Double.valueOf(sPointLat);
				    			double lon = Double.valueOf(sPointLon);
				    			// Zero is the "no previous point" marker. The first valid point
				    			// only seeds latLast and lonLast, and no segment is added from a
				    			// previous point whose latitude or longitude is exactly 0.
				    			if(latLast != 0 && lonLast != 0) {
				    				route_len += (int)getDistance(lon, lat, lonLast,latLast);
				    			}
				    			latLast = lat;
				    			lonLast = lon;
				    		}
			    		} catch (Exception e) {
							e.printStackTrace();
						}	    	
			    	}
				} else
					route_len = 0;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    return route_len;
	}
	
	/**
	 * Haversine formula, with longitude before latitude in each pair; the result is in metres.
	 */
	public double getDistance(double longitude1,double latitude1,
			double longitude2,double latitude2 ) {
		double Lat1 = rad(latitude1);  
	    double Lat2 = rad(latitude2);  
	    double a = Lat1 - Lat2;  
	    double b = rad(longitude1) - rad(longitude2);  
	    double s = 2 * Math.asin(Math.
	    		sqrt(Math.pow(Math.sin(a/2), 2) +  
	    		Math.cos(Lat1) *
	    		Math.cos(Lat2) * 
	    		Math.pow(Math.sin(b/2), 2)));//计算距离  
	    s = s * EARTH_RADIUS;  
	    // Rounds to four decimal places, that is 0.1 mm.
	    s = Math.round(s * 10000) / 10000.0;
	    return s;
	}
	
	private static double rad(double d) {  
        return d * Math.PI / 180.0;  
    }  
	
	/**
	 * Drops everything before the first digit, except a minus sign directly before it, such as line
	 * breaks between tuples. With no digit,
	 * getFirstNum returns -1 and substring(-1) throws, which the per-point catch absorbs.
	 */
	private  String fixString(String s){
		int nFirstNum = getFirstNum(s);
		// For example, "\n-12.5" has its first digit at index 2 and '-' at index 1, so the index
		// steps back to 1 and the result is "-12.5".
		if(nFirstNum > 0 && s.charAt(nFirstNum - 1) == '-')
			nFirstNum--;
		String sFixed;
		// An index of 0 means the text already starts with a digit or a minus sign, so it is
		// returned unchanged.
		if(nFirstNum == 0)
			sFixed = s;
		else
			sFixed = s.substring(nFirstNum);
		return sFixed;
	}
	
	/**
	 * Returns the index of the first ASCII digit, or -1 for null, empty, or digit-free text.
	 */
	private int getFirstNum(String s) {
		if(s == null || s.length() == 0)  {
		    return -1;
		}
		  
		Character ch;
		int nFirstNum = -1;
		for(int i = 0; i < s.length(); i++) {
			ch = s.charAt(i);
			if(ch >= '0'&&ch <= '9') {
				nFirstNum = i; 
				break;
			}
		}
		return nFirstNum;
	}
	
	/**
	 * Scans data/kml once per onCreate. listFiles returns null when the folder is missing or
	 * cannot be listed, and that case shows the no-track toast.
	 */
	private void getKmlList() {	
		BikeCeoApp bikeApp = (BikeCeoApp)getApplication();
	    String sAppDir = bikeApp.getAppDir();
	    String sKmlDir = sAppDir + "/data/kml";
	    File fKmlDir = new File(sKmlDir);
		File[] files = fKmlDir.listFiles();
		if(files != null) {
			if(list == null) 
				list = new ArrayList<Map<String, Object>>();
			for(int i=0;i<files.length;i++)
			{
				File f = files[i];
	    	    // A single unreadable entry ends the whole scan before update runs, so no rows
	    	    // appear.
	    	    if(!f.canRead())
	    	    {
	    	    	Toast.makeText(this, "can't red file", Toast.LENGTH_LONG).show();
	    	    	return;
	    	    }
	    	  
	    	    if(f.isFile() == true)
	    	    {
	    		   String sFileName = f.getName();
	    		   // The extension is the text after the last dot. A name with no dot gives -1, so
	    		   // substring(0) compares the whole name.
	    		   int iPos = sFileName.lastIndexOf(".");
	               String sPostfix = sFileName.substring(iPos+1);
	    		   if(sPostfix.equalsIgnoreCase("kml")) {
	    		      Map<String,Object> map=new HashMap<String, Object>();
	 	              map.put("kml_name", sFileName);
	 	              list.add(map);
	    		   }
	    	    }
			}
			update();
		}
		else {
			Toast.makeText(this, "无轨迹文件", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds a new adapter on every call rather than reusing one.
	 */
	private void update(){
        //创建Adapter
        MyBaseAdapter adapter = new MyBaseAdapter();
        //设置填充模式
        lstKml.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
	
	/**
	 * getItem and getItemId return placeholders; rows read list directly by position.
	 */
	class MyBaseAdapter extends  BaseAdapter{          
    	public int getCount(){  
            return list.size();  
        }  
        public Object getItem(int position) {  
               return null;
        }  
          
        public long getItemId(int position) {  
               return 0;
        }  
        public View getView (int position , View convertView, ViewGroup parent ) {
               // Inflates a new row on every call and does not reuse convertView.
               LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_kml_list, null);
               TextView tvKmlName = (TextView)view.findViewById(R.id.tv_list_kml_name);
               Button btnLook = (Button)view.findViewById(R.id.btn_kml_look);
               final String kmlName = list.get(position).get("kml_name").toString();
               tvKmlName.setText(kmlName);
               if(btnLook != null) {
            	   btnLook.setOnClickListener(new View.OnClickListener() {
            		   public void onClick(View v) {
            			   // Builds the full path here, whereas the row tap returns only the name.
            			   String sKmlFile = app.getAppDir() + "/data/kml/" +kmlName;  	   
     				      if(!MyGlobal.isStringNull(sKmlFile))
     				    	 showTrack(sKmlFile);
            		   }
            	   });
               }
               return view;
        }         
    }  
	
	/**
	 * Receives the full path from the look button despite its parameter name, and passes it on as
	 * the "kml" extra.
	 */
	private void showTrack(String kmlName) {
		Intent intent = new Intent(this,TrackMapActivity.class);
		intent.putExtra("kml", kmlName);
		startActivity(intent);
	}
}
