/*
 * Shows a scrollable list of group activities for one category, whose title and id arrive in the
 * launching intent. On start, when online, a worker thread (MyRunnable) fetches the first page
 * with api.getActivityByCat, parses it into list, saves the raw JSON in SharedPreferences under
 * keys built from the category id, and then messages handler. Offline, the cached JSON is read
 * instead, and it is cleared once it is more than 72 hours old. Pull-to-refresh runs MyRunnable
 * again, and load-more runs MyRunnable3, which appends the page after the last shown aid and
 * messages handler3. Worker threads write only list; the two handlers copy it into list_data, the
 * list the adapter reads, on the UI thread.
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

public class ActivityCatActivity extends BaseActivity {

	private BikeCeoApp app = null;
	private String uid = null;
	
	/**
	 * list is the parse target that worker threads fill through acvtivity_Json; list_data is what
	 * MyBaseAdapter shows, and it is refilled from list only inside handler and handler3.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	private Button btnReturn = null;
	private TextView tvTitle = null;
	private XListView listView = null;
	private ProgressBar loading = null;
	private MyBaseAdapter adapter = new MyBaseAdapter();
	/**
	 * update() sets this to false and updateMore() sets it to true just before parsing, so
	 * acvtivity_Json knows whether to replace list or append to it.
	 */
	private boolean upUpdate = false;	// 是否为加载更多（追加数据）
	/**
	 * Set to true only after a reply has fully parsed; update() uses it so that a malformed reply
	 * is never written to the cache.
	 */
	private boolean jsonParsed = false;
	private Handler mhandler;
	private boolean searchmore = false;
	private String searchKey;
	private boolean down_null = false;
	private boolean cached_null = false;
	private Activity_API api = new Activity_API();
	private OEUR_API api1 = new OEUR_API();
	private int lastPosition = 0;
	/**
	 * The aid of the last row shown; load-more sends it so the server returns the rows that come
	 * after it.
	 */
	private String lastaid = "";
	private String fuid = "";
	/**
	 * Gets one connectivity flag ("1" online, "0" offline) in onCreate and one more on every
	 * onResume, so it grows by one entry per resume.
	 */
	private ArrayList<String> netlist = new ArrayList<String>();
	private ImageDownloader imgDownloader = new ImageDownloader();
	
	/**
	 * Saved when scrolling stops and restored by handler3 after a load-more, so appending rows
	 * does not move the visible position.
	 */
	private int scrolledX;
	private int scrolledY;
	
	private String jsonCache = null;	// 缓存的json内容
	private String sTitle = null;	// 外面传入的分类标题
	/**
	 * Used both as the category argument to getActivityByCat and as the suffix of the two
	 * SharedPreferences cache keys.
	 */
	private String pCid = null;		// 外面传入的分类id

	private int hideItemFirst = -1;
	private int hideItemLast = -1;

	private AMapLocation currLoc = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_huodong_list);
		
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();

		// 从外面传入标题
		sTitle = getIntent().getStringExtra("title");
		// 父id
		pCid = getIntent().getStringExtra("parent_cid");
		
		// Created on the UI thread, so the refresh Runnable posted through it runs there and can
		// show a Toast.
		mhandler = new Handler();
		
		listView = (XListView) findViewById(R.id.activity_listView);
		loading = (ProgressBar) findViewById(R.id.activity_loading);
		tvTitle = (TextView) findViewById(R.id.tv_activity_list_title);
		btnReturn = (Button) findViewById(R.id.btn_activity_list_return);
		
		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);

		loading.setVisibility(View.VISIBLE);

		// 如果标题不为空设置标题
		if (tvTitle != null 
				&& !MyGlobal.isStringNull(sTitle)) {
			tvTitle.setText(sTitle);
		}

		Tool tool = new Tool();
		String n;
		if (tool.isConnection(this.getApplicationContext())) {
			n = "1";
		} else {
			n = "0";
		}

		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		netlist.add(n);
		// Created before getData so that getCount never sees null, even when neither handler has
		// filled the list yet.
		list_data = new ArrayList<Map<String, Object>>();
		
		// 获取数据
		getData();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Tool tl = new Tool();
				if (tl.isConnection(getApplicationContext())) {
					Intent intent = new Intent(ActivityCatActivity.this,
							ActivityDetailsActivity.class);
					// Positions are one ahead of list_data. Position 0 opens nothing, and position
					// 1 maps to list_data index 0.
					if ((position - 1) >= 0) {
						String activity_id = list_data.get(position - 1).get("aid").toString();
						intent.putExtra("aid", activity_id);
						// Request code 5 is matched in onActivityResult, where a RESULT_OK reply
						// from the details screen also closes this screen.
						startActivityForResult(intent, 5);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				} else {
					Toast.makeText(ActivityCatActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 滚动始终停在原地的功能
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// OnScrollListener.SCROLL_STATE_IDLE是当屏幕停止滚动时
				// OnScrollListener.SCROLL_STATE_TOUCH_SCROLL是当用户在以触屏方式滚动屏幕并且手指仍然还在屏幕上时
				// OnScrollListener.SCROLL_STATE_FLING是当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
				if (scrollState == SCROLL_STATE_IDLE) {
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
					hideItemLast = listView.getFirstVisiblePosition();
				} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					hideItemFirst = listView.getFirstVisiblePosition();
				} else if (scrollState == SCROLL_STATE_FLING) {
					hideItemFirst = listView.getFirstVisiblePosition();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		// 开启更新
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// Waits 2000 ms and then starts the worker thread. onLoad runs right after
				// start(), so the refresh header is dismissed before the fetch completes, and the
				// rows change later when handler receives its message.
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tl = new Tool();
						if (tl.isConnection(getApplicationContext())) {
							Thread t = new Thread(new MyRunnable());
							t.start();
						} else {
							Toast.makeText(ActivityCatActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
									.show();
						}

						onLoad();
					}
				}, 2000);
			}

			@Override
			public void onLoadMore() {
				// Posts through handler, which belongs to the UI thread like mhandler, so the
				// Toast and onLoad are safe to call here.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tl = new Tool();
						if (tl.isConnection(getApplicationContext())) {
							Thread t = new Thread(new MyRunnable3());
							t.start();
						} else {
							Toast.makeText(ActivityCatActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
									.show();
						}

						onLoad();
					}
				}, 2000);
			}
		});
	}

	/**
	 * Ends both the pull-down and the load-more animations and stamps the header with the current
	 * local time.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();

		// 设置刷新时间
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String strDate = sdf.format(new Date());
		listView.setRefreshTime(strDate);
	}

	/**
	 * Online, all work happens on a worker thread. Offline, the cache is parsed on the UI thread
	 * and handler is messaged directly, since there is no thread to wait for.
	 */
	private void getData() {
		Tool t = new Tool();

		if (t.isConnection(this.getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());
			thread.start();
			
		} else {
			// 无网络
			String sCache = getJonsFromCache();
			// A cached empty array "[]" counts as no data, so the spinner is hidden and the
			// offline Toast is shown instead of an empty list.
			if (!MyGlobal.isStringNull(sCache)
					&& !sCache.equals("[]")) {
				
				acvtivity_Json(sCache);
				// The message value is ignored; handler just copies list into list_data and
				// attaches the adapter.
				handler.sendEmptyMessage(1);
				
			} else {
				
				loading.setVisibility(View.GONE);
				Toast.makeText(this, "无网络连接，请检查网络设置！",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 更新
	public synchronized void update() {
		// Synchronized on the activity, so a refresh and a load-more that run on separate threads
		// cannot interleave their writes to list and upUpdate.
		upUpdate = false;
		String result = null;
		try {
			result = api.getActivityByCat(pCid, "0", "10", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (result != null) {
			acvtivity_Json(result);
			
			// Only a reply that fully parsed replaces the cached JSON for this category.
			if (jsonParsed)
				setJson2Cache(result);
		}
	}

	public synchronized void updateMore() {
		// Set before parsing so that the new page is appended to list instead of replacing it.
		upUpdate = true;
		if (searchmore == false) {
			String result = null;
			try {
				// With an empty list_data, get(-1) throws IndexOutOfBoundsException. The catch
				// absorbs it, result stays null, and list is left unchanged.
				lastPosition = list_data.size();
				lastaid = list_data.get(list_data.size() - 1).get("aid")
						.toString();

				// Sends lastaid (for example, "57" when the last shown row has that aid) so the
				// server can return the next page after it.
				result = api.getActivityByCat(pCid, "0", "10", lastaid);
				api.shutdownConnection();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (result != null) {
				acvtivity_Json(result);
			}
		} else {
			String result = null;
			try {
				lastPosition = list.size();
				lastaid = list.get(list.size() - 1).get("aid").toString();

				result = api.get_more_search(searchKey, "0", lastaid, "10");
				api.shutdownConnection();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (result != null) {
				acvtivity_Json(result);
			}
		}
	}

	/**
	 * Opens a confirmation dialog. The positive button starts MyLogin, and the negative button has
	 * a null listener, so it only dismisses.
	 */
	public void go_to_login() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("提示！");
		dialog.setMessage("您尚未登录!是否登陆？");
		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(ActivityCatActivity.this,
						MyLogin.class);
				startActivity(intent);
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
	}

	/**
	 * Parses a JSON array of activities into list. On a full refresh (upUpdate false) list is
	 * replaced once the whole reply has parsed; on load-more the new page is appended, so list
	 * always holds every page fetched so far. A missing required key throws JSONException and
	 * leaves list as it was.
	 */
	public void acvtivity_Json(String result) {
		jsonParsed = false;
		try {
			List<Map<String, Object>> parsed = new ArrayList<Map<String, Object>>();
			JSONArray jsonArr = new JSONArray(result);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObj = jsonArr.getJSONObject(i);

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("head", jsonObj.getString("avatar"));
				map.put("user_name", jsonObj.getString("user_name"));
				map.put("fuid", jsonObj.getString("uid"));
				map.put("title", jsonObj.getString("title"));
				map.put("kilometers", jsonObj.getString("kilometers"));
				map.put("departure_city", jsonObj.getString("departure_city"));
				// Stored as a Long because getView casts this value to Long before formatting it.
				map.put("departure_time", jsonObj.getLong("departure_time"));
				map.put("aid", jsonObj.getString("aid"));
				jsonObj.getString("status");
				map.put("status", jsonObj.getString("status"));

				// 缩略图
				 String smallImg = "";
				 // Only the "img" of the first element of the thumb array is used; when thumb is
				 // absent, empty or an empty array, "" is stored and getView loads no image.
				 if (jsonObj.has("thumb")) {
					String thumbs = jsonObj.getString("thumb");
					if (!MyGlobal.isStringNull(thumbs)) {
						JSONArray jarr = new JSONArray(thumbs);
						if (jarr.length() > 0) {
							smallImg = jarr.getJSONObject(0).getString("img");
						}
					}
				 }
				 map.put("img", smallImg);

				parsed.add(map);
			}
			if (!upUpdate) {
				if (list == null) {
					list = new ArrayList<Map<String, Object>>();
				}
				list.clear();
			}
			list.addAll(parsed);
			jsonParsed = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Declared as a field, so it is bound to the UI thread's looper. Worker threads message it,
	 * and it rebuilds list_data and reattaches the adapter.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// When list is null or empty the old rows stay on screen, but the spinner is still
			// hidden.
			if (list != null && list.size() > 0) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}

				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					setAdapter();
				}
			}

			loading.setVisibility(View.GONE);
		}
	};

	/**
	 * Does the same copy as handler but keeps the adapter already attached, and restores the saved
	 * scroll offsets so the appended page does not jump the list.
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
	 * Setting the adapter again resets the list to its top, which handler wants after a full
	 * refresh.
	 */
	public void setAdapter() {
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads list_data directly, so list_data must change only on the UI thread and be followed by
	 * notifyDataSetChanged.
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
			// Only the image view is cached in the holder. The four text views are looked up again
			// on every call.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.adapter_activity_cat, null);

				mHolder = new ViewHolder();

				mHolder.imgView = (ImageView) convertView
						.findViewById(R.id.adapter_activity_img);
				mHolder.imgView.setAdjustViewBounds(true);
				mHolder.imgView.setScaleType(ImageView.ScaleType.CENTER);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			TextView title = (TextView) convertView
					.findViewById(R.id.adapter_activity_titleContent);
			TextView kilometers = (TextView) convertView
					.findViewById(R.id.adapter_activity_KM);
			TextView departure_city = (TextView) convertView
					.findViewById(R.id.adapter_activity_departure_city);
			TextView departure_time = (TextView) convertView
					.findViewById(R.id.adapter_activity_departure_time);

			// Guards against a position past the end of list_data; such a row is returned with
			// whatever content the recycled view already held.
			if (position <= list_data.size() - 1) {
				// 加载缩略图
				String sImgUrl = list_data.get(position).get("img")
						.toString();
				if (mHolder.imgView != null
						&& !MyGlobal.isStringNull(sImgUrl)) {
					imgDownloader.download(sImgUrl, mHolder.imgView);
				}
				title.setText(list_data.get(position).get("title").toString());
				kilometers.setText("路程   "
						+ list_data.get(position).get("kilometers") + "km");
				departure_city.setText("出发地   "
						+ list_data.get(position).get("departure_city"));
				departure_time
						.setText("活动时间  "
								+ new Tool().get_publish_Time1((Long) list_data.get(
										position).get("departure_time")));
				// Status "1" colours all four texts red, "2" colours them silver grey
				// (192,192,192), and any other value leaves them black.
				int color = Color.rgb(0, 0, 0);
				String status = list_data.get(position).get("status").toString();
				if (status != null) {
					if (status.equals("1")) {
						color = Color.rgb(255, 0, 0);
					} else if (status.equals("2")) {
						color = Color.rgb(192, 192, 192);
					}
				}
				title.setTextColor(color);
				kilometers.setTextColor(color);
				departure_city.setTextColor(color);
				departure_time.setTextColor(color);
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgView = null;
		}
	}

	/**
	 * Runs update() off the UI thread; the message to handler returns control to the UI thread
	 * once list holds the new page.
	 */
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			if (!app.isVersionSetted) {
				app.setVersion(false);
			}
			update();
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Runs updateMore() off the UI thread, then lets handler3 append the rows on the UI thread.
	 */
	class MyRunnable3 implements Runnable {
		@Override
		public void run() {
			updateMore();
			handler3.sendEmptyMessage(1);
		}
	}

	/*
	 * 返回按钮的响应
	 */
	class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Only the return button is registered with this listener, and it closes the screen.
			if (v == btnReturn) {
				finish();
			}
		}
	}

	/**
	 * Appends a fresh connectivity flag on each return to this screen.
	 */
	@Override
	protected void onResume() {
		String n;
		Tool tool = new Tool();
		if (tool.isConnection(this.getApplicationContext())) {
			n = "1";
		} else {
			n = "0";
		}

		netlist.add(n);
		super.onResume();
	}

	static class ViewHolder {
		ImageView head;
		TextView user_name;
		TextView title;
		TextView create_time;
		TextView kilometers;
		TextView departure_city;
		TextView departure_time;
		TextView applyCount;
	}
	
	// 根据分类id获取缓存的json
	private String getJonsFromCache() {
		// Without a category id there are no cache keys, so it returns null and getData shows the
		// offline message.
		if (MyGlobal.isStringNull(pCid))
			return null;
		
		// Each category has its own JSON entry and its own timestamp entry in the
		// "json_cache_activity" preferences file.
		String shareKey = "a_cat_list_" + pCid;
		String shareUpdtateKey = "a_cat_update_time_" + pCid;
		
		String sResult = null;
		if (MyGlobal.isStringNull(shareKey)
				|| MyGlobal.isStringNull(shareUpdtateKey))
	        return sResult;  
        
        SharedPreferences sharedPreferences = 
        		getSharedPreferences("json_cache_activity", MODE_PRIVATE);  
        if (sharedPreferences != null) {  
        	if (sharedPreferences.contains(
						shareUpdtateKey)) {
        		long cacheTime = sharedPreferences.getLong(
        			shareUpdtateKey, 0L);
        		
				long nowTime = System.currentTimeMillis();
				// 缓存超过72小时则清空
				if ((nowTime - (long) cacheTime) > 
					259200000L) {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					if (editor == null)
						return null;
					
					if (sharedPreferences.contains(shareKey)) {
	        			editor.putString(shareKey, "");
	        		}
					
					editor.putLong(shareUpdtateKey, 0L);
					editor.commit();
				}
    		}
        	
        	// Read after any clearing, so an expired entry returns the blank value that was just
        	// written, not the stale JSON.
        	if (sharedPreferences.contains(
					shareKey)) {
        		sResult = sharedPreferences.getString(
					shareKey, "");
        	}
        }
        
        return sResult;
	}
	
	// 缓存活动的json
	private void setJson2Cache(String sjson) {
		// A missing category id or empty JSON leaves the cache untouched.
		if (MyGlobal.isStringNull(pCid)
				|| MyGlobal.isStringNull(sjson))
			return;
		
		String shareKey = "a_cat_list_" + pCid;
		String shareUpdtateKey = "a_cat_update_time_" + pCid;
		
		if (MyGlobal.isStringNull(shareKey)
				|| MyGlobal.isStringNull(shareUpdtateKey))
	        return;  
        
        SharedPreferences sharedPreferences = 
        		getSharedPreferences("json_cache_activity", MODE_PRIVATE);  
        // The JSON and its timestamp are committed together, so the 72-hour check in
        // getJonsFromCache always measures from this write.
        SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器  
        if (editor != null) {
        	editor.putString(shareKey, sjson);
        	editor.putLong(shareUpdtateKey, System.currentTimeMillis());
        	editor.commit();
        }
	}
	
	// 操作回调
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a RESULT_OK reply to request code 5, which the item-click handler uses to open
		// details, closes this screen.
		if (resultCode == RESULT_OK) {
			if (requestCode == 5) {
				// 关闭当前界面
				finish();
			}
		}
	}

}
