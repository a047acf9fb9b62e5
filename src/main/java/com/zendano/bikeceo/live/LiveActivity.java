/*
 * Shows a pull-to-refresh list of live rides under two tabs, all (type 0) and activity (type 1),
 * fetching rows over the network on worker threads and keeping the first page of each tab in
 * SharedPreferences for offline use. init runs once, on the first onResume: it wires the tab
 * buttons, the retry link and the list listeners, then getData either starts a fetch thread or
 * falls back to the cache. Worker threads parse responses into list or list1, picked by type, then
 * message handler (replace the list) or handler1 (after load-more), which copies that list into
 * list_data for the adapter. type, bUpdateUp and getNetDataSuccess are shared by the UI and worker
 * threads, and the current tab is rechecked under the activity lock before a response is parsed.
 */
package com.zendano.bikeceo.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.fleet.NearbyActivity;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.mine.MineTabsActivity;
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

public class LiveActivity extends BaseActivity {
	private BikeCeoApp app = null;
	
	/**
	 * Set once the all tab has rows from the network or the cache; getCurrData then reuses list
	 * instead of fetching again. isDataGetted1 is the same flag for the activity tab.
	 */
	private boolean isDataGetted = false;
	private boolean isDataGetted1 = false;
	
	/**
	 * Per-tab parsed rows, written by acvtivity_Json (on worker threads or from the cache) and
	 * copied into list_data by the handlers.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list1 = null;
	
	/**
	 * Rows the adapter actually shows; handlers swap its contents under the activity lock, and
	 * click positions index into it.
	 */
	private List<Map<String, Object>> list_data = null;
	private XListView xlstView = null;
	private MyBaseAdapter adapter = null;
	private ProgressBar pbarLoading = null; 
	
	private Handler handler2 = null;
	/**
	 * True while a load-more is running, which makes acvtivity_Json append to the tab list instead
	 * of clearing it first.
	 */
	private boolean bUpdateUp = false;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private Article_API api = new Article_API();
	private int lastPosition = 0;
	/**
	 * Uid of the last shown row, sent with the load-more request to ask for the page after it.
	 */
	private String lastuid = "";
	
	private String fuid = new String(""); //用户个人主页uid
	private String ride_status = null;
	private String uid = null;
	private String jsonCache = null;
	
	private LinearLayout lyRefresh = null;
	private TextView tvRefresh = null;
	/**
	 * Selected tab, read by worker threads and handlers to choose the API call, the target list,
	 * the cache keys and the saved scroll offsets.
	 */
	private int type = 0;
	
	/**
	 * Whether the last request returned a non-null body; handlers show the retry panel when this
	 * is false and the tab's list is empty.
	 */
	private boolean getNetDataSuccess = false;
	
	private Button btnTabAll = null;
	private Button btnTabActvity = null;
	private Button btnTabNearby = null;
	
	private TextView tvTabAll = null;
	private TextView tvTabActvity = null;
	private TextView tvTabNearby = null;
	
	private TextView tvTabAllSelect = null;
	private TextView tvTabActvitySelect = null;
	private TextView tvTabNearbySelect = null;
	
	/**
	 * Scroll offsets saved when the list stops scrolling and restored by handler1 after a
	 * load-more; scrolledX1/scrolledY1 hold the activity tab's offsets.
	 */
	private int scrolledX = 0;
	private int scrolledY = 0;
	
	private int scrolledX1 = 0;
	private int scrolledY1 = 0;
	
