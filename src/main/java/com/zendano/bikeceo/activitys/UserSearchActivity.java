/*
 * Shows the results of a user search in a pull-to-refresh list. startSearch stores the keyword and
 * runs update on a worker thread, which fetches the first page into list. The main-thread handler
 * then copies list into list_data, which is what the adapter reads. Refresh and load-more gestures
 * start worker threads after a two-second delay. Load-more calls update2, which passes the last
 * shown row's fuid as a cursor and appends the parsed rows to list; handlerMore then copies the
 * whole list across and restores the scroll offset. Tapping a row or an avatar opens HomePage for
 * that row's fuid.
 */
package com.zendano.bikeceo.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.mine.MineTabsActivity;
import com.zendano.sdk.My_API;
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

/**
 * 搜索结果页
 * 
 */
public class UserSearchActivity extends BaseActivity {

	/**
	 * Holds the most recently created screen; assigned in onCreate and cleared in onDestroy when
	 * it is this screen.
	 */
	public static UserSearchActivity instance = null;
	
	private BikeCeoApp app = null;
	
	private XListView listView;
	private ProgressBar loading;
	
	private MyBaseAdapter adapter = new MyBaseAdapter();
	/**
	 * Filled on worker threads by acvtivity_Json and copied into list_data by the main-thread
	 * handlers.
	 */
	private List<Map<String, Object>> list = null;
	/**
	 * Rows the adapter and click listeners read by position; it is rewritten only in the handlers,
	 * though update2 reads its last row from a worker thread.
	 */
	private List<Map<String, Object>> list_data = null;
	
	private Handler mhandler;
	public static boolean fansfuid = false;
	private String uid = null;
	private My_API api = new My_API();
	
	/**
	 * Tells acvtivity_Json whether to start a new list (false, set by update) or to append to the
	 * current one (true, set by update2).
	 */
	private boolean isUpdateMore = false;
	
	private ImageDownloader imgDownloader = new ImageDownloader();
	/**
	 * Index of the last shown row; with 10 rows it is 9.
	 */
	private int lastPosition = 0;
	
	/**
	 * Keyword sent with every request; it is set only by startSearch.
	 */
	private String sKey = null;
	
