/*
 * Shows a user's mileage records in a pull-to-refresh XListView, ten per request, and opens
 * DiaryActivity for a tapped row. Fetches run on worker threads: MyRunnable reloads the first page
 * through update(), and MyRunnable1 appends the next page through updateMore(). Both hold
 * loadLock, so only one fetch runs at a time. acvtivity_Json parses the reply into the staging
 * list `list` under the activity's monitor. The main-thread handler then copies `list` into
 * list_data, which the adapter reads, so list_data is only replaced on the UI thread.
 */
package com.zendano.bikeceo.mine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.Tool;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyMilleageActivity extends BaseActivity {

	private BikeCeoApp app = null;
	private XListView xlstView = null;
	private ProgressBar pbarLoading = null;
	private MyBaseAdapter adapter = null;
	/**
	 * Set by update() (false) and updateMore() (true) before parsing; tells acvtivity_Json whether
	 * to start a new staging list or append to the current one.
	 */
	private boolean bUpdateUp = false;
	private int lastPosition = 0;
	private int scrolledX;
	private int scrolledY;
	private String lastId = null;
	private String uid = null;
	/**
	 * Staging list filled on worker threads; after a load-more it holds every loaded page, not
	 * just the new one.
	 */
	private List<Map<String, Object>> list = null;
	/**
	 * Rows shown by the adapter; rebuilt from `list` by the handler under the activity's monitor.
	 */
	private List<Map<String, Object>> list_data = null;
	private Handler handler1 = null;
	private My_API api = new My_API();
	/**
	 * Held for a whole fetch so a refresh and a load-more never call the API at the same time.
	 */
	private final Object loadLock = new Object();

	/**
	 * Result of the last connectivity check; onResume uses it to tell whether the network has just
	 * come back.
	 */
	private boolean isConnected = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymilleage);

		app = (BikeCeoApp) getApplication();
		// A uid passed by the caller shows that user's records; without one, the logged-in user's
		// uid from the application is used.
		uid = getIntent().getStringExtra("uid");
		if (MyGlobal.isStringNull(uid)) {
			uid = app.getUid();
		}
		init();

	}

	private void init() {
		initView();
		initList();
		Tool tool = new Tool();
		if (tool.isConnection(getApplicationContext())) {
			isConnected = true;
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		} else {
			pbarLoading.setVisibility(View.GONE);
			Toast.makeText(MyMilleageActivity.this, "无网络连接，请检查网络设置！",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		// If the last check found no network, a new check that succeeds starts the first load. If
		// it was connected before, a new check only warns when the connection has dropped.
		if (!isConnected) {
			Tool tool = new Tool();
			isConnected = tool.isConnection(getApplicationContext());
			if (isConnected) {
				Thread thread = new Thread(new MyRunnable());
				thread.start();
			} else {
				Toast.makeText(MyMilleageActivity.this, "无网络连接，请检查网络设置！",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Tool tool = new Tool();
			isConnected = tool.isConnection(getApplicationContext());
			if (!isConnected) {
				Toast.makeText(MyMilleageActivity.this, "网络断开，请检查网络设置！",
						Toast.LENGTH_SHORT).show();
			}
		}
		super.onResume();
	}

	private void initView() {
		xlstView = (XListView) findViewById(R.id.xlst_milleage_list);

		pbarLoading = (ProgressBar) findViewById(R.id.pbar_milleage_list_loading);
	}

	private void initList() {
		handler1 = new Handler();
		list_data = new ArrayList<Map<String, Object>>();
		adapter = new MyBaseAdapter();

		xlstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Tool tool = new Tool();
				if (tool.isConnection(getApplicationContext())) {
					// Row 0 is not a data row; data row n sits at list_data index n-1.
					if (position - 1 >= 0) {
						Intent intent = new Intent(MyMilleageActivity.this,
								DiaryActivity.class);
						String aid = list_data.get(position - 1).get("aid")
								.toString();
						String fuid = list_data.get(position - 1).get("fuid")
								.toString();

						intent.putExtra("aid", aid);
						intent.putExtra("fuid", fuid);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				}  else {
					Toast.makeText(MyMilleageActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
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

				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						scrolledX = xlstView.getScrollX();
						scrolledY = xlstView.getScrollY();
						break;
				}
			}

		});

		xlstView.setPullLoadEnable(true);
		xlstView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The fetch starts after a 2-second delay. onLoad() then runs at once, so the
				// refresh indicator stops before the worker thread has returned any data.
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
						if (tool.isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						} else {
							Toast.makeText(MyMilleageActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
						if (tool.isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable1());
							thread.start();
						} else {
							Toast.makeText(MyMilleageActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
	}

	private void onLoad() {
		xlstView.stopRefresh();
		xlstView.stopLoadMore();
		// Sets the "last refreshed" label to the current time, e.g. "2024年05月01日  08:30".
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = dateFormat.format(new Date());
		xlstView.setRefreshTime(date);
	}

	private void update() {
		bUpdateUp = false;

		String response = null;
		try {
			if (MyGlobal.isStringNull(uid)) {
				uid = app.getUid();
			}
			if (!MyGlobal.isStringNull(uid)) {
				// Always asks for the first page: offset "0", count "10", no last id.
				response = api.getMyMilleageList(uid, "0", "10", null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			acvtivity_Json(response);
		}
	}

	private void updateMore() {
		bUpdateUp = true;
		String response = null;
		try {
			if (MyGlobal.isStringNull(uid)) {
				uid = app.getUid();
			}
			// Reads the last row under the same monitor the handler uses to rebuild list_data. If
			// list_data is empty, get(-1) throws, the catch below swallows it, and no request is
			// sent.
			synchronized (this) {
				lastPosition = list_data.size();
				lastId = list_data.get(list_data.size() - 1).get("id").toString();
			}
			if (!MyGlobal.isStringNull(uid)) {
				// The id of the last shown row is passed as the cursor, so the server returns the
				// ten records after it.
				response = api.getMyMilleageList(uid, "0", "10", lastId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			acvtivity_Json(response);
		}
	}

	/**
	 * Synchronized on the activity, so the handler never copies `list` while rows are being added
	 * to it. A JSONException stops the loop and keeps the rows parsed before it.
	 */
	private synchronized void acvtivity_Json(String response) {

		if (!bUpdateUp) {
			list = new ArrayList<Map<String, Object>>();
		}
		JSONArray jsonArray;
		String create_time = "";
		try {
			jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("aid", jsonObject.getString("aid"));
				map.put("title", jsonObject.getString("title"));
				map.put("fuid", jsonObject.getString("uid"));
				map.put("id", jsonObject.getString("id"));
				// A missing mileage is shown as "0.0km".
				String totalMileage = "0.0km";
				String mileage = jsonObject.getString("mileage");
				if (!MyGlobal.isStringNull(mileage)) {
					// Mileage arrives in metres. It is divided by 1000, rounded to one decimal,
					// then parsed back so a whole number gains ".0": "12345" gives 12.345, formats
					// as "12.3", and shows "12.3km"; "5000" gives 5.0, formats as "5", parses to
					// 5.0, and shows "5.0km". Locale.US keeps '.' as the separator, so parseDouble
					// can read the result.
					String source = ".#";
					DecimalFormat df = new DecimalFormat(source, new DecimalFormatSymbols(Locale.US));
					double fmileage = Double.valueOf(mileage) / 1000;
					double fmileageformat = Double.parseDouble(df.format(fmileage));
					totalMileage = fmileageformat + "km";
				}
				map.put("mileage", totalMileage);
				create_time = jsonObject.getString("create_time");


				String pub_time = "";
				if (create_time != null && !create_time.equals("")) {
					Tool tool = new Tool();
					// create_time is parsed as a long; a non-numeric value throws
					// NumberFormatException, which the JSONException catch does not handle.
					pub_time = tool.get_publish_Time1(Long.valueOf(create_time));
				}
				map.put("date", pub_time);
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void setAdapter() {
		if (xlstView != null) {
			// The adapter is attached only on the first result; later results only notify it.
			if (xlstView.getAdapter() == null) {
				xlstView.setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();
		}
	}

	class MyBaseAdapter extends BaseAdapter {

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
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.adapter_milleagelist, null);
			}

			TextView tv_date = (TextView) convertView
					.findViewById(R.id.tv_adapter_milleage_list_date);
			TextView tv_title = (TextView) convertView
					.findViewById(R.id.tv_adapter_milleage_list_title);
			TextView tv_km = (TextView) convertView
					.findViewById(R.id.tv_adapter_milleage_list_km);

			String sDate = list_data.get(position).get("date").toString();
			String sTitle = list_data.get(position).get("title").toString();
			String sKm = list_data.get(position).get("mileage").toString();

			tv_date.setText(sDate);
			tv_title.setText(sTitle);
			tv_km.setText(sKm);

			return convertView;
		}

	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Ignores msg.what, so reload (0) and load-more (1) results are handled the same way.
			// An empty or null staging list leaves the rows that are already shown in place.
			synchronized (MyMilleageActivity.this) {
				if (list != null) {
					if (list.size() > 0) {
						if (list_data == null) {
							list_data = new ArrayList<Map<String, Object>>();
						}
						if (list_data != null) {
							list_data.clear();
							list_data.addAll(list);
							setAdapter();
						}
					}
				}
			}
			// The spinner is hidden even when nothing was loaded.
			pbarLoading.setVisibility(View.GONE);

		}
	};

	class MyRunnable implements Runnable {
		@Override
		public void run() {
			// Locking on loadLock rather than the activity lets the handler keep copying rows
			// while a network call is still waiting.
			synchronized (loadLock) {
				update();
			}
			handler.sendEmptyMessage(0);
		}
	}

	class MyRunnable1 implements Runnable {
		@Override
		public void run() {
			synchronized (loadLock) {
				updateMore();
			}
			handler.sendEmptyMessage(1);
		}
	}

}