	/**
	 * Keeps init to a single run even though onResume is called on every return to this screen.
	 */
	private boolean isActivityInit = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_list);
	}
	
	@Override
	protected void onResume() {
		if(!isActivityInit){
			init();
			isActivityInit = true;
		}
		StatService.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		StatService.onPause(this); 
		super.onPause();
	}
	
	void init(){
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		// The caller may open this screen on a given tab through the "type" extra; without one the
		// all tab is used.
		type = getIntent().getIntExtra("type", 0);
	    
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		pbarLoading = (ProgressBar) findViewById(R.id.pbar_live_list_loading);
		xlstView = (XListView) findViewById(R.id.xlst_live_list);
		lyRefresh = (LinearLayout) findViewById(R.id.ly_live_home_refresh);
		tvRefresh = (TextView) findViewById(R.id.tv_live_home_refresh);
		
		btnTabAll = (Button) findViewById(R.id.btn_live_home_all);
		btnTabActvity = (Button) findViewById(R.id.btn_live_home_activity);
		btnTabNearby = (Button) findViewById(R.id.btn_live_home_nearby);
		
		tvTabAll = (TextView) findViewById(R.id.tv_live_home_all);
		tvTabActvity = (TextView) findViewById(R.id.tv_live_home_activity);
		tvTabNearby = (TextView) findViewById(R.id.tv_live_home_nearby);
		
		tvTabAllSelect = (TextView) findViewById(R.id.tv_live_home_all_select);
		tvTabActvitySelect = (TextView) findViewById(R.id.tv_live_home_all_activity_select);
		tvTabNearbySelect = (TextView) findViewById(R.id.tv_live_home_nearby_select);
		
		btnTabAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// resetTabs greys every tab label and hides every underline; the lines below then
				// highlight only the chosen tab.
				resetTabs();
				// Written under the same lock that update() and updateUp() hold while comparing
				// type with the tab they requested, so a switch cannot land while a response is
				// being parsed.
				synchronized(LiveActivity.this){
					type = 0;
				}
				getCurrData();
				if(tvTabAll != null){
					tvTabAll.setTextColor(Color.rgb(0, 0, 0));
				}				
				if(tvTabAllSelect != null){
					tvTabAllSelect.setVisibility(View.VISIBLE);
				}
			}
		});
		
		btnTabActvity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTabs();
				synchronized(LiveActivity.this){
					type = 1;
				}
				getCurrData();
				if(tvTabActvity != null){
					tvTabActvity.setTextColor(Color.rgb(0, 0, 0));
				}				
				if(tvTabActvitySelect != null){
					tvTabActvitySelect.setVisibility(View.VISIBLE);
				}
			}
		});
		
		btnTabNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nearby has no list on this screen and opens another activity; type keeps the
				// current tab, so its list stays live on return.
				Intent intent = new Intent(LiveActivity.this, NearbyActivity.class);
				if(null != intent){
					startActivity(intent);
				}
			}
		});
		
		tvRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry: hide the panel, show the spinner and reload the first page; the result
				// arrives through handler.
				lyRefresh.setVisibility(View.INVISIBLE);
				pbarLoading.setVisibility(View.VISIBLE);
				
				Thread thread = new Thread(new MyRunnable());
				thread.start();
			}
		});
		
		//下拉刷新与上拉加载时延时执行
		handler2 = new Handler();
		// The adapter must exist before initList and the first handler message call setAdapter.
		adapter = new MyBaseAdapter();
		
		initList();
		
		// Runs after initList so the list listeners are in place before any rows arrive.
		getData();
	}
	
	/**
	 * Online, starts a first-page fetch thread; offline, shows the current tab's cached page if it
	 * holds rows, otherwise hides the list and shows the retry panel.
	 */
	private  void getData(){
		Tool tool = new Tool();
		
		if(tool.isConnection(getApplicationContext())){
			xlstView.setVisibility(View.VISIBLE);
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		}
		else{
			jsonCache = getJonsFromCache();
			if(isCacheEnable(jsonCache)){
				xlstView.setVisibility(View.VISIBLE);
				// Parses the cached page straight into the tab list on the UI thread, then marks
				// the tab as fetched so a later switch back does not reread the cache.
				acvtivity_Json(jsonCache);
				if(type == 0){
					isDataGetted = true;
				}
				else if(type == 1){
					isDataGetted1 = true;
				}
				// Same message the fetch thread sends, so cached rows are shown by the same
				// replace-and-attach path.
				handler.sendEmptyMessage(1);
			}
			else if(lyRefresh != null && tvRefresh != null){
				if(pbarLoading != null){
					pbarLoading.setVisibility(View.GONE);
				}
				lyRefresh.setVisibility(View.VISIBLE);
				xlstView.setVisibility(View.GONE);
			}
		}
	}
	
	//初始化列表
	private void initList() {
		
		list_data = new ArrayList<Map<String,Object>>();
		xlstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Tool tool = new Tool();
				if(tool.isConnection(getApplicationContext())){
					Intent intent = new Intent(LiveActivity.this, LiveDetailsActivity.class);
					// XListView puts its header at position 0, so row n of list_data is at
					// position n + 1 and a tap on the header is ignored.
					if(position - 1 >= 0){ //去除Header所占返回offSet1
						String uid = list_data.get(position-1).get("live_uid").toString();
						String isActivity = list_data.get(position-1).get("is_activity").toString();
						
						intent.putExtra("live_uid", uid);
						intent.putExtra("is_activity", isActivity);
						
						startActivity(intent);
					}
				}
				else{
					Toast.makeText(LiveActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		xlstView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Offsets are only saved once scrolling stops, keyed by the tab shown at that
				// moment.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					if(type == 0){
						scrolledX = xlstView.getScrollX();
						scrolledY = xlstView.getScrollY();
					}
					else if(type == 1){
						scrolledX1 = xlstView.getScrollX();
						scrolledY1 = xlstView.getScrollY();
					}
				}
			}
		});
		
		// Turns on the footer that triggers onLoadMore.
		xlstView.setPullLoadEnable(true);
		xlstView.setXListViewListener(new XListView.IXListViewListener(){
			@Override
			public void onRefresh() {
				// Waits 2000 ms, then starts a first-page fetch; onLoad below stops the header
				// right after the thread starts, not when its data arrives.
				handler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
						if(tool.isConnection(getApplicationContext())){
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						}
						else{
							Toast.makeText(LiveActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
			
			@Override
			public void onLoadMore() {
				handler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
						if(tool.isConnection(getApplicationContext())){
							// Load-more runs updateUp on a worker thread and reports through
							// handler1.
							Thread thread = new Thread(new MyRunnable1());
							thread.start();
						}
						else{
							Toast.makeText(LiveActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
	}
	
	/**
	 * Stops both the header and footer indicators and stamps the header with the current time,
	 * e.g. a pattern output like 2024年01月05日  14:30.
	 */
	private void onLoad() {
		xlstView.stopRefresh();
		xlstView.stopLoadMore();

		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		xlstView.setRefreshTime(date);
	}
	
	/**
	 * Replaces the shown rows with the current tab's list and re-attaches the adapter. Shows the
	 * retry panel only when the fetch failed and the tab has no rows; if it failed but rows exist
	 * from the cache or an earlier fetch, those are shown. Created during field init on the UI
	 * thread, so its messages run there.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pbarLoading.setVisibility(View.GONE);
			if(type == 0){
				if(!getNetDataSuccess && (list == null || list.size() == 0)){
					lyRefresh.setVisibility(View.VISIBLE);
				}//list网络请求有数据，直接显示；无数据显示Cache中的数据
				else if(list != null){
					if(lyRefresh != null){
						lyRefresh.setVisibility(View.GONE);
					}
					if(list_data == null){
						list_data = new ArrayList<Map<String,Object>>();
					}
					if(list_data != null){
						synchronized(LiveActivity.this){
							list_data.clear();
							list_data.addAll(list);
						}
						setAdapter();
					}
				}
			}
			else if(type == 1){
				if(!getNetDataSuccess && (list1 == null || list1.size() == 0)){
					lyRefresh.setVisibility(View.VISIBLE);
				}//list网络请求有数据，直接显示；无数据显示Cache中的数据
				else if(list1 != null){
					if(lyRefresh != null){
						lyRefresh.setVisibility(View.GONE);
					}
					if(list_data == null){
						list_data = new ArrayList<Map<String,Object>>();
					}
					if(list_data != null){
						synchronized(LiveActivity.this){
							list_data.clear();
							list_data.addAll(list1);
						}
						setAdapter();
					}
				}
			}
		}
	};
	
	/**
	 * Handles the end of a load-more: because acvtivity_Json appended to the tab list, copying the
	 * whole list gives the old rows plus the new page. The adapter is only notified, not
	 * re-attached, and the saved offsets for the tab are restored.
	 */
	Handler handler1 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			pbarLoading.setVisibility(View.GONE);
			if(type == 0){
				if(!getNetDataSuccess && (list == null || list.size() == 0)){
					lyRefresh.setVisibility(View.VISIBLE);
				}
				else if(list != null && list.size() > 0){
					if(list_data != null){
						synchronized(LiveActivity.this){
							list_data.clear();
							list_data.addAll(list);
						}
						
						xlstView.scrollTo(scrolledX, scrolledY);
						
						adapter.notifyDataSetChanged();
					}
				}
				else if(list == null || list.size() == 0){
					lyRefresh.setVisibility(View.VISIBLE);
				}
			}
			else if(type == 1){
				if(!getNetDataSuccess && (list1 == null || list1.size() == 0)){
					lyRefresh.setVisibility(View.VISIBLE);
				}
				else if(list1 != null && list1.size() > 0){
					if(list_data != null){
						synchronized(LiveActivity.this){
							list_data.clear();
							list_data.addAll(list1);
						}
						
						xlstView.scrollTo(scrolledX1, scrolledY1);
						adapter.notifyDataSetChanged();
					}
				}
				else if(list1 == null || list1.size() == 0){
					lyRefresh.setVisibility(View.VISIBLE);
				}
			}
		}
	};
	
	/**
	 * Fetches the first page of the current tab on a worker thread. Any exception leaves response
	 * null, so getNetDataSuccess stays false and the handler may show the retry panel.
	 */
	public void update(){
		bUpdateUp = false;
		getNetDataSuccess = false;
		String response = null;
		// Tab at request time, compared after the call to detect a switch while the request was in
		// flight.
		int reqType = type;
		try{
			if(type == 0){
				response = api.getLiveList("0", "10", null);
			}
			else if(type == 1){
				response = api.getActivityLiveList("0", "10", null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Only a non-null response for the tab still shown marks the tab as fetched and replaces
		// its cache.
		synchronized(this){
			if(response != null && type == reqType){
				bUpdateUp = false;
				getNetDataSuccess = true;
				//Parse to JSON
				acvtivity_Json(response);
				// Stores the raw first page under the tab's cache key together with the current
				// time, which getJonsFromCache later checks for age.
				setJson2Cache(response);
				if(type == 0){
					isDataGetted = true;
				}
				else if(type == 1){
					isDataGetted1 = true;
				}
			}
		}
	}
	
	/**
	 * Fetches the page after the last shown row and appends it to the current tab's list.
	 */
	private void updateUp(){
		bUpdateUp = true;
		getNetDataSuccess = false;
		String response = null;
		int reqType = type;
		try{
			synchronized(this){
				// With an empty list_data, get(-1) throws; the catch below then leaves response
				// null and no request is made.
				lastPosition = list_data.size(); //获取最后一条的位置
				lastuid = list_data.get(list_data.size() - 1).get("live_uid").toString(); //获取最后一条的uid
			}
			
			if(type == 0){
				response = api.getLiveList("0", "10", lastuid);
			}
			else if(type == 1){
				response = api.getActivityLiveList("0", "10", lastuid);
			}
			
			// Closes the API connection after the request; skipped when anything above threw.
			api.shutdownConnection();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// Unlike update(), a load-more page is neither cached nor marks the tab as fetched. A page
		// for a tab the user has left is dropped.
		if(response != null){
			synchronized(this){
				if(type != reqType){
					return;
				}
				bUpdateUp = true;
				//Parse to JSON
				acvtivity_Json(response);
			}
			// Set outside the lock, after the new rows were appended.
			getNetDataSuccess = true;
		}
	}
	
	/**
	 * JSON解析
	 * @param response
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void acvtivity_Json(String response){
		// On a first-page load the tab's list is created or emptied so parsing replaces it; on
		// load-more it is kept and new rows are appended.
		if(bUpdateUp == false){ //第一次进入页面
			if(type == 0){
				if(list == null){
					list = new ArrayList<Map<String,Object>>();
				}
				else{
					list.clear();
				}
			}
			else if(type == 1){
				if(list1 == null){
					list1 = new ArrayList<Map<String,Object>>();
				}
				else{
					list1.clear();
				}
			}
			
		}
	
		try {
			String slive_cotent = "";
			
			// Expects a JSON array of objects carrying aid, uid, avatar, is_activity, user_name
			// and title; a missing key throws partway through, leaving the rows parsed up to that
			// item in the list.
			JSONArray jsonArray = new JSONArray(response);
			for(int i = 0; i<jsonArray.length(); i++){
				JSONObject item = jsonArray.getJSONObject(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				String aid = item.getString("aid");
				
				map.put("aid", aid);
				
				String live_uid = item.getString("uid");
				map.put("live_uid", live_uid);
				
				String head = item.getString("avatar");
				map.put("head", head);
				
				String is_activity = item.getString("is_activity");
				map.put("is_activity", is_activity);
				
				String user_name = item.getString("user_name");
				map.put("user_name", user_name);
				
				// Row text: on the all tab, is_activity "0" gives title + "直播中" and "1" gives
				// title + "活动中" + user_name + "的直播", e.g. title A and user B give "A活动中B的直播"; any
				// other value gives an empty string. The activity tab always uses title + "直播中".
				slive_cotent = "";
				if(type == 0){
					if(!MyGlobal.isStringNull(is_activity)){
						if(is_activity.equals("0")){ //用户自己直播情况
							slive_cotent = item.getString("title") + "直播中";
						}
						else if(is_activity.equals("1")){ //参与为活动直播情况
							slive_cotent = item.getString("title") + "活动中" + user_name + "的直播";
						}
					}
				}
				else if(type == 1){
					slive_cotent = item.getString("title") + "直播中";
				}
				
				map.put("live_cotent", slive_cotent);
				
				if(type == 0){
					if(list != null){
						list.add(map);
					}
				}
				else if(type == 1){
					if(list1 != null){
						list1.add(map);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Adapter
	 */
	public void setAdapter(){
		// Setting the adapter again makes the list rebuild from list_data and return to the top,
		// unlike handler1 which only notifies.
		if(xlstView != null){
			xlstView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reads list_data directly; getItem returns null and every id is 0, so callers go by position.
	 */
	class MyBaseAdapter extends BaseAdapter{
		/**
		 * One holder field reused for each bound row; the avatar click listener captures position,
		 * not the holder.
		 */
		private ViewHolder mHolder = null;
		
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_live_list, null);
				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.img_adapter_live_list_head);
				
				convertView.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)convertView.getTag();
			}
			
			TextView tv_username = (TextView) convertView.findViewById(R.id.tv_adapter_live_list_username);
			TextView tv_live_content = (TextView) convertView.findViewById(R.id.tv_adapter_live_list_content);

			// A missing avatar url still calls download with null, and the drawable is cleared so
			// a recycled row does not keep the previous user's picture.
			String url = list_data.get(position).get("head").toString();
			if(mHolder.imgHeader != null && !MyGlobal.isStringNull(url)){
				imgDownloader.download(url, mHolder.imgHeader);
			}else if(mHolder.imgHeader != null){
				imgDownloader.download(null, mHolder.imgHeader);
				mHolder.imgHeader.setImageDrawable(null);
			}
			
			// The avatar opens the user's home page only when both static flags allow it.
			if(HomePage.can_homepage && MineTabsActivity.can_homepage){
				mHolder.imgHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Tool tool = new Tool();
						if(tool.isConnection(getApplicationContext())){
							Intent intent = new Intent(LiveActivity.this, HomePage.class);
							// Reads the row at click time by the position captured when the row
							// was bound.
							fuid = list_data.get(position).get("live_uid").toString();
							
							intent.putExtra("fuid", fuid);
							intent.putExtra("tab", 2);
							startActivity(intent);
						}
						else{
							Toast.makeText(LiveActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			
			tv_username.setText(list_data.get(position).get("user_name").toString());
			tv_live_content.setText(list_data.get(position).get("live_cotent").toString());
			
			return convertView;
		}
		
		private class ViewHolder{
			public ImageView imgHeader = null;
		}
	}
	
	/**
	 * First-page job: fetch, then tell handler to replace the shown rows.
	 */
	class MyRunnable implements Runnable{
		@Override
		public void run() {
			update();
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Load-more job: fetch the next page, then tell handler1 to append and restore the scroll
	 * position.
	 */
	class MyRunnable1 implements Runnable{
		@Override
		public void run() {
			updateUp();
			handler1.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Returns the current tab's cached JSON. An entry older than 259200000 ms (72 hours) is
	 * blanked and its time reset to 0 before reading, so the blank value is returned.
	 */
	private String getJonsFromCache(){
		String sCache = null;
		SharedPreferences sharedPreferences = getSharedPreferences("json_cache_live", Context.MODE_PRIVATE);
		if(sharedPreferences != null){
			if(type == 0){
				if(sharedPreferences.contains("l_create_time")){
					long cacheTime = sharedPreferences.getLong("l_create_time", 0);
					long nowTime = System.currentTimeMillis();
					if(nowTime - cacheTime > 259200000){
						SharedPreferences.Editor editor = sharedPreferences.edit();
						if(editor != null){
							if(sharedPreferences.contains("live")){
								editor.putString("live", "");
							}
							// A time of 0 stays older than the limit, so the entry keeps being
							// treated as expired until setJson2Cache writes a new page.
							editor.putLong("l_create_time", 0);
							editor.commit();
						}
						else{
							return sCache;
						}
					}
				}
				if(sharedPreferences.contains("live")){
					sCache = sharedPreferences.getString("live", "");
				}
			}
			else if(type == 1){
				if(sharedPreferences.contains("la_create_time")){
					long cacheTime = sharedPreferences.getLong("la_create_time", 0);
					long nowTime = System.currentTimeMillis();
					if(nowTime - cacheTime > 259200000){
						SharedPreferences.Editor editor = sharedPreferences.edit();
						if(editor != null){
							if(sharedPreferences.contains("live_a")){
								editor.putString("live_a", "");
							}
							editor.putLong("la_create_time", 0);
							editor.commit();
						}
						else{
							return sCache;
						}
					}
				}
				if(sharedPreferences.contains("live_a")){
					sCache = sharedPreferences.getString("live_a", "");
				}
			}
		}
		return sCache;
	}
	
	/**
	 * Writes the JSON and the current time under the keys of the tab selected when it runs:
	 * live/l_create_time or live_a/la_create_time.
	 */
	private void setJson2Cache(String sjson){
		if(!MyGlobal.isStringNull(sjson)){
			SharedPreferences sharedPreferences = getSharedPreferences("json_cache_live", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null){
				if(type == 0){
					editor.putString("live", sjson);
					editor.putLong("l_create_time", System.currentTimeMillis());
				}
				else if(type == 1){
					editor.putString("live_a", sjson);
					editor.putLong("la_create_time", System.currentTimeMillis());
				}
				editor.commit();
			}else{
				return;
			}
		}
	}
	
	/**
	 * Accepts only text that parses as a JSON array with at least one element; "[]" or text that
	 * fails to parse yields false.
	 */
	private boolean isCacheEnable(String sCache){
		boolean bCacheAble = false;
		if(MyGlobal.isStringNull(sCache) || sCache.equals("[]")){
			bCacheAble = false;
		}else{
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(sCache);
				if(jsonArray.length() > 0){
					bCacheAble = true;
				}else{
					setJson2Cache("");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return bCacheAble;
	}
	
	/**
	 * Restores every tab label to grey (86, 86, 86) and hides every underline, including the
	 * nearby tab's.
	 */
	private void resetTabs(){
		if(tvTabAll != null){
			tvTabAll.setTextColor(Color.rgb(86, 86, 86));
		}
		if(tvTabAllSelect != null){
			tvTabAllSelect.setVisibility(View.INVISIBLE);
		}
		if(tvTabActvity != null){
			tvTabActvity.setTextColor(Color.rgb(86, 86, 86));
		}		
		if(tvTabActvitySelect != null){
			tvTabActvitySelect.setVisibility(View.INVISIBLE);
		}
		if(tvTabNearby != null){
			tvTabNearby.setTextColor(Color.rgb(86, 86, 86));
		}		
		if(tvTabNearbySelect != null){
			tvTabNearbySelect.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Shows the selected tab's rows already in memory through handler, or loads them with getData
	 * (network or cache) when the tab has never been filled.
	 */
	private void getCurrData(){
		if(type == 0){
			if(!isDataGetted){
				getData();
			}
			else{
				xlstView.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(1);
			}
		}
		else if(type == 1){
			if(!isDataGetted1){
				getData();
			}
			else{
				xlstView.setVisibility(View.VISIBLE);
				handler.sendEmptyMessage(1);
			}
		}
	}
}
