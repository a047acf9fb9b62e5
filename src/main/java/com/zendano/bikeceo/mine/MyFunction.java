/*
 * Shows a user's published activities in a pull-to-refresh list. Pages of ten are fetched from
 * My_API on background threads and parsed from JSON into row maps. A refresh (MyRunnable, then
 * update) asks for offset 0 and replaces the rows. A load-more (MyRunnable2, then update2) asks
 * from the current row count and appends. When a page arrives, acvtivity_Json posts the row change
 * to the main looper before the worker sends its message, so handler or handler2 redraws after the
 * rows have changed.
 */
package com.zendano.bikeceo.mine;

import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.activitys.ActivityDetailsActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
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

public class MyFunction extends BaseActivity {
	private BikeCeoApp app = null;
	private List<Map<String, Object>> list = null;
	private XListView listView;
	private ProgressBar loading;
	private TextView prompt;
	private String uid = null;
	private MyBaseAdapter adapter = new MyBaseAdapter();
	private Handler mhandler;
	/**
	 * Set by update (false) and update2 (true) before fetching, so acvtivity_Json knows whether to
	 * replace or append the rows.
	 */
	private boolean upUpdate = false;
	private boolean down_null = false, cached_null = false;
	/**
	 * Scroll offsets saved when scrolling goes idle and restored by handler2 after a load-more
	 * page arrives.
	 */
	private int scrolledX, scrolledY;
	/**
	 * Connectivity history, "1" for connected and "0" for not; onCreate adds the first entry and
	 * each onResume adds one, so onResume can compare the last two.
	 */
	private ArrayList<String> netlist=new ArrayList<String>();
	private int lastPosition=0;
	private ImageDownloader imgDownloader = new ImageDownloader();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myfunction);
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		
		//判断是否从homePage传过来的，若是，该uid为homePage传过来的uid
		if (MineTabsActivity.for_homepage_uid_null){
			uid = HomePage.fuid;
		}
		else if (MyFans.fansfuid || MyFollows.followsfuid){
			uid = HomePage.fuid;
		}
		Log.i("Myuid",uid+"");
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		mhandler = new Handler();
		listView = (XListView) findViewById(R.id.my_activity_listView);
		loading = (ProgressBar) findViewById(R.id.my_activity_loading);
		prompt = (TextView) findViewById(R.id.my_activity_prompt);
		
		//开始触发程序先加载提示
		loading.setVisibility(View.VISIBLE);
		
		//把网络状态加入list
		String netflag = new Tool().isConnection(getApplicationContext())?"1":"0";
		netlist.add(netflag);
		
		// With no connection the first load is skipped and the spinner made visible above stays
		// shown until a later load finishes.
		if (new Tool().isConnection(getApplicationContext())){
			//第一次加载
			Thread myThread = new Thread(new MyRunnable());
			myThread.start();
		}
		else{
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
		
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The two-second delay runs on the main thread; onLoad then closes the pull
				// indicator and stamps the time at once, without waiting for the worker thread
				// started here.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (new Tool().isConnection(getApplicationContext())){
							Thread myThread = new Thread(new MyRunnable());
							myThread.start();
						}
						else{
							Toast.makeText(MyFunction.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (new Tool().isConnection(getApplicationContext())){
							Thread myThread2 = new Thread(new MyRunnable2());
							myThread2.start();
						}
						else{
							Toast.makeText(MyFunction.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
				
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
				if (new Tool().isConnection(getApplicationContext())){
					// Click positions are one ahead of list indexes, so position 0 opens nothing
					// and position 3 opens list entry 2.
					if ( (position-1) >= 0) { 
						Intent intent = new Intent(MyFunction.this, ActivityDetailsActivity.class);
						String activityId = list.get(position-1).get("aid").toString();
						intent.putExtra("aid", activityId);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				}
				else{
					Toast.makeText(MyFunction.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/*更新列表*/
	public synchronized void update() {
		// Synchronized with update2, so only one fetch runs at a time and upUpdate keeps this
		// request's value until acvtivity_Json has read it.
		upUpdate = false;
		My_API myApi = new My_API();
		String result = null;
		try {
			// Requests the first page with offset "0" and limit "10"; if the call throws or yields
			// null, nothing is parsed and the list keeps its previous rows.
			result = myApi.get_activity_published(uid, "0", "10");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null)
			acvtivity_Json(result);
	}
	
	/*上拉后加载更多*/
	public synchronized void update2() {
		upUpdate = true;
		My_API myApi = new My_API();
		String result = null;
		try {
			// The next page starts at the current row count; with 10 rows shown the request is
			// offset "10", limit "10".
			lastPosition=list.size();
			result = myApi.get_activity_published(uid,String.valueOf(list.size()), "10");
			myApi.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null)
			acvtivity_Json(result);
	}
	
	private void onLoad() {
		// The refresh time shown is when the indicator is stopped, not when data arrives.
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = df.format(new Date());// new Date()为获取当前系统时间
		listView.setRefreshTime(date);
	}

	class MyBaseAdapter extends BaseAdapter {
		/**
		 * One holder field is shared by every row; getView reassigns it on each call before using
		 * it.
		 */
		private ViewHolder mHolder = null;

		@Override
		public int getCount() {
			return list.size();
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
		public View getView(final int position, View convertView,ViewGroup parent) {
			// A row is inflated and its avatar view cached in the tag only when no recycled view
			// is passed in; the text views are looked up again on every call.
			if (convertView == null) {
				LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_activity, null);
				convertView = layout;
				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.adapter_activity_head);
				convertView.setTag(mHolder);
			}
			else
				mHolder = (ViewHolder) convertView.getTag();

			TextView user_name = (TextView) convertView.findViewById(R.id.adapter_activity_username);
			TextView title = (TextView) convertView.findViewById(R.id.adapter_activity_titleContent);
			TextView kilometers = (TextView) convertView.findViewById(R.id.adapter_activity_KM);
			TextView departure_city = (TextView) convertView.findViewById(R.id.adapter_activity_departure_city);
			TextView departure_time = (TextView) convertView.findViewById(R.id.adapter_activity_departure_time);
			TextView create_time= (TextView) convertView.findViewById(R.id.adapter_activity_time);
			TextView applyCount = (TextView) convertView.findViewById(R.id.adapter_activity_join);
			
			String url = list.get(position).get("head").toString();
			// The download is started only when the avatar URL is not empty by
			// MyGlobal.isStringNull.
			if (mHolder.imgHeader != null
					&& !MyGlobal.isStringNull(url))
				imgDownloader.download(url, mHolder.imgHeader);

			String tt = "" + list.get(position).get("title");
			// Titles longer than six characters are cut to six and marked: "ABCDEFGH" shows as
			// "ABCDEF..", while "ABCDEF" shows unchanged.
			if (tt.length() <= 6) 
				title.setText(tt);
			else {
				tt = tt.substring(0, 6);
				title.setText(tt + "..");
			}
			user_name.setText(list.get(position).get("user_name").toString());
			kilometers.setText("路程"+list.get(position).get("kilometers")+"km");
			departure_city.setText("出发地："+list.get(position).get("departure_city"));
			// departure_time and create_time are cast to Long, which matches the getLong values
			// stored by acvtivity_Json.
			departure_time.setText("活动时间"+new Tool().get_publish_Time((Long)list.get(position).get("departure_time")));
			new Tool();
			create_time.setText(Tool.getTimeDiff((Long)list.get(position).get("create_time")));
			applyCount.setText(list.get(position).get("apply_count")+"人报名");

			// The avatar click is wired only when both can_homepage flags are set; it opens
			// HomePage on tab 2 for the row's publisher uid, not the viewer's.
			if (HomePage.can_homepage && MineTabsActivity.can_homepage) {
				mHolder.imgHeader.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MyFunction.this,HomePage.class);
						String fuid = list.get(position).get("fuid").toString();
						intent.putExtra("fuid", fuid);
						intent.putExtra("tab", 2);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgHeader = null;
		}
	}

	/*判断是否切换网络*/
	@Override
	protected void onResume() {
		// A reload starts only when connectivity differs from the previous check and no list has
		// been loaded, e.g. created offline ("0") then resumed online ("1"). onResume follows
		// onCreate, so netlist has at least two entries here.
		String netflag = new Tool().isConnection(getApplicationContext())?"1":"0";
		netlist.add(netflag);
		if (new Tool().isConnection(getApplicationContext())){
			if (!netlist.get(netlist.size()-1).equals(netlist.get(netlist.size()-2)) && list==null){
				Thread myThread = new Thread(new MyRunnable());
				myThread.start();
			}
		}
		else{
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
		super.onResume();
	}

	/*拦截返回键，不退出当前页面*/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is consumed so this screen stays open; repeats and other keys go to
		// BaseActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/*解析活动列表数据*/
	public void acvtivity_Json(String result) {
		// Only a refresh replaces the list. Load-more appends to the existing rows. If parsing
		// fails partway, the rows parsed so far are kept. The page is handed to the list on the
		// UI thread.
		final boolean append = upUpdate;
		final List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("head", jsonObject.getString("avatar"));
				map.put("user_name", jsonObject.getString("user_name"));
				map.put("title", jsonObject.getString("title"));
				map.put("kilometers",jsonObject.getString("kilometers"));
				map.put("departure_city",jsonObject.getString("departure_city"));
				// Stored as long because getView casts these values to Long; create_time takes its
				// value from the elapse_time field.
				map.put("departure_time",jsonObject.getLong("departure_time"));
				map.put("apply_count",jsonObject.getString("apply_count"));
				map.put("create_time",jsonObject.getLong("elapse_time"));
				map.put("aid", jsonObject.getString("aid"));
				map.put("fuid", jsonObject.getString("uid"));//活动的uid，不是你自己的uid
				page.add(map);
			}
			Log.i("list",page.toString()+"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// This post is queued on the main looper before the worker's sendEmptyMessage, so the row
		// change runs before handler or handler2 redraws.
		handler.post(new Runnable() {
			public void run() {
				if (append && list != null)
					list.addAll(page);
				else
					list = page;
				adapter.notifyDataSetChanged();
			}
		});
	}

	//加载/刷新列表线程
	class MyRunnable implements Runnable {
		public void run() {
			update();
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Created while the activity is constructed, so it runs on the main thread. After a refresh it
	 * attaches the adapter and shows the prompt when zero rows came back. The spinner is hidden
	 * even when no list exists.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (list != null) {
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
				if (list.size()!=0)
					prompt.setVisibility(View.GONE);										
				else
					prompt.setVisibility(View.VISIBLE);				
			}
			loading.setVisibility(View.GONE);
		}
	};

	//上拉更新多线程
	class MyRunnable2 implements Runnable {
		public void run() {
			update2();
			handler2.sendEmptyMessage(1);
		}
	}

	/**
	 * After a load-more it restores the saved scroll offsets and redraws without calling
	 * setAdapter again.
	 */
	Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (list != null) {
				listView.scrollTo(scrolledX, scrolledY);
				adapter.notifyDataSetChanged();
			}
			loading.setVisibility(View.GONE);
		}
	};
}
