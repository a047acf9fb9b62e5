/*
 * Shows the logged-in user's activity feed (action, content, elapsed time) in a pull-to-refresh
 * XListView. The first load runs on thread3 (MyRunnable3), which polls the application every 500
 * ms until a uid exists and then fetches. Pull-down starts MyRunnable (reload) and pull-up starts
 * MyRunnable2 (next page at offset list.size()). Both parse through my_dynamics_Json, which posts
 * the new page to the main thread before the handler's refresh message. netlist records the
 * connectivity state at creation and at each resume, so onResume can restart the first load once
 * the network returns.
 */
package com.zendano.bikeceo.mine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.sdk.My_API;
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

public class MyMoving extends BaseActivity {
	private TextView prompt;
	private ProgressBar loading;
	private XListView listView;
	private Handler mhandler;
	private BikeCeoApp app = null;
	private List<Map<String, Object>> list = null;
	private String uid = null;
	private MyBaseAdapter adapter = new MyBaseAdapter();
	/**
	 * Captured by my_dynamics_Json to choose between replacing the list and appending to it.
	 */
	private boolean upUpdate = false;
	private int scrolledX;
	private int scrolledY;
	private My_API api = new My_API();
	/**
	 * Cleared once MyRunnable3 has found a uid and loaded, which ends its polling loop.
	 */
	private boolean uid_null = true;

	/**
	 * Grows by one "1"/"0" entry per onCreate and onResume. Because onCreate adds the first entry,
	 * onResume always has a previous state to compare against.
	 */
	private ArrayList<String> netlist = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mymoving);
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		mhandler = new Handler();
		loading = (ProgressBar) findViewById(R.id.my_moving_loading);
		prompt = (TextView) findViewById(R.id.my_moving_prompt);
		loading.setVisibility(View.VISIBLE);

		String netState = null;
		Tool tool = new Tool();
		if (tool.isConnection(getApplicationContext())) {
			netState = "1";
		} else {
			netState = "0";
		}
		netlist.add(netState);

		tool = new Tool();
		if (tool.isConnection(getApplicationContext())) {
			thread3 = new Thread(new MyRunnable3());
			thread3.start();
		} else {
			Toast.makeText(MyMoving.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}

		listView = (XListView) findViewById(R.id.my_moving_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
						if (tool.isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						} else {
							Toast.makeText(MyMoving.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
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
						Tool tool = new Tool();
						if (tool.isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable2());
							thread.start();
						} else {
							Toast.makeText(MyMoving.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});

	}

	/**
	 * Synchronized on the activity, so a reload and a load-more run one after the other.
	 */
	public synchronized void update() {
		upUpdate = false;
		Log.i("uidMoving", "" + uid);
		String response = null;
		try {
			response = api.get_my_dynamics(uid, "0", "10");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			my_dynamics_Json(response);
		}

	}

	public synchronized void update2() {
		upUpdate = true;
		String response = null;
		try {
			// The current row count is the offset: with 10 rows loaded, this asks for rows
			// starting at 10.
			response = api.get_my_dynamics(uid, String.valueOf(list.size()),
					"10");
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			my_dynamics_Json(response);
		}

	}

	class MyRunnable implements Runnable {

		@Override
		public void run() {
			update();
			// handler and handler3 both run on the main looper. The page posted by
			// my_dynamics_Json is queued before this message, so `list` is already updated when
			// the message is handled.
			handler.sendEmptyMessage(1);

		}
	}

	class MyRunnable2 implements Runnable {

		@Override
		public void run() {
			update2();
			handler2.sendEmptyMessage(1);

		}
	}

	class MyRunnable3 implements Runnable {

		@Override
		public void run() {
			// Keeps polling every 500 ms until the application reports a uid; then loads once and
			// exits.
			while (uid_null) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				uid = app.getUid();
				if (uid != null) {
					update();
					handler3.sendEmptyMessage(1);
					uid_null = false;
				}
			}
		}
	}

	Handler handler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (list != null) {
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// By now the loop in MyRunnable3 has ended, because it cleared uid_null before
				// sending this message.
				thread3.interrupt();
				// An empty result shows the prompt view instead of an empty list.
				if (list.size() != 0) {
					prompt.setVisibility(View.GONE);
				} else {
					prompt.setVisibility(View.VISIBLE);
				}
			}
			loading.setVisibility(View.GONE);
		}
	};

	private Thread thread3;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (list != null) {
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if (list.size() != 0) {
					prompt.setVisibility(View.GONE);
				} else {
					prompt.setVisibility(View.VISIBLE);
				}

			}
		}
	};

	Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (list != null) {
				// Restores the scroll offset saved when scrolling last went idle, so appended rows
				// don't move the view.
				listView.scrollTo(scrolledX, scrolledY);
				adapter.notifyDataSetChanged();
			}

		}
	};

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = dateFormat.format(new Date());
		listView.setRefreshTime(date);
	}

	class MyBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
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
			// A new row layout is inflated on every call; convertView is not reused.
			RelativeLayout relativeLayout = (RelativeLayout) getLayoutInflater()
					.inflate(R.layout.adapter_mymoving, null);

			TextView moving_action = (TextView) relativeLayout
					.findViewById(R.id.adapter_mymoving_action);
			TextView moving_content = (TextView) relativeLayout
					.findViewById(R.id.adapter_mymoving_content);

			TextView moving_time = (TextView) relativeLayout
					.findViewById(R.id.adapter_mymoving_time);
			moving_action.setText(list.get(position).get("action").toString()
					+ ":");
			moving_content.setText((list.get(position).get("content"))
					.toString());
			// Holds the server's elapse_time as a Long, and getTimeDiff turns it into display
			// text.
			long time = (Long) list.get(position).get("create_time");
			Tool tool = new Tool();
			moving_time.setText(tool.getTimeDiff(time));

			return relativeLayout;
		}

	}

	public void my_dynamics_Json(String msg) {
		// The page is handed to the list on the UI thread: a reload replaces it, a load-more
		// appends.
		final boolean append = upUpdate;
		final List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(msg);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("action", jsonObject.getString("action"));
				map.put("content", jsonObject.getString("content"));
				map.put("type", jsonObject.getString("type"));
				map.put("rec_id", jsonObject.getString("rec_id"));			
				map.put("create_time", jsonObject.getLong("elapse_time"));
				page.add(map);
			}
			Log.i("list", "" + page.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Posted even after a parse error, so a failed reload leaves an empty or partial list and
		// shows the prompt.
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

	@Override
	protected void onResume() {
		String netState = null;
		Tool tool = new Tool();
		if (tool.isConnection(getApplicationContext())) {
			netState = "1";
		} else {
			netState = "0";
		}
		netlist.add(netState);
		tool = new Tool();
		if (tool.isConnection(getApplicationContext())) {
			// The first load restarts only when the state differs from the previous entry (the
			// network just came back) and nothing has been loaded yet.
			if (!netlist.get(netlist.size() - 1).equals(
					netlist.get(netlist.size() - 2))
					&& list == null) {
				thread3 = new Thread(new MyRunnable3());
				thread3.start();
			}
		} else {
			Toast.makeText(MyMoving.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
					.show();
		}

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first back press without calling super, so back does not take the default
		// action on this screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
