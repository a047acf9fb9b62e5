/*
 * Shows the child categories of a parent category, passed in as the "parent_cid" extra, as a
 * two-column grid of images and titles inside a pull-to-refresh list. A worker thread fetches the
 * categories from the article API and parses them into the shared `list`. A message to `handler`
 * then copies that list into `list_data` on the main thread and either attaches the adapter or
 * refreshes it. Offline, the last first-page response saved in SharedPreferences is shown instead;
 * it expires after three days. Tapping an image opens the next page for that category's cid, and
 * this page closes when that page returns RESULT_OK.
 */
package com.zendano.bikeceo.trip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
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

public class TripSecondPageActivity extends BaseActivity {
	private XListView xlstView = null;
	private MyBaseAdapter adapter = null;
	/**
	 * `list` is written by articleJson, including from worker threads; `list_data` is the copy the
	 * adapter reads, and it is only refilled inside `handler` on the main thread.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	/**
	 * Pixel sizes set once by reMeasureView and applied to every image view the adapter inflates.
	 */
	private int screenWidth = 0;
	private int gridItemWidth = 0;
	private int gridItemHeigh = 0;
	private ProgressBar pbarLoading = null;

	private Handler mhandler = null;
	/**
	 * Offsets saved when scrolling stops, so the position can be restored after a load-more.
	 */
	private int scrolledX = 0;
	private int scrolledY = 0;
	private ImageDownloader imgDownloader = new ImageDownloader();

	private Article_API api = new Article_API();
	/**
	 * Set by update/updateMore before each fetch; it decides whether articleJson replaces or
	 * appends, and whether `handler` calls setAdapter or notifyDataSetChanged.
	 */
	private boolean isUpdateMore = false;
	private int lastPosition = 0;
	/**
	 * Paging cursor sent to the API: null for the first page, otherwise the cid of the last shown
	 * item.
	 */
	private String lastCid = null;
	private String pCid = null;
	private String sTitle = null;