	/**
	 * Paging cursor for searchUsers: null for the first page, otherwise the fuid of the last shown
	 * row.
	 */
	private String lastUid = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_user);
		
		instance = this;
		
		app = (BikeCeoApp) getApplication();
		// When MyGlobal.isStringNull accepts the extra, the application's uid is used instead.
		uid  = getIntent().getStringExtra("uid");
		if(MyGlobal.isStringNull(uid)){
			uid = app.getUid();
		}
		
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		fansfuid = true;
		// Created on the main thread, so the runnables posted to it from the list listeners run
		// there.
		mhandler  = new Handler() ;		
		listView = (XListView)findViewById(R.id.fans_listView);
		loading = (ProgressBar) findViewById(R.id.fans_loading);
		loading.setVisibility(View.VISIBLE);
		
        //开启上拉加载更多功能
		listView.setPullLoadEnable(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list's header view sits at position 0, so data rows start at 1 and map to
				// list_data index position-1; for example, position 3 reads index 2. Both HomePage
				// and MineTabsActivity must allow opening a home page.
				if(position >= 1 && HomePage.can_homepage && MineTabsActivity.can_homepage){
					Tool tool = new Tool();
					if(tool.isConnection(getApplicationContext())){
						String fuid = list_data.get(position-1).get("fuid").toString();
						if(!MyGlobal.isStringNull(fuid)){
							Intent intent = new Intent(UserSearchActivity.this, HomePage.class);
							intent.putExtra("fuid", fuid);
							intent.putExtra("tab", 2);
							startActivity(intent);
						}
					}else{
						Toast.makeText(UserSearchActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		//设置监听器  
        listView.setXListViewListener(new XListView.IXListViewListener(){  
			@Override
			public void onRefresh() { //刷新事件
				// The delayed runnable starts the request on its own thread and calls onLoad at
				// once, so the refresh header stops before the new data arrives.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Thread t = new Thread(new MyRunnable());
						t.start();
						onLoad();  //调用onLoad方法,完成刷新事件
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() { //加载事件
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Thread t = new Thread(new MyRunnable2());
						t.start();
						onLoad();
					}
				}, 2000);
				
			}  
        });  
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    //滚动状态监听
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        // The offset is saved only when scrolling stops, and handlerMore scrolls back to
		        // it after appending rows.
		        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {  //静止状态
		        	scrolledX = listView.getScrollX();   
		            scrolledY = listView.getScrollY(); 
		        }
		    }
		 
		    public void onScroll(AbsListView view, int firstVisibleItem,
		            int visibleItemCount, int totalItemCount) {
		    }
		});
		
		// A new instance has no keyword yet, so the spinner shown above is hidden again until
		// startSearch runs.
		if(MyGlobal.isStringNull(sKey)){
			loading.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	/**
	 * Created on the main thread, so it runs there after the first-page request. An empty or
	 * failed result shows an empty list.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(loading != null){
				loading.setVisibility(View.GONE);
			}
			if(list_data == null){
				list_data = new ArrayList<Map<String, Object>>();
			}else{
				list_data.clear();
			}
			
			if(list != null){
				list_data.addAll(list);
			}
			// Setting the adapter again, instead of notifying it, redraws the list from the first
			// row. list_data is non-null by this point, which getCount relies on.
			listView.setAdapter(adapter);
		}
	};
	
	Handler handlerMore = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(loading != null){
				loading.setVisibility(View.GONE);
			}
			// An empty or failed page leaves the list as it is. Because load-more appends to list,
			// 10 old rows plus 10 new ones copy across as 20.
			if(list != null && list.size() > 0){
				if(list_data == null){
					list_data = new ArrayList<Map<String, Object>>();
				}else{
					list_data.clear();
				}
				list_data.addAll(list);
				//保持listView位置不变
				listView.scrollTo(scrolledX, scrolledY);
				adapter.notifyDataSetChanged();
			}
		}
	};
	
	class MyRunnable implements Runnable{
		@Override
		public void run() {
			update();
			// Sent after update returns, whether or not the request succeeded.
			handler.sendEmptyMessage(1);
		}
	}
	
	public synchronized void update(){
		// Resets the mode and the cursor so that the first page replaces whatever was there
		// before.
		isUpdateMore = false;
		String response = null;
		lastUid = null;
		try{
			// On any exception response stays null, and the list is emptied.
			response = api.searchUsers(sKey, "0", "10", lastUid);
			Log.i("response", response + "");
			// Reached only when the request did not throw.
			api.shutdownConnection();
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(response != null){
			acvtivity_Json(response);
		}else if(list != null){
			list.clear();
		}
	}
	
	class MyRunnable2 implements Runnable{
		@Override
		public void run() {
			update2();
			handlerMore.sendEmptyMessage(1);
		}
	}
	
	public synchronized void update2(){
		isUpdateMore = true;
		String response = null;
		// With no rows there is no cursor to page from, so no request is made.
		if(list_data == null || list_data.size() < 1){
			return;
		}
		lastPosition = list_data.size() - 1;
		// For example, with 10 rows lastPosition is 9, and that row's fuid becomes the cursor.
		lastUid = list_data.get(lastPosition).get("fuid").toString();
		try{
			response = api.searchUsers(sKey, "0", "10", lastUid);
			api.shutdownConnection();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// A failed request leaves list untouched, so handlerMore redraws the same rows.
		if(response != null){
			acvtivity_Json(response);
		}
	}
	
	private int scrolledX;	//listView当前滚动位置
	private int scrolledY;	//listView当前滚动位置
	/**
     * 完成刷新和加载操作,并通知刷新时间
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        //定义时间格式  
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        //设置最新更新时间
        listView.setRefreshTime(date);
    }
	/**
	 * 解析从服务器获得的数据
	 */
	public void acvtivity_Json(String response) {
		// The first page gets a new list object, while load-more keeps adding to the current one.
		if(!isUpdateMore){
			list = new ArrayList<Map<String, Object>>();
		}
		Map<String, Object> map;
		JSONObject item;
		try {
			// The response must be a JSON array of objects that each have avatar, uid and
			// user_name. A missing key throws, which ends the loop and keeps the rows parsed
			// before it.
			JSONArray jsonArray = new JSONArray(response);
			for(int i = 0; i < jsonArray.length(); i++){
				item = jsonArray.getJSONObject(i);
				map = new HashMap<String, Object>();
				map.put("head", item.getString("avatar"));
				map.put("fuid", item.getString("uid"));
				map.put("user_name", item.getString("user_name"));
				list.add(map);
			}
			Log.i("list", list.toString() + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 开始搜索函数
	 */
	public void startSearch(String key){
		// The keyword is stored before the check, so an empty key still replaces the previous one.
		sKey = key;
		if(MyGlobal.isStringNull(sKey)){
			Toast.makeText(UserSearchActivity.this, "搜索关键词不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		loading.setVisibility(View.VISIBLE);
		Thread t = new Thread(new MyRunnable());
		t.start();
	}

	/**
	 * ListView的适配器
	 */
	class MyBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The adapter is attached only in handler, after list_data has been created.
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId carry no data; getView and the listeners index list_data
			// directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Shared across calls and reassigned on each getView, from a new holder or from the reused
		 * view's tag.
		 */
		private ViewHolder mHolder = null;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_follows, null);
				/*
				 * 使用ViewHolder存储Item视图引用
				 */
				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.adapter_follows_img);
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			TextView user_name = (TextView) convertView.findViewById(R.id.adapter_follows_userName);
			String url = list_data.get(position).get("head").toString();
			// Without a URL, the image is cleared so that a reused row view does not keep an older
			// avatar.
			if(mHolder.imgHeader != null && !MyGlobal.isStringNull(url)){
				imgDownloader.download(url, mHolder.imgHeader);
			}else if(mHolder.imgHeader != null){
				imgDownloader.download(null, mHolder.imgHeader);
				mHolder.imgHeader.setImageDrawable(null);
			}
			if(HomePage.can_homepage){
				// Unlike the row click, the position here is not shifted by one, because getView
				// positions already index list_data. This listener also opens tab 5 instead of tab
				// 2.
				mHolder.imgHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tool tool = new Tool();
						if(tool.isConnection(getApplicationContext())){
							String fuid = list_data.get(position).get("fuid").toString();
							Intent intent = new Intent(UserSearchActivity.this, HomePage.class);
							intent.putExtra("fuid", fuid);
							intent.putExtra("tab", 5);
							startActivity(intent);
						}else{
							Toast.makeText(UserSearchActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			user_name.setText(list_data.get(position).get("user_name").toString());
			return convertView;
		}
		
		private class ViewHolder{
			
			public ImageView imgHeader = null;
			
		}
	}
	
}
