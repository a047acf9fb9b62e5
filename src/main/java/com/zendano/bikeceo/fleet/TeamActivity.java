/*
 * Shows a list of cycling fleets: those of the user whose id comes in the "uid" intent extra or,
 * without it, fleets near the last known location. Loading runs on worker threads. MyRunnable and
 * MyRunnable2 hold loadLock while they call checkMyTeam and then update or update2, which fetch
 * JSON from Fleet_API and parse it into list through acvtivity_Json. A main-thread Handler then
 * copies list into list_data, which is the list the adapter and the click listener read. The
 * activity's own monitor guards list and list_data across those threads.
 */
package com.zendano.bikeceo.fleet;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.baidu.mobstat.StatService;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.Fleet_API;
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
 * 车队列表Activity
 */
public class TeamActivity extends BaseActivity
{
	private XListView listView;					//列表视图
	/**
	 * Checked in onResume; when true, a full reload starts and the flag is cleared, so each
	 * request causes one reload.
	 */
	static public boolean needFresh = false;	//是否需要刷新
	private BikeCeoApp app = null;				//应用对象
	private MyBaseAdapter adapter = new MyBaseAdapter();	//适配器

	private FrameLayout fyTitle = null;			//标题层
	private Button btnReturn = null;			//返回按钮
	private Button btnCreate = null;			//创建按钮
	private TextView tvTitle = null;			//标题
	/**
	 * Filled by worker threads in acvtivity_Json and never bound to the view directly.
	 */
	private List<Map<String, Object>> list = null;	//数据列表
	/**
	 * Main-thread copy of list that the adapter and the click listener read; only the handlers
	 * replace its contents.
	 */
	private List<Map<String, Object>> list_data = null;	//数据列表
	/**
	 * Tells acvtivity_Json whether to append rows (load more) or clear first (refresh); update and
	 * update2 set it just before their request.
	 */
	boolean updateMore = false;					//是否加载更多
	/**
	 * Recomputed by checkMyTeam before every load; while it is true, the create button shows a
	 * toast instead of opening FleetCreateActivity.
	 */
	static public boolean hasTeam = false;		//是否有自己的车队
	private Handler mhandler;					//延时任务handler
	/**
	 * Recorded when scrolling stops and passed back to scrollTo by handler2 after a load-more.
	 */
	private int scrolledX;						//列表滚动的X坐标
	private int scrolledY;						//列表滚动的Y坐标
	private String uid = null;					//Uid
	@SuppressWarnings("unused")
	private int type = 0;						//查询类型
	private ProgressBar loading;				//加载进度条

	private Fleet_API api = new Fleet_API();	//车队接口类
	/**
	 * Index of the last row in list_data when update2 last ran; for example, with 10 rows it is 9.
	 */
	private int lastPosition = 0;
	/**
	 * Id of that last row, sent with the load-more request as the point to continue from; it stays
	 * null when list_data is empty.
	 */
	private String lastId = null;
	/**
	 * Held by both runnables for the whole fetch, so a refresh and a load-more never run
	 * checkMyTeam, the API calls or updateMore changes at the same time.
	 */
	private final Object loadLock = new Object();
	private ImageDownloader imgDownloader = new ImageDownloader();	//图片下载类
	/**
	 * Filled from app.locLast on the first load that finds a location, then kept for later loads.
	 */
	private AMapLocation myLoc = null;			//定位数据
	
	@Override
	protected void onPause()
	{
		StatService.onPause(this);
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		if(needFresh)
		{
			needFresh = false;
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		}
		StatService.onResume(this);
		super.onResume();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fleet_list);
		
		app = (BikeCeoApp) getApplication();
		uid = getIntent().getStringExtra("uid");
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		mhandler = new Handler();
		
		fyTitle	= (FrameLayout) findViewById(R.id.fy_fleet_list);
		btnReturn = (Button)findViewById(R.id.btn_fleet_list_return);
		btnCreate	= (Button) findViewById(R.id.btn_fleet_list_create);
		tvTitle	= (TextView) findViewById(R.id.tv_fleet_list_title);
		listView = (XListView) findViewById(R.id.fleet_list_listView);
		loading = (ProgressBar) findViewById(R.id.fleet_list_loading);
		
