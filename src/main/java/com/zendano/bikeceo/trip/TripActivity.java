/*
 * Shows a pull-to-refresh list of trip articles, with search, paging and a three-day on-device
 * cache of the first page. Network calls run on short-lived worker threads (update, update3) that
 * parse JSON into the shared field list through article_Json. Each thread then signals a Handler
 * on the UI thread, which copies list into list_data, the list the adapter reads. Search is handed
 * straight to handler2, so updateSearch and its request run inside that handler. The flags
 * upUpdate, searchmore and cancle decide whether parsed rows replace or extend list, and whether
 * paging continues the normal feed or the search results.
 */
package com.zendano.bikeceo.trip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.sdk.Article_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripActivity extends BaseActivity {
	private BikeCeoApp app = null;
	private Drawable deafultDrawable = null;
	private String uid=null;
	
	/**
	 * Pull-down calls onRefresh and pull-up calls onLoadMore on the listener set in onCreate.
	 */
	private XListView listView;  //listview listView
	private MyBaseAdapter adapter = new MyBaseAdapter(); 
	private Article_API articleApi = new Article_API();  //文章--api
	/**
	 * Filled by article_Json, possibly on a worker thread, and only read by the handlers, which
	 * copy it into list_data.
	 */
	private List<Map<String,Object>> list = null; //从网络加载进来的数据
	/**
	 * Only ever replaced wholesale from list inside a handler, so the adapter sees changes on the
	 * UI thread.
	 */
	private List<Map<String,Object>> list_data = null; //从list对象分析而来的数据用于显示
	private int screenWidth;
	/**
	 * Set to two thirds of the screen width; a 1080-pixel-wide screen gives 1080 / 1.5 = 720.
	 */
	private int pictureHeight;
	private ProgressBar loading;
	/**
	 * True once a search has returned rows; the search button then reloads the normal first page
	 * instead of searching again, and handler sets it back to false.
	 */
	private boolean cancle = false; //搜索取消标记
	private boolean updateNormal = false; //返回数据正常标记
	private EditText searchTxt; //搜索框
	private Button searchBut; //搜索、取消按钮
	private ImageButton writeBut; //写文章按钮
	private ImageDownloader imgDownloader = new ImageDownloader();
	/**
	 * Gets one entry in onCreate and one per onResume; onResume compares the last two to see
	 * whether connectivity changed.
	 */
	private ArrayList<String> netlist = new ArrayList<String>(); //存储网络状态，0表示无连接，1表示有连接
	/**
	 * When true, article_Json appends to list instead of clearing it first; set by update3 and
	 * cleared by update and updateSearch.
	 */
	private boolean upUpdate = false; //加载更多标记
	/**
	 * True after a successful search, so a later load-more pages through search results instead of
	 * the normal feed.
	 */
	private boolean searchmore = false; //是否可加载更多
	private int lastPosition = 0; //标记listview当前显示item的位置
	private String lastaid = ""; //最后一个aid，作为更多数据的起始查询数字
	private Handler mhandler;
	
	private String jsonCache = null; //缓存数据
	/**
	 * Captured when scrolling stops and reapplied by handler3 after more rows are appended.
	 */
	private int scrolledX;
	private int scrolledY;
	private boolean isBusy = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip);
		
		app = (BikeCeoApp)getApplication();
		uid = app.getUid();
		screenWidth =  this.getWindowManager().getDefaultDisplay().getWidth();
		pictureHeight = (int)(this.screenWidth/1.5);
		
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		mhandler = new Handler();
		
		searchBut = (Button) findViewById(R.id.article_searchBut);
		listView = (XListView) findViewById(R.id.article_listView);
		loading = (ProgressBar) findViewById(R.id.article_loading);
		searchTxt = (EditText) findViewById(R.id.article_searchText);
		MyListener listener = new MyListener();
		searchBut.setOnClickListener(listener);
			
		loading.setVisibility(View.VISIBLE);
		list_data = new ArrayList<Map<String, Object>>();
		/********************判断刚开始是否连接网络********************/
		
		String netstate;
		//有网络连接为state=1，否则为state=0
		if(new Tool().isConnection(getApplicationContext())){
			 netstate = "1";
		 }else{
			 netstate = "0";
		 }
		netlist.add(netstate);
		/**************************************************************/
		/********************判断缓存数据是否有效********************/
		jsonCache = getJonsFromCache();
		// A valid cached first page is parsed and shown at once through handler, and no network
		// request is made in this branch.
		if(isCacheEnable(jsonCache)){//有缓存数据，从缓存读取数据
			article_Json(jsonCache);
			// upUpdate is still false here, so article_Json has just rebuilt list from the cache.
			handler.sendEmptyMessage(1);		
		}else{
			/*************第一次加载数据***************/
			if(new Tool().isConnection(getApplicationContext())){//网络连接正常
				
				Thread thread = new Thread(new MyRunnable());
				thread.start();		
			}else{
				Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
			}
		}
		/*********************加载第一页数据************************/
			
		listView.setPullLoadEnable(true);
		
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() { //刷新
				// The 2-second delay keeps the refresh header visible; the first page is then
				// reloaded on a new thread.
				mhandler.postDelayed(new Runnable() {
								
					@Override
					public void run() {
						if(new Tool().isConnection(getApplicationContext())){
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						}else{
							Toast.makeText(TripActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						// Called as soon as the worker thread is started rather than when it
						// finishes, so the header stops and its time is stamped before new rows
						// arrive.
						onLoad();
					}
				}, 2000);	
			}

			@Override
			public void onLoadMore() { //加载更多
				// Posted on handler, which runs the Runnable on the UI thread after 2 seconds;
				// MyRunnable3 then fetches the next page.
				handler.postDelayed(new Runnable() {
			
					@Override
					public void run() {
						if(new Tool().isConnection(getApplicationContext())){	
							Thread thread = new Thread(new MyRunnable3());
							thread.start();
						}else{
							Toast.makeText(TripActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						
						onLoad();
					}
				}, 2000);
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {					
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				// isBusy is only ever set back to false here, when the list comes to rest.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
					isBusy = false;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(new Tool().isConnection(getApplicationContext())){
					// Row positions are one ahead of list_data indexes: position 0 is skipped and
					// position 1 opens list_data.get(0).
					if(position-1 >= 0){
						String  aid = list_data.get(position-1).get("aid").toString();
						String   saTitle = list_data.get(position-1).get("title").toString();
						String   fuid = list_data.get(position-1).get("fuid").toString();
						String   is_route = list_data.get(position-1).get("is_route").toString();
						String   is_kml = list_data.get(position-1).get("is_kml").toString();
		
						
						// All five values are passed as strings, since each map value is converted
						// with toString.
						Intent intent = new Intent(TripActivity.this, TripDetailsActivity.class);
						intent.putExtra("aid", aid);
						intent.putExtra("title", saTitle);
						intent.putExtra("fuid", fuid);
						intent.putExtra("is_route", is_route);
						intent.putExtra("is_kml", is_kml);	
						startActivity(intent);
					}
				}else{
					Toast.makeText(TripActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	/**
	 * Stops both the header and footer indicators and sets the header's refresh time to the
	 * current time, for example a year-month-day-hour-minute stamp.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat   formatter   =   new   SimpleDateFormat   ("yyyy年MM月dd日  HH:mm");     
		String date =formatter.format(new Date());
		listView.setRefreshTime(date);
	}
	
	/**
	 * 更新第一页
	 */
	public synchronized void update(){
		searchmore = false;
		upUpdate = false;
		String response = null;
		try {
			// A null last aid requests the newest page.
			response = articleApi.getArticleList(2, "0", "10", null);
			articleApi.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(response != null){
			article_Json(response);
			setJson2Cache(response);
			updateNormal = true;
		}
	}
	
	/**
	 * 更新除第一页以外的页
	 */
	public synchronized void update3(){
		upUpdate = true;
		/*************** 加载正常文章 ****************/
		if(!searchmore){ //不可加载更多------加载正常文章
			String response = null;
			try {
				// Remembers how many rows were shown before appending.
				lastPosition = list_data.size();
				lastaid = list_data.get(list_data.size()-1).get("aid").toString();
				response = articleApi.getArticleList(2, "0", "10", lastaid);
				articleApi.shutdownConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(response != null){	
				article_Json(response);
			}
		}else{ //可加载更多------加载搜索内容
			String response = null;
			try {
				lastPosition = list_data.size();
				lastaid = list_data.get(list_data.size()-1).get("aid").toString();
				response = articleApi.searchArticle(2, searchKey, "0", "10", lastaid);
				Log.i("response", ""+response);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(response != null){
				article_Json(response);
			}
		}	
		
	}
	private String searchKey;
	
	/**
	 * Runs inside handler2 on the UI thread, so the search request is made there. An empty search
	 * box only shows a toast. A response of exactly "[]" means no hits, and the list is left as it
	 * was. Any other non-null response replaces list, turns the button into a cancel button and
	 * lets load-more continue the search.
	 */
	public void updateSearch(){
		// Cleared so article_Json replaces list with the search results rather than appending
		// them.
		upUpdate = false; //查询最新文章
		// Kept in a field so update3 can ask for later pages of the same search.
		searchKey = searchTxt.getText().toString();
		if(!searchKey.equals("")){ //不为空搜索
			String response = null;
			try {	
				response = articleApi.searchArticle(2, searchKey, "0", "10", null);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(response != null){
				Log.i("response", response);
				if(!response.equals("[]")){
					article_Json(response);
					searchBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_cancel));
					cancle = true;	
					searchmore = true; //可加载更多
				}else{
					Toast.makeText(TripActivity.this, "没有找到相关的搜索", Toast.LENGTH_SHORT).show();			
				}		
			}
			
		}else{
			Toast.makeText(TripActivity.this, "不能为空", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * 重新登录
	 */
	public void go_to_login(){
		AlertDialog.Builder builder = new AlertDialog.Builder(TripActivity.this);
		builder.setTitle("提示！");
		builder.setMessage("您尚未登录!是否登陆？");
		 
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			 
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(TripActivity.this,MyLogin.class);
				startActivity(intent);		
			}		
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	/**
	 * Renders list_data rows; getItem and getItemId return placeholders, and clicks read list_data
	 * directly instead.
	 */
	class MyBaseAdapter extends BaseAdapter{  
        /**
         * Holds only the two image views; the text views are looked up on every call to getView.
         */
        private ViewHolder mHolder = null;   
        private class ViewHolder {  
        	public ImageView imgHeader = null;
        	public ImageView imgArticle = null;
            
        }

		@Override
		public int getCount() {		
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			
			return null;
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { //加载view 
			TextView  time, title, username;
			ArrayList<String> pic;
			String url;
			String avatarUrl;
			
		    // New rows get their article image sized to pictureHeight for both maximum and minimum
		    // height, and center-cropped; recycled rows reuse the holder stored in the tag.
		    if(convertView == null) {  
		        convertView = (FrameLayout) getLayoutInflater()  
		            .inflate(R.layout.adapter_article, null);  
		        
		        mHolder = new ViewHolder();  
		        mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.adapter_article_avatarImg);
		        mHolder.imgArticle = (ImageView) convertView.findViewById(R.id.adapter_article_articleimg);
		        mHolder.imgArticle.setAdjustViewBounds(true);				        
		        mHolder.imgArticle.setMaxHeight(pictureHeight);	
		        mHolder.imgArticle.setMinimumHeight(pictureHeight);				        
		        mHolder.imgArticle.setScaleType(ImageView.ScaleType.CENTER_CROP);       
		        convertView.setTag(mHolder);  
		    } else {  
		        mHolder = (ViewHolder) convertView.getTag();  
		    }  
		    time = (TextView) convertView.findViewById(R.id.adapter_article_createTime);
		    title = (TextView) convertView.findViewById(R.id.adapter_article_titleContent);
		    username = (TextView) convertView.findViewById(R.id.adapter_article_username);
		    // The "time" value is the Long stored by article_Json from create_time, so the cast
		    // matches what that method puts in.
		    time.setText(""+new Tool().get_publish_Time1((Long)list_data.get(position).get("time")));
		    title.setText(list_data.get(position).get("title").toString());
		
		    username.setText(list_data.get(position).get("user_name").toString());
		    pic = new ArrayList<String>();
	    	pic = (ArrayList<String>) list_data.get(position).get("img");
	    	
	    	// While the list is not busy, the article image is first reset to the default so a
	    	// recycled row does not keep the previous row's picture; only the first thumbnail is
	    	// downloaded.
	    	if(!isBusy){
	    		mHolder.imgArticle.setImageResource(R.drawable.defaultimage);	
	    		//加载文章内容里的首张图片
	    		if(pic.size() != 0){
	    			url = pic.get(0);
	    			if(mHolder.imgArticle != null && !MyGlobal.isStringNull(url)){
	    				imgDownloader.download(url, mHolder.imgArticle);
	    			}	    			    			
	    		}
	    	}
	    	//加载头像图片
	    	avatarUrl = list_data.get(position).get("avatar").toString();
	    	// The avatar is downloaded whether or not the list is busy.
	    	if(mHolder.imgHeader != null && !MyGlobal.isStringNull(avatarUrl)){
    			imgDownloader.download(avatarUrl, mHolder.imgHeader);
    		}
	    	
		    
		    return convertView;  
		}
    	  
    }  
	class MyListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Only the search button is handled here; writeBut is never assigned in onCreate.
			if(v != writeBut && v == searchBut){//搜索按钮(搜索)
				// cancle false means search; true means leave search mode by reloading the normal
				// first page, which resets the button through handler.
				if(!cancle){
					loading.setVisibility(View.VISIBLE);
					Thread thread = new Thread(new MySearchRunnable());
					thread.start();
				}else{//搜索按钮(取消搜索)
					loading.setVisibility(View.VISIBLE);
					Thread thread = new Thread(new MyRunnable());
					thread.start();
				}
			}
		}	
	}
	class MyRunnable implements Runnable{
		@Override
		public void run() {	
			update();	
			handler.sendEmptyMessage(1);
		}
	}
	class MyRunnable3 implements Runnable{
		@Override
		public void run() {
			update3();	
			handler3.sendEmptyMessage(1);	
		}
	}
	/**
	 * Does no network work itself; it only posts to handler2, where updateSearch runs on the UI
	 * thread.
	 */
	class MySearchRunnable implements Runnable{
		@Override
		public void run() {
			handler2.sendEmptyMessage(1);	
		}
		
	}
	/**
	 * A response of exactly "false" is ignored and list stays as it was. Otherwise upUpdate
	 * decides whether list is cleared first or extended. Each JSON object becomes a map with the
	 * keys the adapter and click handler read, and its thumb field is parsed into the "img" list.
	 * A JSON error stops parsing, and the rows added before it stay in list.
	 */
	public void article_Json(String response){
		if(!response.equals("false")){
			if(!upUpdate){  //如果是更新第一页数据
				// Created lazily, so list stays null until the first non-"false" response.
				if(list == null){
					list = new ArrayList<Map<String,Object>>();
				}else{
					list.clear();
				}
			}
			
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(response);
				for(int i=0; i<jsonArray.length(); i++){
					JSONObject item = jsonArray.getJSONObject(i);
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("aid", item.getString("aid"));
					map.put("title", item.getString("title"));
					map.put("time", item.getLong("create_time"));
					map.put("user_name", item.getString("user_name"));
					map.put("avatar", item.getString("avatar"));
					map.put("is_kml", item.getString("is_kml"));
					map.put("is_route", item.getString("is_route"));
					map.put("fuid", item.getString("uid"));
					String thumb = item.getString("thumb");
					ArrayList<String> pics = new ArrayList<String>();
					pics=article_json2(thumb);
					map.put("img", pics);
					list.add(map);
						}	
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}
	/**
	 * Parses a JSON array of objects and collects each object's img value in order; on a parse
	 * error it returns the entries collected before the error, or an empty list.
	 */
	public ArrayList<String> article_json2( String response){
		ArrayList<String> pic=new ArrayList<String>();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(response);
			for(int i=0; i<jsonArray.length(); i++){
				JSONObject item = jsonArray.getJSONObject(i);
				pic.add(item.getString("img"));
				
			}
			return pic;
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		return pic;
		
	}
	
	/**
	 * Receives the signal from MyRunnable and from the cache path in onCreate. A non-empty list
	 * replaces list_data, the adapter is reattached, and the button returns to search mode; an
	 * empty or null list leaves the rows shown. The spinner is hidden in every case.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(list != null && list.size()>0){
				if(list_data == null){
					list_data = new ArrayList<Map<String,Object>>();
				}
				if(list_data != null){
					list_data.clear();
					list_data.addAll(list);
					
					setAdapter();
					cancle = false;
					searchBut.setText("");
					searchBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.searchanage));
				}
			}
			loading.setVisibility(View.GONE);
		}	
	};
	/**
	 * Performs the search itself and then shows its results the same way as handler, but without
	 * changing the button, since updateSearch already did that.
	 */
	Handler handler2 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateSearch();	
			if(list != null && list.size()>0){
				if(list_data == null){
					list_data = new ArrayList<Map<String,Object>>();
				}
				if(list_data != null){
					list_data.clear();
					list_data.addAll(list);
					
					setAdapter();
				}
			}
			loading.setVisibility(View.GONE);
		}	
	};
	/**
	 * Shows the rows after a load-more: list_data is refilled from the appended list and the
	 * adapter is only notified, not reattached, so the list keeps its place instead of jumping to
	 * the top.
	 */
	Handler handler3 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if(list != null && list.size()>0){
				if(list_data == null){
					list_data = new ArrayList<Map<String,Object>>();
				}
				if(list_data != null){
					list_data.clear();
					list_data.addAll(list);
					// Restores the offsets saved when scrolling last stopped.
					listView.scrollTo(scrolledX, scrolledY);
					adapter.notifyDataSetChanged();     //在这里notify不会跳至第一条
					
				}
			}
			loading.setVisibility(View.GONE);
		}	
	};
	
	/**
	 * 为LISTVIEW添加适配器
	 */
	public void setAdapter(){
		
		// Reattaching the adapter resets the list's position to the top; handler3 only notifies to
		// avoid this.
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking the repeat count means a held back key asks only once.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit();
			return true;
			
		}return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The dialog uses the parent activity as its context. Confirming closes this activity and then
	 * asks the application object to exit the app.
	 */
	private void exit(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Sets a static flag on MyLogin before the app exits.
				MyLogin.have_StartAmanation = true;
				TripActivity.this.finish();
				BikeCeoApp app = (BikeCeoApp)TripActivity.this.getApplication();
				if(app != null){
					app.exitApp(); //应用生命周期管理类
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	@Override
	protected void onResume() {
		//往集合中添加当前网络状态
		String netstate;
		//有网络连接为state=1，否则为state=0
		if(new Tool().isConnection(getApplicationContext())){
			 netstate = "1";
		 }else{
			 netstate = "0";
		 }
		// onCreate adds the first entry, so at least two entries exist when the comparison below
		// runs.
		netlist.add(netstate);
		/*********************判断是否重新进行数据加载**************************/
		if(new Tool().isConnection(getApplicationContext())){
			// Reloads only if the device is connected now and the previous check saw a different
			// state, for example "0" then "1" after the network returns.
			if(!netlist.get(netlist.size()-1).equals(netlist.get(netlist.size()-2))){ //现在的状态和前面一个状态不同
				Thread thread = new Thread(new MyRunnable());
				thread.start();
			}
		}else{
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
		/************************************************************************/
		super.onResume();
	}
	/**
	 * 读取缓存数据
	 * @return
	 */
	private String getJonsFromCache()
	{
		SharedPreferences sharedPreferences = null;
		String sCache = null;
		
		// The "trip" key holds the first-page JSON and "t_create_time" holds when it was saved, in
		// milliseconds.
		sharedPreferences = getSharedPreferences("json_cache_trip", MODE_PRIVATE);
		if(sharedPreferences != null){
			if(sharedPreferences.contains("t_create_time")){
				long timeStart = sharedPreferences.getLong("t_create_time", 0);
				long timeEnd = 0;
				timeEnd = System.currentTimeMillis();
				
				//缓存时间为3天
				if(timeEnd - timeStart> 1000*60*60*72){
					SharedPreferences.Editor editor = sharedPreferences.edit();
					if(editor == null)
						return null;
					if(sharedPreferences.contains("trip"))
						editor.putString("trip", "");
					// Expired data is overwritten with an empty string and time 0 instead of being
					// removed, so the method then reads and returns that empty string.
					editor.putLong("t_create_time", 0);
					editor.commit();
				}
			}
			
			if(sharedPreferences.contains("trip")){
				sCache = sharedPreferences.getString("trip", "");
			}
		}
		
		return sCache;
	}
	/**
	 * 用于保存数据
	 * @param sjson
	 */
	private void setJson2Cache(String sjson){
		// Saves the JSON with the current time as its creation stamp; both values are written in
		// one commit.
		if(!MyGlobal.isStringNull(sjson)){
			SharedPreferences sharedPreferences = null;
			sharedPreferences = getSharedPreferences("json_cache_trip", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor == null)
				return;
			
			editor.putString("trip", sjson);
			editor.putLong("t_create_time", System.currentTimeMillis());
			editor.commit();
		}
	}
	/**
	 * 判断缓存数据是否有效
	 * @param sCache
	 * @return
	 */
	private boolean isCacheEnable(String sCache){
		
		boolean bCacheAble = false;
		// The check is made against the jsonCache field; a string of exactly "[]" is treated as no
		// cache.
		if(!MyGlobal.isStringNull(jsonCache) && !jsonCache.equals("[]")){
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(sCache);
				if(jsonArray.length() > 0){
					bCacheAble = true;
				}else{
					// A cached array that parses but is empty is overwritten with an empty string.
					setJson2Cache("");
					return false;
				}
			} catch (JSONException e) {
				// Text that is not a JSON array leaves bCacheAble false, so the cache is not used.
				e.printStackTrace();
			}
		}else{
			return false;
		}
		return bCacheAble;
	}
}
