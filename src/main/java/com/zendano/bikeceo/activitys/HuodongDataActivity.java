/*
 * Shows a paged list of ride records for the activity id passed in the "aid" extra, and lets a
 * logged-in user share a screenshot of it. Fetches run on plain threads: MyRunnable loads the
 * first page and MyRunnable3 loads the next one, and both parse JSON into the shared field list.
 * handler and handler3 then copy list into list_data, which alone backs MyBaseAdapter on the UI
 * thread. update resets upUpdate before parsing so rows replace the old ones, and updateMore sets
 * it so rows append. Sharing builds the view's drawing cache on the UI thread, writes it as a PNG
 * on a worker, then handlerScreen opens WXEntryActivity with the text and file path.
 */
package com.zendano.bikeceo.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.FrameLayout;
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
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.bikeceo.trip.WXEntryActivity;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.OEUR_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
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

public class HuodongDataActivity extends BaseActivity {

	private XListView listView;
	private ProgressBar loading;
	private Handler mhandler;
	/**
	 * Offsets saved by the scroll listener whenever scrolling goes idle; handler3 reapplies them
	 * after a page is appended.
	 */
	private int scrolledX;
	private int scrolledY;
	private String searchKey;
	
	private BikeCeoApp app = null;
	private String uid = null;
	/**
	 * list is filled by acvtivity_Json on worker threads; list_data is the UI-thread copy the
	 * adapter reads, refreshed only inside handler and handler3.
	 */
	private List<Map<String, Object>> list = null, list_data = null;
	private Button btnReturn = null, btnShare = null;
	private TextView tvTitle = null;
	private MyBaseAdapter adapter = new MyBaseAdapter();
	private boolean upUpdate = false, searchmore = false, down_null = false,
			cached_null = false;
	private Activity_API api = new Activity_API();	
	private OEUR_API api1=new OEUR_API();
	private int lastPosition = 0;
	private String lastaid = "";
	private String fuid = "";
	private ArrayList<String> netlist = new ArrayList<String>();
	private ImageDownloader imgDownloader = new ImageDownloader();
	
	private String aid = null;
	private int start = 0, limit = 0;
	
	private ProgressDialog mDialog = null;
	private FrameLayout lyList = null;
	private Bitmap bmpScreenShot = null;
	private String shareContent = "";
	private String shareImg = "";
	
	private AMapLocation currLoc = null;

