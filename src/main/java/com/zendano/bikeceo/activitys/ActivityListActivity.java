/*
 * Shows a pull-to-refresh list of cycling activities, either near the last known location (type 0)
 * or the latest ones (type 1), opened from an intent that supplies a title and a type. On creation
 * and on refresh, a background MyRunnable runs update(), which fetches a page, parses it into list
 * through acvtivity_Json and saves the raw JSON per type in SharedPreferences. The main-thread
 * handler then copies list into list_data, which is what the adapter reads. Load-more runs
 * MyRunnable3 and updateMore(), which requests entries after the last aid and appends them to
 * list; handler3 then copies the list and restores the scroll position. Without a connection,
 * getData falls back to the cached JSON for the same type.
 */
package com.zendano.bikeceo.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

import com.amap.api.location.AMapLocation;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.mine.MineTabsActivity;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.OEUR_API;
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

/***
 * 活动列表
 */
public class ActivityListActivity extends BaseActivity {

	private BikeCeoApp app = null;
	private String uid = null;

	/**
	 * list is written by the parser, often on worker threads; list_data is the copy that the
	 * adapter reads, and the handlers rebuild it on the main thread.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	
	private Button btnReturn=null;
	
	private TextView tvTitle=null;

	private Handler mhandler;
	private ProgressBar loading;

	private XListView listView;
	private MyBaseAdapter adapter = new MyBaseAdapter();
	/**
	 * Tells acvtivity_Json whether to replace list (false, set by update) or append to it (true,
	 * set by updateMore).
	 */
	private boolean upUpdate = false;
	/**
	 * Both runnables hold this lock around fetch plus message send, so a refresh and a load-more
	 * never fetch at the same time.
	 */
	private final Object updateLock = new Object();
	/**
	 * Becomes true only after a whole reply has parsed; update writes the cache only in that case.
	 */
	private boolean jsonParsed = false;
	/**
	 * Selects the search branch of updateMore, which pages with searchKey instead of type.
	 */
	private boolean searchmore = false;
	private boolean down_null = false;
	private boolean cached_null = false;
	/**
	 * Recorded each time scrolling goes idle and reapplied by handler3 after a load-more.
	 */
	private int scrolledX, scrolledY;
	private Activity_API api = new Activity_API();
	private OEUR_API api1 = new OEUR_API();
	private int lastPosition = 0;
	/**
	 * Aid of the last loaded row, passed to the API as the paging point for load-more.
	 */
	private String lastaid = "";
	private String fuid = "";
	private String searchKey;
	/**
	 * Gets one entry per onCreate and onResume: "1" when a connection exists, otherwise "0".
	 */
	private ArrayList<String> netlist = new ArrayList<String>();
	private ImageDownloader imgDownloader = new ImageDownloader();
	private String jsonCache = null;
	private String sTitle=null;
	/**
	 * Read from the "type" extra; -1 when absent, which makes update return at once and leaves the
	 * cache methods without keys.
	 */
	private int type = -1;
	/**
	 * Filled from app.locLast on first use and reused for later nearby requests.
	 */
	private AMapLocation currLoc = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong_list);
		
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		sTitle = getIntent().getStringExtra("title");
		type = getIntent().getIntExtra("type", -1);
		
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		mhandler = new Handler();
		listView = (XListView) findViewById(R.id.activity_listView);
		loading = (ProgressBar) findViewById(R.id.activity_loading);
		
		tvTitle=(TextView)findViewById(R.id.tv_activity_list_title);
		btnReturn=(Button) findViewById(R.id.btn_activity_list_return);
		
		MyListener listener=new MyListener();
		btnReturn.setOnClickListener(listener);
		
		// The spinner stays until a handler hides it, or until the offline path finds no cache.
		loading.setVisibility(View.VISIBLE);
		
		if(tvTitle!=null && !MyGlobal.isStringNull(this.sTitle)){
			tvTitle.setText(this.sTitle);
		}

		Tool tool = new Tool();
		if (tool.isConnection(getApplicationContext()) == true) {
			netlist.add("1");
		} else {
			netlist.add("0");
		}
		// Created before getData so that handlers and getView never see a null list_data.
		list_data = new ArrayList<Map<String, Object>>();
		getData();

		//click
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				if (new Tool().isConnection(getApplicationContext()) == true) {
					Intent intent = new Intent(ActivityListActivity.this,ActivityDetailsActivity.class);
					// The XListView positions are shifted by one, with row 0 not backed by data,
					// so position 1 maps to list_data index 0.
					if(position-1>=0){
						String aid = list_data.get(position - 1).get("aid").toString();
						intent.putExtra("aid", aid);
						// Request code 5 is matched in onActivityResult, which closes this screen
						// when the detail screen returns RESULT_OK.
						startActivityForResult(intent, 5);
						overridePendingTransition(R.anim.fade, R.anim.hold);
						}
				} else {
					Toast.makeText(ActivityListActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState==SCROLL_STATE_IDLE) {
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {}
		});

		// Turns on the footer load-more; the MyListener registered next receives onRefresh and
		// onLoadMore.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new MyListener());
	
	}

	private void getData() {
		if (new Tool().isConnection(getApplicationContext()) == true) {
			Thread updateThread = new Thread(new MyRunnable());
			updateThread.start();
		} else {
			/***
			 * 无网络连接时，从缓存读取数据
			 */
			String sjson = getJonsFromCache();
			// An empty JSON array counts as no cache, so the user gets the no-network toast
			// instead of an empty list.
			if (!MyGlobal.isStringNull(sjson) && !sjson.equals("[]")) {
				// Parsing runs here on the main thread; the message then makes handler copy list
				// into list_data and hide the spinner.
				acvtivity_Json(sjson);
				handler.sendEmptyMessage(0x0001);
			} else {
				loading.setVisibility(View.GONE);
				Toast.makeText(ActivityListActivity.this, "无网络连接，请检查网络设置！",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	class MyListener implements View.OnClickListener,XListView.IXListViewListener{

		@Override
		public void onClick(View v) {
			if(v==btnReturn){
				finish();
			}
		}

		@Override
		public void onRefresh() {
			// After a 2000 ms delay a new fetch thread starts; onLoad runs right after starting
			// it, so the refresh header stops and shows the time without waiting for the fetch.
			mhandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (new Tool().isConnection(getApplicationContext()) == true) {
						Thread updateThread = new Thread(new MyRunnable());
						updateThread.start();
					} else {
						Toast.makeText(ActivityListActivity.this, "无网络连接，请检查网络设置！",
								Toast.LENGTH_SHORT).show();
					}
					onLoad();
				}

			}, 2000);
		}

		@Override
		public void onLoadMore() {
			// Same delayed pattern as onRefresh, but it runs MyRunnable3 so that updateMore
			// appends rather than replaces.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (new Tool().isConnection(getApplicationContext()) == true) {
						Thread updateThread = new Thread(
								new MyRunnable3());
						updateThread.start();
					} else {
						Toast.makeText(ActivityListActivity.this, "无网络连接，请检查网络设置！",
								Toast.LENGTH_SHORT).show();
					}
					onLoad();
				}
			}, 2000);
		}
	
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there. It copies list only when it is
	 * non-empty, so a failed or empty reply keeps the rows already shown; the spinner is hidden in
	 * every case.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (ActivityListActivity.this) {
			if (list != null && list.size() > 0) {
				if(list_data==null){
					list_data = new ArrayList<Map<String, Object>>();
				}
				if(list_data!=null){
					list_data.clear();
					list_data.addAll(list);
					// Sets the adapter again on each refresh, which redraws the list from the top.
					setAdapter();
				}
			}
			}
			loading.setVisibility(View.GONE);
		};
	};
	
	Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (list != null && list.size() > 0) {
				if(list_data==null){
					list_data = new ArrayList<Map<String, Object>>();
				}
				
				if(list_data!=null){
					list_data.clear();
					list_data.addAll(list);
					setAdapter();
				}
			}
			// A reply with no entries leaves list_data unchanged and only shows the not-found
			// toast.
			if (list != null && list.size() == 0) {
				Toast.makeText(ActivityListActivity.this, "没有找到相关的搜索",
						Toast.LENGTH_LONG).show();
			}
			loading.setVisibility(View.GONE);
		};
	};
	Handler handler3 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (ActivityListActivity.this) {
			if (list != null && list.size() > 0) {
				if(list_data==null){
					list_data = new ArrayList<Map<String, Object>>();
				}
				
				if(list_data!=null){
					list_data.clear();
					list_data.addAll(list);
					// Unlike handler, this restores the last idle scroll position and only
					// notifies the adapter, so the rows already shown stay in place after
					// appending.
					listView.scrollTo(scrolledX, scrolledY);
					adapter.notifyDataSetChanged();
				}
			}
			}
			loading.setVisibility(View.GONE);
		};
	};
		

	class MyRunnable implements Runnable {
		public void run() {
			if (!app.isVersionSetted) {
				app.setVersion(false);
			}
			// The message is sent while the lock is still held, so the next fetch cannot start
			// until this result is queued.
			synchronized (updateLock) {
				update();
				handler.sendEmptyMessage(0x0001);
			}
		}
	}
	
	class MyRunnable3 implements Runnable {
		public void run() {
			synchronized (updateLock) {
				updateMore();
				handler3.sendEmptyMessage(0x0001);
			}
		}
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat f = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String today = f.format(new Date());
		listView.setRefreshTime(today);
	}

	/**
	 * Fetches the first page for the current type, passing no aid. When type is -1, or type is 0
	 * and no location is known, nothing is fetched and list keeps its previous contents.
	 */
	public void update() {
		if(type == -1){
			return ;
		}
		// Cleared before the fetch so that acvtivity_Json replaces list instead of appending to
		// it.
		upUpdate = false;
		String response = null;
		try {
			if(type == 0){
				if(currLoc == null)
					currLoc = app.locLast;
				if(currLoc == null)
					return;
				Log.d("", "nearby_loac0 "+currLoc);
				response = api.getActivityNearby(String.valueOf(currLoc.getLongitude()), String.valueOf(currLoc.getLatitude()), "0", "10", null);
			}else if(type == 1){
				response = api.getActivityLatest("0", "10", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null != response) {
			acvtivity_Json(response);
			// A reply that fails to parse never overwrites the cached copy.
			if (jsonParsed)
				setJson2Cache(response);
		}
	}

	
	
	/**
	 * Fetches the page after the last shown aid. On an empty list_data, get(-1) throws inside the
	 * try; the catch leaves response null, so nothing is appended.
	 */
	public void updateMore() {
		upUpdate = true;
		String response = null;

		if (!searchmore) {
			response = null;
			try {

				// The size and last aid are read under the activity monitor because the handlers
				// rebuild list_data on the main thread.
				synchronized (ActivityListActivity.this) {
					lastPosition = list_data.size();
					lastaid = list_data.get(list_data.size() - 1).get("aid")
							.toString();
				}
				if(type == 0){
					if(currLoc == null)
						currLoc = app.locLast;
					if(currLoc == null)
						return;
					Log.d("", "nearby_loac1 "+currLoc);
					response = api.getActivityNearby(String.valueOf(currLoc.getLongitude()), String.valueOf(currLoc.getLatitude()), "0", "10", lastaid);
				}else{
					response = api.getActivityLatest("0", "10", lastaid);
				}
				api.shutdownConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != response) {
				acvtivity_Json(response);
			}

		} else {
			response = null;
			try {
				// The search branch takes its paging point from list rather than list_data.
				lastPosition = list.size();
				lastaid = list.get(list.size() - 1).get("aid").toString();
				response = api.get_more_search(searchKey, "0", lastaid, "10");
				api.shutdownConnection();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != response) {
				acvtivity_Json(response);
			}
		}
	}
	
	/**
	 * Asks the user to log in and opens MyLogin only when they confirm; cancel just closes the
	 * dialog.
	 */
	public void go_to_login() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示！");
		builder.setMessage("您尚未登录!是否登陆？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ActivityListActivity.this,
						MyLogin.class);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	/**
	 * The result goes into list, not list_data. A refresh (upUpdate false) replaces list once the
	 * whole reply has parsed. A load-more (upUpdate true) appends to it, and the handler then
	 * copies all of list into list_data.
	 */
	public synchronized void acvtivity_Json(String sjson) {
		jsonParsed = false;
		try {
			String head = "";
			// Rows are parsed into a temporary list first, so a JSONException midway leaves list
			// as it was and jsonParsed false. For example, a refresh returning 10 rows makes list
			// 10 long; a load-more returning 10 more makes it 20, and handler3 copies all 20.
			List<Map<String, Object>> parsed = new ArrayList<Map<String, Object>>();
			JSONArray jsonArray = new JSONArray(sjson);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				Map<String, Object> map = new HashMap<String, Object>();
				head = jsonObject.getString("avatar");
				map.put("head", head);
				map.put("user_name", jsonObject.getString("user_name"));
				map.put("fuid", jsonObject.getString("uid"));
				map.put("title", jsonObject.getString("title"));
				map.put("kilometers", jsonObject.getString("kilometers"));
				map.put("departure_city", jsonObject.getString("departure_city"));
				// Stored as a Long because getView casts it back to Long for formatting.
				map.put("departure_time", jsonObject.getLong("departure_time"));
				map.put("aid", jsonObject.getString("aid"));
				jsonObject.getString("status");
				map.put("status", jsonObject.getString("status"));
				
				parsed.add(map);
			}
			if (!upUpdate) {
				if (list == null)
					list = new ArrayList<Map<String, Object>>();
				list.clear();
			}
			list.addAll(parsed);
			jsonParsed = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Also called on each refresh, so the adapter is attached again before notifying.
	 */
	public void setAdapter() {
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	class MyBaseAdapter extends BaseAdapter {
		private ViewHolder mHolder = null;
		@Override
		public int getCount() {
			// The row count comes from list_data, never from list, so worker-thread parsing cannot
			// change the count under the ListView.
			return list_data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are recycled through the view tag; the holder caches only the avatar view, and
			// the text views are looked up again on each call.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_activity, null);
				mHolder = new ViewHolder();
				mHolder.imgHeader=(ImageView) convertView.findViewById(R.id.adapter_activity_head);
				convertView.setTag(mHolder);
			}
			else {
				mHolder = (ViewHolder)convertView.getTag();  
			}
			
			TextView user_name = (TextView) convertView.findViewById(R.id.adapter_activity_username);
			TextView title = (TextView) convertView.findViewById(R.id.adapter_activity_titleContent);
			TextView kilometers = (TextView) convertView.findViewById(R.id.adapter_activity_KM);
			TextView departure_city=(TextView) convertView.findViewById(R.id.adapter_activity_departure_city);
			TextView departure_time=(TextView) convertView.findViewById(R.id.adapter_activity_departure_time);
			
			if (position <= list_data.size() - 1) {
				String headUrl=list_data.get(position).get("head").toString();
				if(mHolder.imgHeader!=null&&!MyGlobal.isStringNull(headUrl)){
					imgDownloader.download(headUrl, mHolder.imgHeader);
				}
				// The avatar opens that user's HomePage only when both can_homepage flags are
				// true.
				if (HomePage.can_homepage == true && MineTabsActivity.can_homepage == true)
				mHolder.imgHeader.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						if (new Tool().isConnection(getApplicationContext()) == true) {
							Intent intent = new Intent(ActivityListActivity.this,HomePage.class);
							// position is captured by the click listener, so the row's fuid is
							// read when clicked, not when bound.
							fuid = list_data.get(position).get("fuid").toString();
							intent.putExtra("fuid", fuid);
							intent.putExtra("tab", 2);
							startActivity(intent);
						} else {
							Toast.makeText(ActivityListActivity.this, "无网络连接，请检查网络设置！",Toast.LENGTH_SHORT).show();
						}
					}
				});
				
				title.setText(list_data.get(position).get("title").toString());
				user_name.setText(list_data.get(position).get("user_name").toString());
				kilometers.setText("路程   "+ list_data.get(position).get("kilometers")+"km");
				departure_city.setText("出发地   "+ list_data.get(position).get("departure_city"));
				departure_time.setText("活动时间  "+new Tool().get_publish_Time1((Long) list_data.get(position).get("departure_time")));
				
				String status=list_data.get(position).get("status").toString();
				// Black by default; status "1" turns the row's texts red and "2" turns them silver
				// grey.
				int colorId=Color.rgb(0, 0, 0);
				if(status!=null)
				{
					if(status.equals("1"))
					{
						colorId=Color.rgb(255, 0, 0);
					}else if(status.equals("2"))
					{
						colorId=Color.rgb(192,192,192);
					}
				}
				title.setTextColor(colorId);
				kilometers.setTextColor(colorId);
				departure_city.setTextColor(colorId);
				departure_time.setTextColor(colorId);
				
			}
			return convertView;
		}
		
		private class ViewHolder 
		{  
		    public ImageView imgHeader=null;
		} 
	
	}
	
	static class ViewHolder {
		TextView create_time;
		TextView user_name;
		ImageView head;
		TextView title;
		TextView kilometers;
		TextView departure_time;
		TextView applyCount;
		TextView departure_city;
	}

	/**
	 * Each return to the screen appends the current connection state to netlist.
	 */
	@Override
	protected void onResume() {
		Tool tool = new Tool();
		if (tool.isConnection(getApplicationContext()) == true) {
			netlist.add("1");
		} else {
			netlist.add("0");
		}
		super.onResume();
	}
	
	/**
	 * Keys are built from the type; for example, type 1 uses "a_select_list_1" for the JSON and
	 * "a_select_update_time_1" for the save time. When type is -1 it returns null.
	 */
	private String getJonsFromCache()
	{
		String sCache=null;
		
		String shareKey=null;
		String shareUpdtateKey=null;
		
		if(this.type!=-1)
		{
			shareKey="a_select_list_"+this.type;
			shareUpdtateKey="a_select_update_time_"+this.type;
		}
		
		if(MyGlobal.isStringNull(shareKey)||MyGlobal.isStringNull(shareUpdtateKey))
		{
			return sCache;
		}
		
		SharedPreferences sharedPreferences=getSharedPreferences("json_cache_activity", MODE_PRIVATE);
		
		if(sharedPreferences==null)
		{
			return sCache;
		}
		
		// Once the save time is older than the limit, the JSON is blanked and the time is reset to
		// 0 before the read below, so a cache saved four days ago yields "" instead of the old
		// rows.
		if(sharedPreferences.contains(shareUpdtateKey))
		{
			long lastTime=sharedPreferences.getLong(shareUpdtateKey, 0);
			long curTime=System.currentTimeMillis();
			
			// cached data expires after three days
			if(curTime-lastTime>259200000L)
			{
				SharedPreferences.Editor editor=sharedPreferences.edit();
				if(editor==null)
				{
					return sCache;
				}
				if(sharedPreferences.contains(shareKey))
				{
					editor.putString(shareKey,"");
				}
				editor.putLong(shareUpdtateKey,0);
				editor.commit();
			}
		}
		
		if(sharedPreferences.contains(shareKey))
		{
			sCache=sharedPreferences.getString(shareKey, "");
		}
		
		return sCache;
	}
	
	/**
	 * Saves the JSON under the same type keys that getJonsFromCache reads, together with the
	 * current time that starts the expiry window; commit writes synchronously on the calling
	 * worker thread.
	 */
	private void setJson2Cache(String sjson)
	{
		if(!MyGlobal.isStringNull(sjson))
		{
			String shareKey=null;
			String shareUpdtateKey=null;
			
			if(this.type!=-1)
			{
				shareKey="a_select_list_"+this.type;
				shareUpdtateKey="a_select_update_time_"+this.type;
			}
			
			if(MyGlobal.isStringNull(shareKey)||MyGlobal.isStringNull(shareUpdtateKey))
			{
				return;
			}
			
			SharedPreferences sharedPreferences=getSharedPreferences("json_cache_activity", MODE_PRIVATE);
			SharedPreferences.Editor editor=sharedPreferences.edit();
			if(editor!=null)
			{
				editor.putString(shareKey,sjson);
				editor.putLong(shareUpdtateKey,System.currentTimeMillis());
				editor.commit();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only the request code 5 launch from the item click leads here; a RESULT_OK from that
		// detail screen also closes this list.
		if (resultCode == RESULT_OK && requestCode == 5) {
			finish();
		}
	}

}
