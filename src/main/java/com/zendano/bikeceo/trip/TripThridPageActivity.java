/*
 * Shows trip articles in a two-column list, either for one category (the "cid" extra) or for one
 * selection type (the "type" extra). onCreate reads the extras and builds the views, then getData
 * either starts a MyRunnable thread when online or parses cached JSON when offline. Worker threads
 * run update or updateMore under loadLock, fetch JSON through Article_API, parse it into list with
 * articleJson, and send message 1 to handler. On the main thread, handler copies list into
 * list_data, which MyBaseAdapter reads at two items per row. Tapping a picture opens
 * TripDetailsActivity for a result, and an OK result closes this screen as well.
 */
package com.zendano.bikeceo.trip;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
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

public class TripThridPageActivity extends BaseActivity {
	/**
	 * Runs on the thread that built the activity. It holds the activity monitor, the same lock
	 * articleJson and the cursor lookups use, so list_data is never refilled while a worker is
	 * halfway through writing list. An empty or null list leaves the shown rows as they were. The
	 * spinner is hidden in every case.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pbarLoading != null) {
				pbarLoading.setVisibility(View.GONE);
			}
			synchronized (TripThridPageActivity.this) {
			if (list != null && list.size() > 0) {

				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					// A first load or a refresh sets the adapter again, which resets the list. A
					// load-more keeps the saved scroll offsets and only notifies the adapter.
					if (!isUpdateMore) {
						xlstView.setAdapter(adapter);
					} else {
						xlstView.scrollTo(scrolledX, scrolledY);
						adapter.notifyDataSetChanged();
					}

				}
			}
			}
		}
	};
	/**
	 * Created in init after the views, so the first handler message always finds it set.
	 */
	private MyBaseAdapter adapter = null;
	private XListView xlstView = null;
	/**
	 * Rows parsed by worker threads. It is read only through the copy in list_data.
	 */
	private List<Map<String, Object>> list = null;
	/**
	 * The main-thread copy that the adapter and the click listeners index into.
	 */
	private List<Map<String, Object>> list_data = null;
	/**
	 * Only one update or updateMore runs at a time, so the cursor, the isUpdateMore flag and the
	 * parse of one fetch are not interleaved with another fetch.
	 */
	private final Object loadLock = new Object();
	private Handler mhandler = null;
	/**
	 * Recorded when scrolling goes idle and restored after a load-more.
	 */
	private int scrolledX = 0;
	private int scrolledY = 0;
	private int screenWidth = 0;
	private int gridItemWidth = 0;
	private int gridItemHeigh = 0;
	private ProgressBar pbarLoading = null;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private Article_API api = new Article_API();
	private boolean isUpdateMore = false;
	/**
	 * Set by articleJson and read right after it to decide whether the response is cached.
	 */
	private boolean parsedOk = false;
	private int lastPosition = 0;
	/**
	 * Paging cursor: null asks for the first page, otherwise it holds the aid of the last shown
	 * item.
	 */
	private String last_Id = null;
	private String sCid = null;
	private String sTitle = null;
	/**
	 * -1 means the intent carried no type.
	 */
	private int type = -1;
	private Button btnReturn = null;
	private TextView tvTitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trip_sub);
		init();
	}

	private void init() {
		sCid = this.getIntent().getStringExtra("cid");
		sTitle = this.getIntent().getStringExtra("title");
		// When a cid is present it takes precedence over type in every fetch and cache lookup.
		type = this.getIntent().getIntExtra("type", -1);
		imgDownloader.setMode(com.zendano.toolpackage.ImageDownloader.Mode.CORRECT);
		initView();
		initList();
		adapter = new MyBaseAdapter();
		getData();
	}

	/**
	 * A cached value of "[]" counts as empty. Cached JSON is parsed here on the main thread and
	 * then shown through the same handler message that the workers send.
	 */
	private void getData() {

		if (new Tool().isConnection(getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		} else {
			String jsonCache = getJonsFromCache();
			if (!MyGlobal.isStringNull(jsonCache)
					&& !jsonCache.equals("[]")) {
				articleJson(jsonCache);
				handler.sendEmptyMessage(1);
			} else {
				pbarLoading.setVisibility(View.GONE);
				Toast.makeText(this,
						"无网络连接，请检查网络设置！",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	private void initView() {
		btnReturn = (Button) findViewById(R.id.btn_trip_sub_return);
		tvTitle = (TextView) findViewById(R.id.tv_trip_sub_title);
		pbarLoading = (ProgressBar) findViewById(R.id.pbar_trip_sub_loading);
		xlstView = (XListView) findViewById(R.id.xlst_view_trip_sub);

		reMeasureView();

		if (tvTitle != null && !MyGlobal.isStringNull(sTitle)) {
			tvTitle.setText(sTitle);
		}

		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TripThridPageActivity.this.finish();
			}
		});
	}

	/**
	 * Refresh and load-more both wait 2000 ms on the main thread before they start a worker.
	 * onLoad then stops the indicators at once, without waiting for that worker to finish.
	 */
	private void initList() {
		mhandler = new Handler();
		xlstView.setPullLoadEnable(true);
		xlstView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {


						if (new Tool().isConnection(getApplicationContext())) {
							Thread thread = new Thread(
									new MyRunnable());
							thread.start();
						} else {
							Toast.makeText(TripThridPageActivity.this,
									"无网络连接，请检查网络设置！",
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

						if (new Tool().isConnection(getApplicationContext())) {
							Thread thread = new Thread(
									new MyRunnableUpdateMore());
							thread.start();

						} else {
							Toast.makeText(TripThridPageActivity.this,
									"无网络连接，请检查网络设置！",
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

				// Offsets are taken only when scrolling stops, so the handler restores the last
				// settled position.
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
	}

	/**
	 * Both indicators are stopped because either gesture may have started one.
	 */
	private void onLoad() {
		xlstView.stopRefresh();
		xlstView.stopLoadMore();
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = format.format(new Date());
		xlstView.setRefreshTime(date);
	}

	private void goTripDetails(String aid, String fuid) {
		if (new Tool().isConnection(getApplicationContext())) {
			Intent intent = new Intent(this, TripDetailsActivity.class);
			intent.putExtra("aid", aid);
			intent.putExtra("fuid", fuid);
			// Request code 6 is the one onActivityResult checks. When offline, nothing is opened.
			startActivityForResult(intent, 6);
		}
	}

	private void reMeasureView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float des = dm.density;
		screenWidth = dm.widthPixels;
		// Example: widthPixels 1080 at density 3 gives (int)(1080 − 18) / 2 = 531, and the height
		// is 531 * 2 / 3 = 354. This keeps each cell 3:2 with a 6dp gap.
		gridItemWidth = (int) (screenWidth - (6 * des)) / 2;
		gridItemHeigh = gridItemWidth * 2 / 3;
	}

	private void update() {
		// Resetting the flag makes the fetch ask for the first page and makes articleJson replace
		// the list instead of appending.
		isUpdateMore = false;
		if (!MyGlobal.isStringNull(sCid)) {
			getTripThridCats();
		} else {
			getTripThridOther();
		}
	}

	private void updateMore() {
		// With nothing shown yet there is no last item to page from, so a load-more falls back to
		// a first-page load.
		isUpdateMore = list_data != null;
		if (!MyGlobal.isStringNull(sCid)) {
			getTripThridCats();
		} else {
			getTripThridOther();
		}
	}

	private void getTripThridCats() {
		if (!isUpdateMore) {
			last_Id = null;
		} else {
			synchronized (this) {
				// The cursor is the last displayed item, not the last parsed one. Example: 10
				// shown rows give lastPosition 9 and that row's aid.
				lastPosition = list_data.size() - 1;
				last_Id = list_data.get(lastPosition).get("aid").toString();
			}
		}
		String response = null;
		try {
			response = api.getArticleByCats(2, sCid, "0", "10", last_Id);
		} catch (Exception e1) {
			// A failed call leaves response null, so neither list nor the cache changes. The
			// worker still sends its message, which hides the spinner.
			e1.printStackTrace();
		}
		if (!MyGlobal.isStringNull(response)) {
			articleJson(response);
			// Only a first page that parsed in full replaces the cache, so a load-more page
			// never does.
			if (parsedOk && !isUpdateMore)
				setJson2Cache(response);
		}

	}

	private void getTripThridOther() {
		// With no type, no request is made, and the handler then shows whatever list already
		// holds.
		if(type != -1){
			
		
		if (!isUpdateMore) {
			last_Id = null;
		} else {
			synchronized (this) {
				lastPosition = list_data.size() - 1;
				last_Id = list_data.get(lastPosition).get("aid").toString();
			}
		}
		String response = null;
		try {
			response = api.getArticleByOthers(type, "0", "10", last_Id);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (!MyGlobal.isStringNull(response)) {
			articleJson(response);
			if (parsedOk && !isUpdateMore)
				setJson2Cache(response);
		}
		}

	}

	/**
	 * The rows are gathered in a local list and merged only after every item has parsed. Any
	 * missing required key throws JSONException, which drops the whole page. Synchronized on the
	 * activity, like the handler's copy step.
	 */
	private synchronized void articleJson(String sJsonData) {
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}
		// A refresh replaces the list and a load-more appends to it. A JSONException ends parsing
		// and leaves the list as it was.
		parsedOk = false;
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;

		try {
			Log.w("", "get hot lastid    " + last_Id);
			JSONArray jsonArray = new JSONArray(sJsonData);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				map = new HashMap<String, Object>();

				map.put("aid", item.getString("aid"));
				// The server's "uid" is stored as "fuid", the key the click listeners pass to the
				// detail screen.
				map.put("fuid", item.getString("uid"));
				map.put("cid", item.getString("cid"));
				map.put("avatar", item.getString("avatar"));
				map.put("post_count", item.getString("post_count"));
				map.put("follow_count", item.getString("follow_count"));
				map.put("title", item.getString("title"));
				map.put("create_time", item.getString("create_time"));
				map.put("is_section", item.getString("is_section"));
				map.put("section_count", item.getString("section_count"));
				Log.w("", "get hot " + item.getString("title") + "aid "
						+ item.getString("aid"));

				String imgUrl = "";

				String s_thumbs = "";

				// "thumb" is optional and holds JSON array text, so it is parsed a second time.
				// Only the first element's "img" is used. Without it the item gets an empty "img",
				// and the adapter clears that picture.
				if (item.has("thumb")) {
					s_thumbs = item.getString("thumb");
				}

				if (!MyGlobal.isStringNull(s_thumbs)) {
					JSONArray jarr = new JSONArray(s_thumbs);
					if (jarr.length() > 0) {
						imgUrl = jarr.getJSONObject(0).getString("img");
					}

				}

				map.put("img", imgUrl);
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
	
	private String getJonsFromCache() {
		String sCache = null;
		String shareKey = null;
		String shareUpdtateKey = null;
		// Without a cid or a type no key can be formed, and the method returns null.
		if(type != -1 || !MyGlobal.isStringNull(sCid)){
		SharedPreferences sharedPreferences = getSharedPreferences(
				"json_cache_trip", MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (!MyGlobal.isStringNull(sCid)) {
				// These key strings must match those in setJson2Cache exactly, including the
				// update-time key for a cid, which has no underscore before the id.
				shareKey = "t_cat_list_" + sCid;
				shareUpdtateKey = "t_cat_update_time" + sCid;
			} else if (type != -1) {
				shareKey = "t_select_list_" + type;
				shareUpdtateKey = "t_select_update_time_" + type;
			} 
			if (!MyGlobal.isStringNull(shareKey)
					&& !MyGlobal.isStringNull(shareUpdtateKey)) {
					if (sharedPreferences.contains(shareKey)) {
						long cacheTime = sharedPreferences.getLong(
								shareUpdtateKey, 0);
						long nowTime = System.currentTimeMillis();
						// cached list expires after three days
						if (nowTime - cacheTime > 259200000) {
							// An expired entry is overwritten with an empty string and a zero time
							// instead of being removed. The read below then returns that empty
							// string.
							SharedPreferences.Editor editor = sharedPreferences.edit();
							if (editor != null) {
								if (sharedPreferences.contains(shareKey)) {
									editor.putString(shareKey, "");
								}
								editor.putLong(shareUpdtateKey, 0);
								editor.commit();
							}
						}
					}

					// Returns null when nothing was ever stored under the key.
					if (sharedPreferences.contains(shareKey)) {
						sCache = sharedPreferences.getString(shareKey, "");
					}
				}
			}
		}		
		return sCache;
	}

	private void setJson2Cache(String sjson) {
		// Uses the same cid-before-type choice as getJonsFromCache, so a write and a later read
		// land on the same key.
		if (!MyGlobal.isStringNull(sjson)&& (type != -1 || !MyGlobal.isStringNull(sCid))) {
			String shareKey = null;
			String shareUpdtateKey = null;
			SharedPreferences sharedPreferences = getSharedPreferences(
					"json_cache_trip", MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				if (!MyGlobal.isStringNull(sCid)) {
					shareKey = "t_cat_list_" + sCid;
					shareUpdtateKey = "t_cat_update_time" + sCid;
				} else if (type != -1) {
					shareKey = "t_select_list_" + type;
					shareUpdtateKey = "t_select_update_time_" + type;
				} 
				if (!MyGlobal.isStringNull(shareKey)
						&& !MyGlobal.isStringNull(shareUpdtateKey)) {
						editor.putString(shareKey, sjson);
						// This timestamp is what the three-day expiry in getJonsFromCache compares
						// against.
						editor.putLong(shareUpdtateKey,
								System.currentTimeMillis());
					}
				// commit writes synchronously on the worker thread that called this.
				editor.commit();
				}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// This screen closes in both branches. Only when it was opened for a category does it pass
		// RESULT_OK back to its own caller.
		if (resultCode == RESULT_OK && requestCode == 6) {
			if(MyGlobal.isStringNull(sCid)){
				TripThridPageActivity.this.finish();
			}else{
				this.setResult(RESULT_OK);
				TripThridPageActivity.this.finish();
			}
		}
	}

	/*-----------------------------CLASS ADAPTER----------------------------*/

	private class MyBaseAdapter extends BaseAdapter {
		/**
		 * Holds the holder of the row most recently bound, and is reassigned at the start of each
		 * getView.
		 */
		private ViewHolder mHolder = null;

		private class ViewHolder {
			public ImageView imgView0 = null;
			public TextView tvText0 = null;
			public ImageView imgView1 = null;
			public TextView tvText1 = null;
			public FrameLayout fy1 = null;
		}

		// each row shows two items
		@Override
		public int getCount() {
			// Rows are items divided by two, rounded up. Example: 5 items give ceil(2.5) = 3 rows.
			return (int) Math.ceil((list_data.size() / 2.0));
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.adapter_trip, null);
				// The cell sizes from reMeasureView are applied once when a row is inflated.
				// Recycled rows keep them.
				mHolder = new ViewHolder();

				mHolder.fy1 = (FrameLayout) convertView
						.findViewById(R.id.fy_adapter_trip_column1);

				mHolder.imgView0 = (ImageView) convertView
						.findViewById(R.id.img_trip_column0_pic);
				mHolder.tvText0 = (TextView) convertView
						.findViewById(R.id.tv_trip_column0_title);
				mHolder.imgView1 = (ImageView) convertView
						.findViewById(R.id.img_trip_column1_pic);
				mHolder.tvText1 = (TextView) convertView
						.findViewById(R.id.tv_trip_column1_title);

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
			// Row p shows items 2p and 2p+1. Example: with 5 items, row 2 has a left index of 4
			// and a right index of 5. Since 5 > 4, the right cell is hidden.
			int itemtMaxIndex = list_data.size() - 1;
			int column0Index = position * 2;
			int clumn1Index = position * 2 + 1;

			if (clumn1Index <= itemtMaxIndex) {
				mHolder.fy1.setVisibility(View.VISIBLE);
				String imgUrl1 = list_data.get(clumn1Index).get("img")
						.toString();
				String sTitle1 = list_data.get(clumn1Index).get("title")
						.toString();
				if (mHolder.tvText1 != null && !MyGlobal.isStringNull(sTitle1)) {
					mHolder.tvText1.setText(sTitle1);
				} else if (mHolder.tvText1 != null) {
					mHolder.tvText1.setText("");
				}

				if (mHolder.imgView1 != null
						&& !MyGlobal.isStringNull(imgUrl1)) {
					imgDownloader.download(imgUrl1, mHolder.imgView1);
				} else if (mHolder.imgView1 != null) {
					imgDownloader.download(null, mHolder.imgView1);
					// Clearing the drawable stops a recycled row from still showing its previous
					// picture while this item has no image URL.
					mHolder.imgView1.setImageDrawable(null);
				}

			} else {
				// INVISIBLE instead of GONE keeps the space of the empty right cell, so the lone
				// left cell keeps its width.
				mHolder.fy1.setVisibility(View.INVISIBLE);
			}

			if (column0Index <= itemtMaxIndex) {
				String imgUrl0 = list_data.get(position * 2).get("img")
						.toString();
				String sTitle0 = list_data.get(position * 2).get("title")
						.toString();

				if (mHolder.tvText0 != null && !MyGlobal.isStringNull(sTitle0)) {
					mHolder.tvText0.setText(sTitle0);
				} else if (mHolder.tvText0 != null) {
					mHolder.tvText0.setText("");
				}

				if (mHolder.imgView0 != null
						&& !MyGlobal.isStringNull(imgUrl0)) {
					imgDownloader.download(imgUrl0, mHolder.imgView0);
				} else if (mHolder.imgView0 != null) {
					imgDownloader.download(null, mHolder.imgView0);
					mHolder.imgView0.setImageDrawable(null);
				}
			}

			// Listeners are attached again on every bind, so a recycled view always opens the item
			// of its current row.
			if (mHolder.imgView0 != null) {
				mHolder.imgView0.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The index is checked again at click time because a refresh may have
						// shortened list_data since this row was bound.
						if ((position * 2) <= list_data.size() - 1) {
							if (new Tool().isConnection(getApplicationContext())) {

								String fuid = list_data.get(position * 2)
										.get("fuid").toString();
								String aid = list_data.get(position * 2)
										.get("aid").toString();
								goTripDetails(aid, fuid);
							} else {

								Toast.makeText(
										TripThridPageActivity.this,
										"无网络连接，请检查网络设置！",
										Toast.LENGTH_SHORT).show();
							}
						}

					}
				});
			}

			if (mHolder.imgView1 != null) {
				mHolder.imgView1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (position * 2 + 1 <= list_data.size() - 1) {
							if (new Tool().isConnection(getApplicationContext())) {
								String fuid = list_data.get(position * 2 + 1)
										.get("fuid").toString();
								String aid = list_data.get(position * 2 + 1)
										.get("aid").toString();
								goTripDetails(aid, fuid);
							} else {

								Toast.makeText(
										TripThridPageActivity.this,
										"无网络连接，请检查网络设置！",
										Toast.LENGTH_SHORT).show();

							}
						}
					}
				});
			}
			return convertView;
		}

	}

	/**
	 * Fetches the first page. The message is sent even when the fetch fails or returns nothing, so
	 * the spinner is always hidden.
	 */
	class MyRunnable implements Runnable {

		@Override
		public void run() {
			synchronized (loadLock) { update(); }
			handler.sendEmptyMessage(1);
		}

	}

	/**
	 * Fetches the page after the last shown item. It shares loadLock with MyRunnable, so a refresh
	 * and a load-more run one after the other.
	 */
	class MyRunnableUpdateMore implements Runnable {

		@Override
		public void run() {
			synchronized (loadLock) { updateMore(); }
			handler.sendEmptyMessage(1);
		}

	}

}
