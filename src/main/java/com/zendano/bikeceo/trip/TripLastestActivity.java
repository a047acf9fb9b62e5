/*
 * Shows a pull-to-refresh list of the latest trip articles. When online it fetches them from
 * Article_API on a background thread; when offline it reads them from a SharedPreferences cache.
 * Worker runnables call update() while holding updateLock, and articleJson parses each page into
 * the shared list, replacing it for a first page or appending for a load-more page keyed by the
 * last row's aid. Each worker then messages a main-thread Handler, which copies list into
 * list_data, the only data the adapter reads. Tapping a row opens TripDetailsActivity with its aid
 * and fuid, and a RESULT_OK reply closes this screen too.
 */
package com.zendano.bikeceo.trip;

import android.content.Intent;
import android.content.SharedPreferences;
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

public class TripLastestActivity extends BaseActivity {
	/**
	 * Runs on the main thread after a first-page load. It copies list into list_data while holding
	 * the activity monitor that the synchronized articleJson also takes, so a parse cannot change
	 * list mid-copy. It then sets the adapter, which reads only list_data. A null or empty list
	 * leaves the previous rows on screen.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pbarLoading != null)
				pbarLoading.setVisibility(View.GONE);
			synchronized (TripLastestActivity.this) {
				if (list != null && list.size() > 0) {
					if (list_data == null)
						list_data = new ArrayList<Map<String, Object>>();
					else
						list_data.clear();
					list_data.addAll(list);
					xlstView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	/**
	 * Does the same copy as handler, but keeps the adapter that is already attached. Instead of
	 * setting the adapter again, it restores the scroll offsets saved when scrolling last stopped,
	 * then notifies the adapter.
	 */
	Handler handlerLoadMore = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pbarLoading != null)
				pbarLoading.setVisibility(View.GONE);
			synchronized (TripLastestActivity.this) {
				if (list != null && list.size() > 0) {
					if (list_data == null)
						list_data = new ArrayList<Map<String, Object>>();
					else
						list_data.clear();
					list_data.addAll(list);
					xlstView.scrollTo(scrolledX, scrolledY);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	private BikeCeoApp app = null;
	private Button btnReturn = null;

	private XListView xlstView = null;
	private ProgressBar pbarLoading = null;

	private Handler mhandler = null;

	/**
	 * Written by the scroll listener when scrolling stops and read by handlerLoadMore.
	 */
	private int scrolledX = 0;
	private int scrolledY = 0;

	/**
	 * Selects first-page (false) or load-more (true) behaviour in both update() and articleJson.
	 * Only the worker runnables set it, and they do so while holding updateLock.
	 */
	private boolean isUpdateMore = false;

	private final Object updateLock = new Object();
	/**
	 * True only when the last articleJson call parsed every element; update() reads it to decide
	 * whether to write the cache.
	 */
	private boolean parsedOk = false;

	private MyBaseAdapter adapter = new MyBaseAdapter();
	/**
	 * list is the accumulated parse result shared with the worker threads; list_data is the
	 * main-thread copy the adapter shows, and it stays null until the first non-empty message
	 * arrives.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;

	private ImageDownloader imgDownloader = new ImageDownloader();

	private Article_API api = new Article_API();

	/**
	 * Index into list, not list_data.
	 */
	private int lastPosition = 0;// 最后一条记录的位置（用于查询最后的aid）
	private String last_Id = null;// 最后一条记录的aid
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_lastest);
		app = (BikeCeoApp) getApplication();
		init();
	}


	private void init() {
		// 设置图片下载的样式
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initView();
		initList();
		getData();
	}

	/**
	 * Online, fetches the first page on a new thread. Offline, parses the cached JSON and posts to
	 * handler directly, skipping a missing cache or the literal "[]".
	 */
	private void getData() {
		Tool tool = new Tool();
		if (tool.isConnection(getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		} else {
			// 没有网络就取本地的缓存文件
			String json = getJonsFromCache();
			if (!MyGlobal.isStringNull(json) && !json.equals("[]")) {
				articleJson(json);
				handler.sendEmptyMessage(1);
			}
		}
	}

	private void initView() {
		btnReturn = (Button) findViewById(R.id.btn_trip_lastest_return);
		xlstView = (XListView) findViewById(R.id.xlst_view_trip_lastest);

		pbarLoading = (ProgressBar) findViewById(R.id.pbar_trip_lastest_loading);

		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

	}

	/**
	 * Both listener callbacks wait 2000 ms on the main thread before starting a worker. They then
	 * call onLoad() right away, so the refresh and load-more indicators stop when the worker
	 * starts, not when its data arrives.
	 */
	private void initList() {
		mhandler = new Handler();
		// 设置默认是有加载更多
		xlstView.setPullLoadEnable(true);
		xlstView.setXListViewListener(new XListView.IXListViewListener() {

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
							Toast.makeText(TripLastestActivity.this,
									"无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
									.show();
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
							Thread thread = new Thread(
									new MyRunnableUpdateMore());
							thread.start();
						} else {
							Toast.makeText(TripLastestActivity.this,
									"无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
									.show();
						}
						onLoad();
					}
				}, 2000);

			}
		});

		// 设置滚动的监听，保存滚动的X Y
		xlstView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 0 is AbsListView.SCROLL_STATE_IDLE, so offsets are saved only once scrolling has
				// stopped.
				if (scrollState == 0) {
					scrolledX = xlstView.getScrollX();
					scrolledY = xlstView.getScrollY();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		// 设置ItemClick
		xlstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Tool tool = new Tool();
				if (tool.isConnection(getApplicationContext())) {
					// Position 0 has no data row and position 1 maps to list_data index 0, so
					// every lookup uses position - 1.
					if ((position - 1) >= 0) {
						String aid = list_data.get(position - 1).get("aid")
								.toString();
						String fuid = list_data.get(position - 1).get("fuid")
								.toString();
						Intent intent = new Intent(TripLastestActivity.this,
								TripDetailsActivity.class);
						intent.putExtra("aid", aid);
						intent.putExtra("fuid", fuid);
						// Request code 6 is the one onActivityResult checks.
						startActivityForResult(intent, 6);
						overridePendingTransition(R.anim.fade, R.anim.hold);

					}
				} else {
					Toast.makeText(TripLastestActivity.this, "无网络连接，请检查网络设置！",
							Toast.LENGTH_SHORT).show();
				}

			}
		});
	}

	/**
	 * Stops both indicators and stamps the list header with the current time in year-month-day
	 * hour:minute form.
	 */
	private void onLoad() {
		xlstView.stopRefresh();
		xlstView.stopLoadMore();
		SimpleDateFormat timeformat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String text = timeformat.format(new Date());
		xlstView.setRefreshTime(text);
	}

	/**
	 * Runs on a worker thread under updateLock. For load-more with a non-empty list, the cursor is
	 * the aid of the last row of list: with 10 rows, lastPosition becomes 9 and last_Id is the aid
	 * of row 9. Otherwise last_Id is null. If the request throws, json stays null, so list and the
	 * cache are unchanged.
	 */
	public void update() {
		// 如果不是加载更多,则不需要last_Id
		if (!isUpdateMore || list == null || list.isEmpty()) {
			last_Id = null;
		} else {
			lastPosition = list.size() - 1;
			last_Id = list.get(lastPosition).get("aid").toString();
		}

		String json = null;
		try {
			json = api.getArticleByOthers(2, "0", "10", last_Id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!MyGlobal.isStringNull(json)) {
			articleJson(json);
			// Only a first page that parsed in full replaces the cache, so a load-more page
			// never does.
			if (parsedOk && !isUpdateMore)
				setJson2Cache(json);
		}
	}

	/**
	 * Rows are built in a separate list first, so a JSONException on any element, such as a
	 * missing key, discards the whole page. A first page clears list before appending, while
	 * load-more only appends. Every field is stored as a string, and the JSON key uid is stored
	 * under fuid.
	 */
	public synchronized void articleJson(String json) {
		if (list == null)
			list = new ArrayList<Map<String, Object>>();

		// If parsing fails partway, list is left as it was.
		parsedOk = false;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try {
			JSONArray jsons = new JSONArray(json);
			for (int i = 0; i < jsons.length(); i++) {
				JSONObject jsonone = jsons.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("avatar", jsonone.getString("avatar"));
				map.put("user_name", jsonone.getString("user_name"));
				map.put("title", jsonone.getString("title"));
				map.put("post_count", jsonone.getString("post_count"));
				map.put("follow_count", jsonone.getString("follow_count"));
				map.put("create_time", jsonone.getString("create_time"));
				map.put("aid", jsonone.getString("aid"));
				map.put("fuid", jsonone.getString("uid"));
				rows.add(map);
			}
			if (!isUpdateMore) {
				list.clear();
			}
			list.addAll(rows);
			parsedOk = true;

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	/**
	 * @Description:从SharedPreferences里获得缓存的json
	 * @return 从SharedPreferences里获得缓存的json
	 */
	private String getJonsFromCache() {
		// 获得缓存文件与，缓存更新的时候的键
		String shareKey = "t_select_list_2";
		String shareUpdtateKey = "t_select_update_time_2";
		// 打开缓存文件
		SharedPreferences preferences = getSharedPreferences("json_cache_trip",
				0);
		String sCache = null;
		if (preferences != null) {
			// 获取缓存更新的时间
			if (preferences.contains(shareUpdtateKey)) {
				// A cache older than three days (3 × 24 × 60 × 60 × 1000 = 259,200,000 ms) has its
				// JSON blanked and its time reset to 0 before the read below. A missing JSON key
				// makes the method return null.
				long cacheTime = preferences.getLong(shareUpdtateKey, 0);
				long nowTime = System.currentTimeMillis();

				if ((nowTime - cacheTime) > (3L * 24L * 60L * 60L * 1000L)) {
					// 如果缓存时间超过3天，则删除此缓存的json
					SharedPreferences.Editor editor = preferences.edit();
					if (editor == null) {
						return null;
					}
					// 清空Json缓存
					if (preferences.contains(shareKey)) {
						editor.putString(shareKey, "");
					}
					// 清空时间
					editor.putLong(shareUpdtateKey, 0);
					editor.commit();
				}
			}
			if (preferences.contains(shareKey)) {
				sCache = preferences.getString(shareKey, "");
			}
		}
		return sCache;

	}

	/**
	 * Writes the raw page and the current time under the same keys getJonsFromCache reads, which
	 * restarts the three-day expiry.
	 */
	private void setJson2Cache(String sjson) {
		if (!MyGlobal.isStringNull(sjson)) {
			// 定义缓存文件和文件里面的字段key
			String shareKey = "t_select_list_2";
			String shareUpdtateKey = "t_select_update_time_2";

			SharedPreferences preferences = getSharedPreferences(
					"json_cache_trip", 0);
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				// 设置缓存json文件
				editor.putString(shareKey, sjson);
				// 设置缓存更新的时间
				editor.putLong(shareUpdtateKey, System.currentTimeMillis());
				editor.commit();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A RESULT_OK from the details screen opened with request code 6 closes this list as well.
		if (resultCode == RESULT_OK && requestCode == 6) {
			finish();
		}
	}
	/**
	 * Backed only by list_data, which must be non-null before the adapter is attached; handler
	 * attaches it only after creating list_data.
	 */
	class MyBaseAdapter extends BaseAdapter {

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

		/**
		 * Shared across getView calls and reassigned at the start of each one, so it refers to the
		 * holder of the view currently being bound.
		 */
		private ViewHolder mHolder = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Only the avatar ImageView is cached in the holder; the text views are looked up
				// again on every bind.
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
			String create_time = list_data.get(position).get("create_time")
					.toString();
			// create_time must be a numeric string, because Long.valueOf throws
			// NumberFormatException otherwise.
			tvTime.setText(new Tool().get_publish_Time1(Long
					.valueOf(create_time)));
			tvTitle.setText(list_data.get(position).get("title").toString());
			tvUsername
					.setText(list_data.get(position).get("user_name").toString());

			String post_count = list_data.get(position).get("post_count")
					.toString();
			String follow_count = list_data.get(position).get("follow_count")
					.toString();

			// Counts are shown with fixed Chinese suffix labels appended to the raw strings.
			tvFollowCount.setText(follow_count + "人关注");
			tvPostCount.setText(post_count + "条留言");

			String imgURL = list_data.get(position).get("avatar").toString();

			// A blank avatar URL clears whatever image the recycled view already shows.
			if (mHolder.imgHeader != null && !MyGlobal.isStringNull(imgURL)) {
				imgDownloader.download(imgURL, mHolder.imgHeader);
			} else if (mHolder.imgHeader != null) {
				imgDownloader.download(null, mHolder.imgHeader);
				mHolder.imgHeader.setImageDrawable(null);
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgHeader = null;

		}

	}

	/**
	 * Sets the mode and calls update() within one hold of updateLock, so a concurrent load-more
	 * cannot flip isUpdateMore mid-fetch. The message is sent after the lock is released.
	 */
	class MyRunnable implements Runnable {

		@Override
		public void run() {
			synchronized (updateLock) {
				isUpdateMore = false;
				update();
			}
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Load-more counterpart of MyRunnable. It reports to handlerLoadMore, so the attached adapter
	 * and the saved scroll offsets are reused.
	 */
	class MyRunnableUpdateMore implements Runnable {

		@Override
		public void run() {
			synchronized (updateLock) {
				isUpdateMore = true;
				update();
			}
			handlerLoadMore.sendEmptyMessage(1);
		}
	}

}
