/*
 * Searches trips by keyword and shows the results in a pull-to-refresh list that can load further
 * pages. startSearch stores the key and starts a worker thread. Under loadLock the worker calls
 * update, which fetches JSON, and articleJson parses it into list. A main-thread Handler then
 * copies list into list_data, which the adapter reads; listLock guards both lists between the two
 * threads. Refresh and load-more wait two seconds, check the network and run the same path, with
 * load-more paging from the last item's aid. Tapping a result opens its details, and an OK result
 * from there finishes the parent activity.
 */
package com.zendano.bikeceo.activitys;

import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.trip.TripDetailsActivity;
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

public class TripSearchActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to this activity, so
	 * destroying an older instance does not clear a newer one.
	 */
	public static TripSearchActivity instance = null;
	private BikeCeoApp app = null;

	private Button btnReturn = null;
	private XListView xlstView = null;
	private ProgressBar pbarLoading = null;
	private Handler mhandler = null;

	/**
	 * Scroll offsets saved whenever scrolling stops, and restored after a load-more so the view
	 * does not jump.
	 */
	private int scrolledX = 0;
	private int scrolledY = 0;
	/**
	 * Selects the mode of update and articleJson; it is written only under loadLock by the two
	 * runnables.
	 */
	private boolean isUpdateMore = false;
	private final Object loadLock = new Object();
	private final Object listLock = new Object();

	private MyBaseAdapter adapter = new MyBaseAdapter();
	/**
	 * list is the worker's result buffer, and list_data is the UI copy the adapter reads; both are
	 * touched only under listLock.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private Article_API api = new Article_API();

	private int lastPosition = 0;
	private String last_Id = null;
	private String sKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_search);

		instance = this;
		app = (BikeCeoApp) getApplication();

		init();
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private void init() {
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);

		initView();
		initList();

		// sKey is still unset at this point, so the spinner stays hidden until startSearch is
		// called.
		if (MyGlobal.isStringNull(sKey)) {
			pbarLoading.setVisibility(View.GONE);
		}
	}

	private void initView() {
		xlstView = (XListView) findViewById(R.id.xlst_view_trip_lastest);
		pbarLoading = (ProgressBar) findViewById(R.id.pbar_trip_lastest_loading);
	}

	private void initList() {

		mhandler = new Handler();

		xlstView.setPullLoadEnable(true);
		xlstView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {

				mhandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						boolean flag = new Tool()
								.isConnection(getApplicationContext());
						if (flag) {
							Thread myThread = new Thread(new MyRunnable());
							myThread.start();
						} else {// 无网络连接
							Toast.makeText(TripSearchActivity.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
						}
						// onLoad runs right after the thread starts, not when data arrives, so the
						// header and footer animations stop before the list updates.
						onLoad();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {

				mhandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						boolean flag = new Tool()
								.isConnection(getApplicationContext());
						if (flag) {
							Thread myThread = new Thread(
									new MyRunnableUpdateMore());
							myThread.start();
						} else {// 无网络连接
							Toast.makeText(TripSearchActivity.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});

		xlstView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrolledX = xlstView.getScrollX();
					scrolledY = xlstView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		xlstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				boolean flag = new Tool().isConnection(getApplicationContext());
				if (flag) {
					// XListView counts a header row as position 0, so position 1 maps to list_data
					// index 0, and a tap on the header (pos -1) is ignored.
					int pos = position - 1;

					if (pos >= 0) {
						String aid = list_data.get(pos).get("aid").toString();

						Intent intent = new Intent(TripSearchActivity.this,
								TripDetailsActivity.class);
						intent.putExtra("aid", aid);

						// Request code 6 is matched in onActivityResult.
						startActivityForResult(intent, 6);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				} else {
					Toast.makeText(TripSearchActivity.this, "无网络连接，请检查网络设置！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	private void onLoad() {
		xlstView.stopRefresh();
		xlstView.stopLoadMore();
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());

		xlstView.setRefreshTime(date);
	}

	/**
	 * Runs on a worker thread. A refresh sends a null last_Id for the first page. Load-more sends
	 * the aid of the last shown item, and does nothing while no item is shown.
	 */
	public void update() {

		if (!isUpdateMore) {
			// A null last_Id asks for the first page of results.
			last_Id = null;
		} else {
			synchronized (listLock) {
				// nothing shown yet, so there is no last item to continue from
				if (list_data.isEmpty())
					return;
				lastPosition = list_data.size() - 1;
				last_Id = list_data.get(lastPosition).get("aid").toString();
			}
		}

		String json = null;

		try {
			// A thrown exception leaves json null, which the block below treats like an empty
			// answer.
			json = api.searchArticle(2, sKey, "0", "10", last_Id);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		synchronized (listLock) {
			if (!MyGlobal.isStringNull(json)) {
				articleJson(json);
			} else if (!isUpdateMore && list != null) {
				list.clear();
			}
		}
	}

	public void articleJson(String json) {
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}

		// Refresh replaces the results while load-more appends, so list keeps every page loaded so
		// far; for example, 10 items plus a page of 10 gives 20. A JSON error part-way through
		// keeps the items parsed before it.
		if (!isUpdateMore) {
			list.clear();
		}

		try {
			JSONArray jarr = new JSONArray(json);

			for (int i = 0; i < jarr.length(); i++) {
				JSONObject jobj = jarr.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();

				map.put("avatar", jobj.getString("avatar"));
				map.put("user_name", jobj.getString("user_name"));
				map.put("title", jobj.getString("title"));
				map.put("post_count", jobj.getString("post_count"));
				map.put("follow_count", jobj.getString("follow_count"));
				map.put("create_time", jobj.getString("create_time"));
				map.put("aid", jobj.getString("aid"));

				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty key only shows a toast, and no search is started.
	 */
	public void startSearch(String key) {
		// Stored before the check so that later refresh and load-more calls reuse the same key.
		sKey = key;

		if (MyGlobal.isStringNull(sKey)) {
			Toast.makeText(this, "搜索关键词不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		pbarLoading.setVisibility(View.VISIBLE);
		boolean flag = new Tool().isConnection(getApplicationContext());
		if (flag) {
			Thread myThread = new Thread(new MyRunnable());
			myThread.start();
		} else {// 无网络连接
			pbarLoading.setVisibility(View.GONE);
			Toast.makeText(TripSearchActivity.this, "无网络连接，请检查网络设置！",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on the main thread. It copies list into list_data, which the adapter reads. An empty
	 * or failed result shows an empty list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (pbarLoading != null) {
				pbarLoading.setVisibility(View.GONE);
			}

			synchronized (listLock) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				} else {
					list_data.clear();
				}

				if (list != null) {
					list_data.addAll(list);
				}

				// The adapter is set again on each refresh, which rebinds the list and returns it
				// to the top.
				xlstView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
		}
	};
	Handler handlerLoadMore = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (pbarLoading != null) {
				pbarLoading.setVisibility(View.GONE);
			}

			synchronized (listLock) {
				// An empty list after load-more leaves the shown items and scroll position
				// untouched.
				if (list != null && list.size() > 0) {
					if (list_data == null) {
						list_data = new ArrayList<Map<String, Object>>();
					} else {
						list_data.clear();
					}

					list_data.addAll(list);

					// Restores the offset saved when scrolling last stopped.
					xlstView.scrollTo(scrolledX, scrolledY);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	class MyRunnable implements Runnable {

		@Override
		public void run() {

			// loadLock allows only one fetch at a time; the message to the UI is sent after the
			// lock is released.
			synchronized (loadLock) {
				isUpdateMore = false;
				update();
			}
			// 通知UI线程
			handler.sendEmptyMessage(1);
		}
	}

	class MyRunnableUpdateMore implements Runnable {

		@Override
		public void run() {

			synchronized (loadLock) {
				isUpdateMore = true;
				update();
			}
			// 通知UI线程
			handlerLoadMore.sendEmptyMessage(1);
		}
	}

	class MyBaseAdapter extends BaseAdapter {
		/**
		 * A single holder field shared by every call; getView reassigns it from the current row
		 * before use.
		 */
		private ViewHolder mHolder = null;

		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows are inflated and their header ImageView is cached in the tag; the text
			// views are looked up on every call.
			if (convertView == null) {
				convertView = (FrameLayout) getLayoutInflater().inflate(
						R.layout.adapter_trip_lastest, null);

				mHolder = new ViewHolder();

				mHolder.imgHeader = (ImageView) convertView
						.findViewById(R.id.img_adapter_trip_lastest_header);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			TextView tvUsername = (TextView) convertView
					.findViewById(R.id.tv_adapter_trip_lastest_user_name);
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.tv_adapter_trip_lastest_title);
			TextView tvFollowCount = (TextView) convertView
					.findViewById(R.id.tv_adapter_trip_lastest_follow_count);
			TextView tvPostCount = (TextView) convertView
					.findViewById(R.id.tv_adapter_trip_lastest_post_count);
			TextView tvTime = (TextView) convertView
					.findViewById(R.id.tv_adapter_trip_lastest_create_time);

			String time = list_data.get(position).get("create_time")
					.toString();
			// create_time must be numeric, because it is parsed as a long before Tool formats it.
			tvTime.setText(new Tool().get_publish_Time1(Long.valueOf(time)));

			tvTitle.setText(list_data.get(position).get("title").toString());
			tvUsername.setText(list_data.get(position).get("user_name")
					.toString());
			String post_count = list_data.get(position).get("post_count")
					.toString();
			String follow_count = list_data.get(position)
					.get("follow_count").toString();
			tvFollowCount.setText(follow_count + "人关注");
			tvPostCount.setText(post_count + "条留言");

			String sLogo = list_data.get(position).get("avatar").toString();
			// Rows with an empty avatar keep whatever image the recycled view already shows.
			if (mHolder.imgHeader != null && !MyGlobal.isStringNull(sLogo)) {
				imgDownloader.download(sLogo, mHolder.imgHeader);
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView imgHeader = null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When the details screen returns OK for request 6, the hosting parent activity, if there
		// is one, is finished as well.
		if (resultCode == RESULT_OK && requestCode == 6) {
			if (this.getParent() != null) {
				this.getParent().finish();
			}
		}
	}
}