	private Button btnReturn = null;
	private TextView tvTitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_sub);
		init();
	}

	private void init() {
		pCid = this.getIntent().getStringExtra("parent_cid");
		sTitle = this.getIntent().getStringExtra("title");

		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);

		initView();
		initList();

		// Created before getData, because the offline path sends a message to `handler`, and that
		// code needs the adapter to attach.
		adapter = new MyBaseAdapter();
		getData();
	}

	/**
	 * When a connection exists, the fetch runs on a new thread. Otherwise the cached JSON is
	 * parsed here, and the message is sent only if the cache is non-empty and not an empty JSON
	 * array.
	 */
	private void getData() {
		Tool tool = new Tool();
		if (tool.isConnection(TripSecondPageActivity.this.getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		} else {
			String jsonCache = getJonsFromCache();
			if (!MyGlobal.isStringNull(jsonCache) && !jsonCache.equals("[]")) {
				articleJson(jsonCache);
				handler.sendEmptyMessage(1);
			}
		}

	}

	/**
	 * The message code is never checked, and every message hides the progress bar. With no parsed
	 * items it returns early, leaving any earlier `list_data` on screen.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pbarLoading != null) {
				pbarLoading.setVisibility(View.GONE);
			}
			if (list == null || list.size() <= 0) {
				return;
			}

			if (list_data == null) {
				list_data = new ArrayList<Map<String, Object>>();
			}
			if (list_data != null) {
				list_data.clear();
				// Locks the same monitor as the synchronized articleJson, so the copy does not
				// interleave with parsing on a worker thread.
				synchronized (TripSecondPageActivity.this) {
					list_data.addAll(list);
				}

				// A first load or refresh attaches the adapter anew; a load-more keeps it and
				// restores the saved scroll offsets.
				if (isUpdateMore == false) {
					xlstView.setAdapter(adapter);
				} else {
					xlstView.scrollTo(scrolledX, scrolledY);
					adapter.notifyDataSetChanged();
				}
			}

		}
	};

	private void initView() {
		btnReturn = (Button) this.findViewById(R.id.btn_trip_sub_return);
		tvTitle = (TextView) this.findViewById(R.id.tv_trip_sub_title);
		pbarLoading = (ProgressBar) this.findViewById(R.id.pbar_trip_sub_loading);
		xlstView = (XListView) this.findViewById(R.id.xlst_view_trip_sub);

		// Must run before any getView call, since cell sizes start at 0 until this sets them.
		reMeasureView();

		if (tvTitle != null && !MyGlobal.isStringNull(sTitle)) {
			tvTitle.setText(sTitle);
		}

		// 返回，关闭当前页面
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}

	private void initList() {
		// Created on the main thread, so the delayed runnables below run there and can show toasts
		// and touch the list.
		mhandler = new Handler();

		// 设置可加载更多
		xlstView.setPullLoadEnable(true);

		// 设置监听器
		xlstView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// After a 2000 ms delay, the fetch thread is started and onLoad is called at once.
				// The refresh header therefore stops before the data arrives; the rows update
				// later, when the worker's message is handled.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {

						Tool tool = new Tool();
						if (tool.isConnection(TripSecondPageActivity.this.getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						} else {
							Toast.makeText(TripSecondPageActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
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
						if (tool.isConnection(TripSecondPageActivity.this.getApplicationContext())) {
							// Same as refresh, but the worker takes the load-more path, which
							// pages from the last loaded cid.
							Thread thread = new Thread(new MyRunnableUpdateMore());
							thread.start();
						} else {
							Toast.makeText(TripSecondPageActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}

				}, 2000);
			}
		});

		xlstView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					scrolledX = xlstView.getScrollX();
					scrolledY = xlstView.getScrollY();

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/**
	 * Stops both the refresh and load-more indicators whichever one triggered, and stamps the
	 * header with the current time.
	 */
	private void onLoad() {
		xlstView.stopRefresh();
		xlstView.stopLoadMore();

		// 设置显示的时间
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		xlstView.setRefreshTime(date);
	}

	/**
	 * Two cells share the screen width, minus 6 dp of gaps. Example: 1080 px at density 3 gives
	 * (1080 − 18) / 2 = 531 px wide and 531 × 2 / 3 = 354 px high.
	 */
	private void reMeasureView() {
		// 获取当前分辨率
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float des = dm.density;
		screenWidth = dm.widthPixels;

		// 计算网格视图的宽度、高度
		gridItemWidth = (int) ((screenWidth - 6 * des) / 2);
		gridItemHeigh = gridItemWidth * 2 / 3;
	}

	/**
	 * Each row of the list shows two items: row p shows items 2p and 2p+1.
	 */
	private class MyBaseAdapter extends BaseAdapter {
		private ViewHolder mHolder = null;

		@Override
		public int getCount() {
			// 每一行列出每两条项目
			// 如项目总数list_data.size()为奇数，则最后一条单独成行
			// Math.ceil()得到向上取整的行数，保证最后一条单独成行；若采用/，则最后一条不会正常显示
			return (int) Math.ceil(list_data.size() / 2.0);
		}

		@Override
		public Object getItem(int position) {
			return position / 2;
		}

		@Override
		public long getItemId(int position) {
			return position / 2;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// New rows are inflated, both image views are sized to one grid cell, and the view
			// lookups are cached in the tag; recycled rows reuse that holder.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_trip, null);

				mHolder = new ViewHolder();
				mHolder.fy1 = (FrameLayout) convertView.findViewById(R.id.fy_adapter_trip_column1);
				mHolder.imgView0 = (ImageView) convertView.findViewById(R.id.img_trip_column0_pic);
				mHolder.tvText0 = (TextView) convertView.findViewById(R.id.tv_trip_column0_title);
				mHolder.imgView1 = (ImageView) convertView.findViewById(R.id.img_trip_column1_pic);
				mHolder.tvText1 = (TextView) convertView.findViewById(R.id.tv_trip_column1_title);

				mHolder.imgView0.getLayoutParams().height = gridItemHeigh;
				mHolder.imgView0.getLayoutParams().width = gridItemWidth;
				mHolder.imgView0.setAdjustViewBounds(true);
				mHolder.imgView0.setScaleType(ImageView.ScaleType.CENTER_CROP);

				mHolder.imgView1.getLayoutParams().height = gridItemHeigh;
				mHolder.imgView1.getLayoutParams().width = gridItemWidth;
				mHolder.imgView1.setAdjustViewBounds(true);
				mHolder.imgView1.setScaleType(ImageView.ScaleType.CENTER_CROP);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			// 最后一个索引（项目总数-1）
			int itemtMaxIndex = list_data.size() - 1;
			int column0Index = position * 2;
			int clumn1Index = position * 2 + 1;

			if (clumn1Index <= itemtMaxIndex) {
				mHolder.fy1.setVisibility(View.VISIBLE);
				String imgUrl1 = list_data.get(clumn1Index).get("img").toString();
				String sTitle1 = list_data.get(clumn1Index).get("title").toString();
				if (mHolder.tvText1 != null && !MyGlobal.isStringNull(sTitle1)) {
					mHolder.tvText1.setText(sTitle1);
				}
				if (mHolder.imgView1 != null && !MyGlobal.isStringNull(imgUrl1)) {
					imgDownloader.download(imgUrl1, mHolder.imgView1);
				} else if (mHolder.imgView1 != null) {
					imgDownloader.download(null, mHolder.imgView1);
					mHolder.imgView1.setImageDrawable(null);
				}
			} else {
				mHolder.fy1.setVisibility(View.INVISIBLE);
			}

			// 若当前列的索引小于等于项目总数的最大索引值，显示项目
			// 否则不显示
			if (column0Index <= itemtMaxIndex) {
				// 设置TextView和ImageView的值
				String imgUrl0 = list_data.get(position * 2).get("img").toString();
				String sTitle0 = list_data.get(position * 2).get("title").toString();

				if (mHolder.tvText0 != null && !MyGlobal.isStringNull(sTitle0)) {
					mHolder.tvText0.setText(sTitle0);
				}
				if (mHolder.imgView0 != null && !MyGlobal.isStringNull(imgUrl0)) {
					imgDownloader.download(imgUrl0, mHolder.imgView0);
				} else if (mHolder.imgView0 != null) {
					imgDownloader.download(null, mHolder.imgView0);
					mHolder.imgView0.setImageDrawable(null);
				}
			}

			// Listeners are rebound on every call because rows are recycled; each captures this
			// call's position. Bounds are checked again at click time because `list_data` may have
			// changed since.
			if (mHolder.imgView0 != null) {
				mHolder.imgView0.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (position * 2 <= list_data.size() - 1) {
							String cid = list_data.get(position * 2).get("cid").toString();
							String title = list_data.get((position * 2)).get("title").toString();
							Intent intent = new Intent(TripSecondPageActivity.this, TripThridPageActivity.class);
							intent.putExtra("cid", cid);
							intent.putExtra("title", title);
							// Request code 8 is matched in onActivityResult.
							startActivityForResult(intent, 8);
						}
					}
				});
			}

			if (mHolder.imgView1 != null) {
				mHolder.imgView1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (position * 2 + 1 <= list_data.size() - 1) {
							String cid = list_data.get(position * 2 + 1).get("cid").toString();
							String title = list_data.get((position * 2 + 1)).get("title").toString();

							Intent intent = new Intent(TripSecondPageActivity.this, TripThridPageActivity.class);
							intent.putExtra("cid", cid);
							intent.putExtra("title", title);
							startActivityForResult(intent, 8);
						}
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView imgView0 = null;
			public TextView tvText0 = null;
			public ImageView imgView1 = null;
			public TextView tvText1 = null;
			public FrameLayout fy1 = null;
		}
	}

	/**
	 * Runs on a worker thread; the message is sent even when the fetch fails, so the progress bar
	 * still gets hidden.
	 */
	class MyRunnable implements Runnable {
		public void run() {
			update();
			handler.sendEmptyMessage(1);
		}
	}

	class MyRunnableUpdateMore implements Runnable {
		public void run() {
			updateMore();
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * The flag must be set before getTripSecondCats, which reads it on this same thread.
	 */
	private void update() {
		isUpdateMore = false;
		this.getTripSecondCats();
	}

	private void updateMore() {
		isUpdateMore = true;
		this.getTripSecondCats();
	}

	/**
	 * Failures are swallowed: if the API call throws or returns nothing, `list` is left unchanged
	 * and the caller still posts its message.
	 */
	private void getTripSecondCats() {
		String response = null;

		// 没有已加载的数据时从头开始加载
		if (isUpdateMore == false || list_data == null || list_data.isEmpty()) {
			lastCid = null;
		} else {
			// Example: with 10 items shown, lastPosition is 9 and that item's cid becomes the
			// cursor.
			lastPosition = list_data.size() - 1;
			lastCid = list_data.get(lastPosition).get("cid").toString();
		}

		try {
			response = api.getArticleCats(2, this.pCid, "0", "10", lastCid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!MyGlobal.isStringNull(response)) {
			articleJson(response);

			// Only a first-page response is cached, so the offline view never includes pages added
			// by load-more.
			if (isUpdateMore == false) {
				setJson2Cache(response);
			}
		}
	}

	/**
	 * A load-more appends to `list`, which still holds the earlier pages, so the later copy into
	 * `list_data` contains every page. Each element must have string fields cid, cat_name and img;
	 * a missing field throws and stops the loop, keeping the items already added.
	 */
	private synchronized void articleJson(String sJsonData) {
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}
		if (isUpdateMore == false) {
			list.clear();
		}

		try {
			JSONArray jsonArray = new JSONArray(sJsonData);
			JSONObject item = null;
			for (int i = 0; i < jsonArray.length(); i++) {
				item = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("cid", item.getString("cid"));
				map.put("title", item.getString("cat_name"));
				map.put("img", item.getString("img"));

				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys are built from pCid, so with no pCid this returns null. If the stored time is older
	 * than 259200000 ms, three days, the list is blanked and the time is zeroed before reading.
	 * When no time key exists, the list is returned without an age check.
	 */
	private String getJonsFromCache() {
		String sReturn = null;
		if (!MyGlobal.isStringNull(this.pCid)) {
			SharedPreferences sharedPreferences = getSharedPreferences("json_cache_trip", MODE_PRIVATE);
			if (sharedPreferences != null) {
				String shareKey = null;
				String shareUpdtateKey = null;
				if (!MyGlobal.isStringNull(this.pCid)) {
					shareKey = "t_cat_list_" + this.pCid;
					shareUpdtateKey = "t_cat_update_time" + this.pCid;
				}
				if (sharedPreferences.contains(shareUpdtateKey) == true) {
					long cacheTime = sharedPreferences.getLong(shareUpdtateKey, 0);
					long nowTime = System.currentTimeMillis();
					if (nowTime - cacheTime > 259200000) { // 3天更新一次
						SharedPreferences.Editor editor = sharedPreferences.edit();
						if (editor != null) {
							if (sharedPreferences.contains(shareKey) == true) {
								editor.putString(shareKey, "");
							}
							editor.putLong(shareUpdtateKey, 0);
							editor.commit();
						} else {
							return null;
						}
					}
				}

				if (sharedPreferences.contains(shareKey) == true) {
					sReturn = sharedPreferences.getString(shareKey, "");
				}
			}
		}

		return sReturn;
	}

	/**
	 * Saves the raw response and the current time under the same pCid-based keys that
	 * getJonsFromCache reads.
	 */
	private void setJson2Cache(String sjson) {
		if (!MyGlobal.isStringNull(this.pCid)) {
			String shareKey = null;
			String shareUpdtateKey = null;
			if (!MyGlobal.isStringNull(this.pCid)) {
				shareKey = "t_cat_list_" + this.pCid;
				shareUpdtateKey = "t_cat_update_time" + this.pCid;
			}

			if (!MyGlobal.isStringNull(sjson)) {
				SharedPreferences sharedPreferences = getSharedPreferences("json_cache_trip", MODE_PRIVATE);

				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putString(shareKey, sjson);
					editor.putLong(shareUpdtateKey, System.currentTimeMillis());
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// When the opened page reports success, this page closes too, so both return to the screen
		// before them.
		if (resultCode == RESULT_OK && requestCode == 8) {
			this.finish();
		}
	}
}