	/**
	 * Created during field initialisation, so it runs on the main thread and may touch views;
	 * receives the result of a first-page fetch or refresh.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// An empty or never-created list leaves list_data as it was, so a first load that
			// returns no rows never attaches the adapter; the loading bar is hidden either way.
			if (list != null && list.size() > 0) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					// setAdapter is used here, not just notifyDataSetChanged, because this is the
					// first attach point for the adapter.
					setAdapter();
				}
			}
			loading.setVisibility(View.GONE);
		}
	};

	

	/**
	 * Handles a load-more result: notifies the already attached adapter instead of calling
	 * setAdapter, and restores the saved scroll offset so the list stays where the user was.
	 */
	Handler handler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (list != null && list.size() > 0) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					listView.scrollTo(scrolledX, scrolledY);
					adapter.notifyDataSetChanged();
				}
			}
			loading.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Runs after the PNG write finishes, whether or not it succeeded; shareImg is still "" if the
	 * write failed.
	 */
	Handler handlerScreen = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}

			// Shows bg_screen_shot for 500 ms, then restores the normal background colour and
			// starts WXEntryActivity with the share text and image path.
			lyList.setBackgroundResource(R.drawable.bg_screen_shot);

			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				public void run() {
					lyList.setBackgroundColor(Color.rgb(241, 236, 232));
					Intent intent = new Intent(HuodongDataActivity.this, WXEntryActivity.class);
					intent.putExtra("content", shareContent);
					intent.putExtra("img", shareImg);
					startActivity(intent);
				}
			}, 500);			
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong_list);

		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		
		// Activity id used for every page request in update and updateMore.
		aid = getIntent().getStringExtra("aid");
		
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		mhandler = new Handler();
		listView = (XListView) findViewById(R.id.activity_listView);
		loading = (ProgressBar) findViewById(R.id.activity_loading);
		tvTitle = (TextView) findViewById(R.id.tv_activity_list_title);
		
		btnReturn = (Button) findViewById(R.id.btn_activity_list_return);
		btnShare = (Button) findViewById(R.id.btn_huodong_data_share);
		btnShare.setVisibility(View.VISIBLE);
		
		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);
		btnShare.setOnClickListener(listener);
		
		loading.setVisibility(View.VISIBLE);
		
		shareContent = "一次精彩的骑行,分享自#单车掌柜# ";
		
		String is_net = "0";
		if (new Tool().isConnection(getApplicationContext())) {
			is_net = "1";
		}
		netlist.add(is_net);

		// Created before the first fetch so getCount and updateMore's offset read an empty list
		// rather than null.
		list_data = new ArrayList<Map<String, Object>>();
		getData();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// remember the scroll offset once scrolling stops
				if (scrollState == SCROLL_STATE_IDLE) {
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Refresh waits 2000 ms on the main-thread mhandler, then reloads the first page
				// through MyRunnable.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (new Tool().isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						} else {
							Toast.makeText(HuodongDataActivity.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
						}
						// Runs right after the fetch thread starts, so the pull indicators stop
						// before the data arrives.
						onLoad();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				// Load-more posts its delayed runnable through handler; post does not call
				// handleMessage, so only MyRunnable3's message to handler3 updates the list.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (new Tool().isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable3());
							thread.start();
						} else {
							Toast.makeText(HuodongDataActivity.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
	}

	/**
	 * Starts the first-page fetch when connected; offline it hides the loading bar at once, since
	 * no message will reach handler to do it.
	 */
	private void getData() {
		if (new Tool().isConnection(getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		} else {
			loading.setVisibility(View.GONE);
			Toast.makeText(HuodongDataActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		// Label for the last refresh time, e.g. a refresh at 14:05 on 3 March 2021 shows
		// "2021年03月03日  14:05".
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String ss = format.format(new Date());
		listView.setRefreshTime(ss);
	}
	
	/**
	 * Runs on a worker thread via MyRunnable and fetches 10 rows from offset 0. If the request
	 * throws, the string stays null, list keeps its previous rows, and handler shows those again.
	 */
	public void update() {
		String acvtivities = null;
		// Must be false before acvtivity_Json so the parse clears list instead of appending to it.
		upUpdate = false;
		start = 0;
		try {
			acvtivities = api.getActivityData(aid, start, 10);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (acvtivities != null) {
			acvtivity_Json(acvtivities);
		}
	}

	/**
	 * Called on a worker thread. The offset is the number of rows shown, and rows are
	 * appended. searchmore is never set to true in this class, so the fetch always runs.
	 */
	public void updateMore() {
		upUpdate = true;
		if (searchmore == false) {
			String acvtivities = null;
			start = list_data.size();

			try {
				acvtivities = api.getActivityData(aid, start, 10);
				api.shutdownConnection();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (acvtivities != null) {
				acvtivity_Json(acvtivities);
			}
		}
	}
	
	/**
	 * Offers to open MyLogin; the negative button only dismisses the dialog.
	 */
	public void go_to_login() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示！");
		builder.setMessage("您尚未登录!是否登陆？");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(HuodongDataActivity.this, MyLogin.class);
				startActivity(intent);
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
		
	/**
	 * Fills list from a JSON array, appending when upUpdate is true and clearing first otherwise.
	 * mileage is divided by 1000 and shown with one decimal, e.g. "12345" gives "12.3 km". Speeds
	 * are formatted without scaling, e.g. "25.46" gives "25.5 km/h". Missing, null or non-numeric
	 * values show 0.0. A missing avatar, user_name, aid or create_time throws, which ends parsing
	 * but keeps the rows already added.
	 */
	public void acvtivity_Json(String json) {
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}
		// upUpdate is set by the caller: update clears it, and updateMore sets it.
		if (upUpdate == false) {
			list.clear();
		}

		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject th = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("head", th.getString("avatar"));
				map.put("user_name", th.getString("user_name"));

				String mil = "0.0 km";
				DecimalFormat df2 = new DecimalFormat("###0.0");
				if (th.has("mileage")) {
					float m = (float) th.optDouble("mileage", 0);
					mil = df2.format(m / 1000) + " km";
				}
				map.put("mileage", mil);

				String topSpeed = "0.0 km/h";
				if (th.has("top_speed")) {
					topSpeed = df2.format((float) th.optDouble("top_speed", 0))
							+ " km/h";
				}
				map.put("top_speed", topSpeed);

				String avgSpeed = "0.0 km/h"; 
				if (th.has("avg_speed")) {
					avgSpeed = df2
							.format((float) th.optDouble("avg_speed", 0))
							+ " km/h";
				}
				map.put("avg_speed", avgSpeed);
				map.put("aid", th.getString("aid"));
				map.put("create_time", th.getString("create_time"));
				list.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public void setAdapter() {
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {

		// Records "1" when connected or "0" otherwise each time the screen resumes, as onCreate
		// does once.
		String is_net = "0";
		if (new Tool().isConnection(getApplicationContext())) {
			is_net = "1";
		}

		netlist.add(is_net);
		super.onResume();

	}

	/**
	 * Must run on the UI thread because it builds the view's drawing cache. shareImg is reset
	 * here, so a failed write cannot reuse an earlier path.
	 */
	private void tryBodyShotScreen() {
		mDialog = ProgressDialog.show(this, "", "截屏中....", true);
		
		if (lyList == null) {
			lyList = (FrameLayout) findViewById(R.id.fy_activity_listView);
		}
		
		lyList.setDrawingCacheEnabled(true); 
		lyList.buildDrawingCache();
		
		bmpScreenShot = null;
		// The Bitmap belongs to the view's drawing cache; tryShotScreen compresses it later on the
		// worker thread.
		bmpScreenShot = lyList.getDrawingCache();
		
		shareImg = "";
		
		Thread t = new Thread(new RunnableScreenShot());
		t.start();
	}
	
	private void tryShotScreen() {
		String tempPath = "/mnt/sdcard/BikeCeo/data/temp";
		File fileTemp = new File(tempPath);
		if (!fileTemp.exists()) {
			fileTemp.mkdirs();
		}
		
		String screeenShotPath = "/mnt/sdcard/BikeCeo/data/temp/temp_screen_shot.png";
		
		try {
			File file = new File(screeenShotPath);
			// PNG is lossless, so Bitmap.compress ignores the quality value 65. shareImg is set
			// only when compress reports success.
			boolean bRet = bmpScreenShot.compress(Bitmap.CompressFormat.PNG, 65, new FileOutputStream(file));
			if (bRet) {
				shareImg = screeenShotPath;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		// Sent even after an exception, so the progress dialog is always dismissed and the share
		// screen always opens.
		handlerScreen.sendEmptyMessage(0);
	}
	
	class MyListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v == btnReturn) {
				finish();
			
			}else if (v == btnShare) {
				// Reads the uid from app at click time, not the uid cached in onCreate, so a login
				// done through MyLogin takes effect without recreating this screen.
				if (MyGlobal.isStringNull(app.getUid())) {
					go_to_login();
				}else {
					tryBodyShotScreen();
				}
			}
		}
	}


	/**
	 * Rows come only from list_data, so the worker threads never touch what the adapter reads.
	 */
	class MyBaseAdapter extends BaseAdapter {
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
		public View getView(int position, View convertView, ViewGroup parent) {

			// Only inflated rows get a holder; recycled rows reuse the holder stored in their tag.
			// The holder keeps just the avatar view, and the text views are looked up on every
			// call.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.adapter_activity_data, null);
				mHolder = new ViewHolder();

				mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.adapter_activity_head);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			TextView user_name = (TextView) convertView.findViewById(R.id.adapter_activity_username);
			TextView tvMileage = (TextView) convertView.findViewById(R.id.adapter_activity_titleContent);
			TextView tvTopSpeed = (TextView) convertView.findViewById(R.id.adapter_activity_KM);
			TextView tvAvgSpeed = (TextView) convertView.findViewById(R.id.adapter_activity_departure_city);
			TextView tvCreateTime = (TextView) convertView.findViewById(R.id.adapter_activity_departure_time);

			// Guards against a position past the end of list_data; such a row is returned with its
			// views unchanged.
			if (position <= list_data.size() - 1) {
				String url = list_data.get(position).get("head").toString();
				
				// The avatar is downloaded only when MyGlobal.isStringNull(url) is false.
				if (mHolder.imgHeader != null && !MyGlobal.isStringNull(url)) {
					imgDownloader.download(url, mHolder.imgHeader);
				}
				
				tvMileage.setText("里程："+list_data.get(position).get("mileage").toString());
				user_name.setText(list_data.get(position).get("user_name").toString());
				tvTopSpeed.setText("最高速度   "+list_data.get(position).get("top_speed").toString());
				tvAvgSpeed.setText("平均速度   "+list_data.get(position).get("avg_speed").toString());
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView imgHeader = null;
		}
	}

	static class ViewHolder {
		ImageView head;
	}

	/**
	 * Worker body for the first load and for refresh. It always sends a message to handler after
	 * update, so the loading bar is hidden even when the fetch failed.
	 */
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			if (app.isVersionSetted == false) {
				app.setVersion(false);
			}
			update();
			handler.sendEmptyMessage(1);

		}
	}

	/**
	 * Worker body for load-more: appends the next page, then lets handler3 publish it.
	 */
	class MyRunnable3 implements Runnable {
		@Override
		public void run() {
			updateMore();
			handler3.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Keeps the PNG file write off the UI thread.
	 */
	class RunnableScreenShot implements Runnable {
		@Override
		public void run() {
			tryShotScreen();
		}
	}
}