		loading.setVisibility(View.VISIBLE);		//加载进度条可见
		// A non-empty uid selects the "my fleets" mode, with a fixed title, a back button that
		// finishes the activity, and the title layer hidden.
		if(!MyGlobal.isStringNull(uid))
		{
			tvTitle.setText("我的车队");				//显示标题
			btnReturn.setVisibility(View.VISIBLE);	//显示返回按钮
			btnReturn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					finish();
				}});
			fyTitle.setVisibility(View.GONE);		//隐藏标题层
		}

		btnCreate.setOnClickListener(new View.OnClickListener()		//创建车队按钮
		{
			@Override
			public void onClick(View v)
			{
				if(hasTeam)		//有车队，则不能创建
				{
					Toast.makeText(TeamActivity.this, "您已有自己的车队了，不能再创建了哦！", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(TeamActivity.this, FleetCreateActivity.class);
				startActivity(intent); 		//开始创建车队界面
			}
		});

		list_data = new ArrayList<Map<String, Object>>();
		listView.setPullLoadEnable(true);			//设置列表可以显示“查看更多”按钮
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// Position 0 is ignored, and row p reads list_data entry p-1, so the list's first
				// position is treated as a header row.
				if(position >= 1)
				{
					if (new Tool().isConnection(getApplicationContext()))	//有网络，才能进行下面操作
					{
						String fid = list_data.get(position - 1).get("id").toString(); 			//获取车队ID
						if(!MyGlobal.isStringNull(fid))		//车队ID有效，则启动车队详情界面
						{
							Intent intent = new Intent(TeamActivity.this, FleetDetailsActivity.class);
							intent.putExtra("fid", fid);
							intent.putExtra("type", "1");
							startActivity(intent); //开始车队详情界面
						}
					}
					else													//无网络，提示
					{
						Toast.makeText(TeamActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// Both callbacks wait 2000 ms, start a worker thread, then call onLoad at once. The pull
		// indicator therefore closes before the fetch ends, and the rows change later through
		// handler or handler2.
		listView.setXListViewListener(new XListView.IXListViewListener()	//列表刷新与加载更多监听事件
		{
			@Override
			public void onRefresh()		//刷新
			{
				mhandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						Thread thread = new Thread(new MyRunnable());
						thread.start();
						onLoad();	//结束刷新状态
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() 	//查看更多
			{
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Thread thread = new Thread(new MyRunnable2());
						thread.start();
						onLoad();
					}
				}, 2000);
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() 		//列表滚动事件
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					scrolledX = listView.getScrollX();		//记录滚动到的地方
					scrolledY = listView.getScrollY();	
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
			}
		});
		
		needFresh = false;	//本界面的加载即是刷新
		Thread thread = new Thread(new MyRunnable());
		thread.start();
	}
	
	//从服务器获取车队数据
	public void update()
	{
		updateMore = false;
		String response = null;
		try
		{
			// Picks the request: the user's fleets when uid is set, otherwise nearby fleets by
			// longitude and latitude. With no location yet, it makes the same list call as the
			// first branch.
			if(!MyGlobal.isStringNull(uid))		//查询该用户的车队
			{
				response = api.getFleetList(uid, "0", "10",null, null);
			}
			else								//从附近车队中查询
			{
				if(myLoc == null)
					myLoc = app.locLast;
				if(myLoc == null)
					response = api.getFleetList(uid, "0", "10",null, null);
				else
					response = api.getNearbyFleetList(myLoc.getLongitude(),myLoc.getLatitude(), "0", "10", null);
			}
			Log.i("response",""+response);
			// Reached only if the request did not throw; a failed request leaves response null,
			// and list is not touched.
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null)
		{
			acvtivity_Json(response);	//处理返回的数据，生成数据列表
		}
	}
	
	//从服务器加载更多车队数据
	public void update2()
	{
		updateMore = true;	//加载更多
		String response = null;
		try
		{
			lastId = null;
			// Reads list_data under the activity monitor because a handler on the main thread may
			// be refilling it at the same moment.
			synchronized (TeamActivity.this)
			{
			if (list_data.size() > 0)
			{
				lastPosition = list_data.size() - 1;
				lastId = list_data.get(lastPosition).get("id").toString();
			}
			}
			if(!MyGlobal.isStringNull(uid))		//查询该用户的车队
			{
				// Same arguments as the first branch of update, plus lastId as the continuation
				// point.
				response = api.getFleetList(uid, "0", "10",lastId, null);
			}
			else 								//从附近车队中查询
			{
				if(myLoc == null)
					myLoc = app.locLast;
				if(myLoc == null)
					response = api.getFleetList(uid, "0", "10", lastId, null);
				else
					response = api.getNearbyFleetList(
						myLoc.getLongitude(),myLoc.getLatitude(), "0", "10", lastId);
			}
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null)
		{
			acvtivity_Json(response);
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void onLoad()	//结束刷新并更新刷新时间
	{
		// Ends both the refresh and the load-more indicators, whichever one was active, and stamps
		// the current time as the last refresh time.
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = formatter.format(new Date());
		listView.setRefreshTime(date);
	}
	
	//检查当前用户是否已有自己的车队
	private void checkMyTeam()
	{
		hasTeam = false;
		String response = null;
		try
		{
			// Uses the signed-in user's id from the application, not the uid extra, so the check
			// is about the viewer's own fleet even when another user's list is shown.
			response = api.getFleetDetails1(app.getUid());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The team the user founded: a null or empty reply, "false" or "[]" means none. Any other
		// reply, including unexpected text, counts as having one.
		if(MyGlobal.isStringNull(response) || response.equals("false") 
				|| response.equals("[]"))
		{
			hasTeam = false;		//没有自己的车队
		}
		else
		{
			hasTeam = true;			//已有自己的车队
		}
	}
	
	//处理服务器返回的车队数据
	public synchronized void acvtivity_Json(String response)
	{
		// Synchronized on the activity, the same monitor the handlers lock, so list never changes
		// while it is being copied into list_data.
		if (list == null)
		{
			list = new ArrayList<Map<String, Object>>();
		}
		// On refresh the old rows are dropped; on load-more the new rows are appended. For
		// example, 10 existing rows plus 10 returned gives 20.
		if (!updateMore)
		{
			list.clear();
		}
		JSONArray jsonArray;
		try
		{
			jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject mObject = jsonArray.getJSONObject(i);
				// >>创建新的map以临时保存json数据
				Map<String, Object> map = new HashMap<String, Object>();
				// 获取数据
				String id = mObject.getString("id"); 	//获取车队ID
				String fuid = mObject.getString("uid"); //获取车队拥有者ID
				String avatar = mObject.getString("avatar"); 	//获取车队头像
				String name = mObject.getString("name");		//获取车队名称
				
				// The "img" and "thumb" fields are themselves JSON array strings, and only the
				// first element's "img" value is kept. A missing field or an empty array throws
				// JSONException, which ends the loop and keeps the rows parsed so far.
				String img = new JSONArray(mObject.getString("img")).getJSONObject(0).getString("img");		//获取车队图片url
				String thumb = new JSONArray(mObject.getString("thumb")).getJSONObject(0).getString("img");	//获取车队缩略图url

				// 赋值到临时map对象中
				map.put("id", id);
				map.put("fuid", fuid);
				map.put("avatar", avatar);
				map.put("name", name);
				map.put("img", img);
				map.put("thumb", thumb);
				// 把临时保存json数据的map真正保存到最终的list中
				list.add(map);
			}

			Log.i("list", "" + list.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			// checkMyTeam runs before update, so hasTeam is current by the time the new rows are
			// shown.
			synchronized (loadLock) {
			checkMyTeam();
			update();
			}
			// Sent even when the fetch failed, so the loading bar is hidden in every case.
			handler.sendEmptyMessage(1);
		}
	}

	class MyRunnable2 implements Runnable {
		@Override
		public void run() {
			synchronized (loadLock) {
			checkMyTeam();
			update2();
			}
			handler2.sendEmptyMessage(1);
		}
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (TeamActivity.this) {
			// When list is empty, the rows already shown stay as they are; otherwise list_data
			// takes all of list's rows and the adapter is attached again before the change is
			// announced.
			if (list != null && list.size() > 0) {
				list_data.clear();
				list_data.addAll(list);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			}
			loading.setVisibility(View.GONE);
			// Re-enables the "load more" footer after every full reload.
			listView.setPullLoadEnable(true);
		}
	};

	Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			synchronized (TeamActivity.this) {
			if (list != null && list.size() > 0) {
				list_data.clear();
				list_data.addAll(list);
				// Unlike handler, it keeps the current adapter and moves back to the scroll offset
				// saved when scrolling last stopped.
				listView.scrollTo(scrolledX, scrolledY);
				adapter.notifyDataSetChanged();
			}
			}
			loading.setVisibility(View.GONE);
		}
	};

	/**
	 * Rows come from list_data by position; getItem and getItemId return fixed placeholders, so
	 * callers read list_data directly.
	 */
	class MyBaseAdapter extends BaseAdapter {

		private ViewHolder mHolder = null;

		@Override
		public int getCount() {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row view is inflated only when none is recycled. The holder caches the image view,
			// while the name view is looked up on every call.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.adapter_follows, null);

				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView) convertView
						.findViewById(R.id.adapter_follows_img);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			TextView user_name = (TextView) convertView
					.findViewById(R.id.adapter_follows_userName);


			String urlString = "";
			urlString = list_data.get(position).get("thumb").toString();
			// The thumbnail download starts only for a non-empty URL and an image view that was
			// found in the row layout.
			if (mHolder.imgHeader != null && !MyGlobal.isStringNull(urlString))
			{
				imgDownloader.download(urlString, mHolder.imgHeader);
			}

			user_name.setText(list_data.get(position).get("name").toString());
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgHeader = null;
		}
	}

}
