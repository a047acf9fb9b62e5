/*
 * Shows the user's collected items, either trip articles or activities as chosen by the
 * "is_activity_collect" intent flag, in a pull-to-refresh list. The first load and each refresh
 * run update() on a background thread, which fetches the first 10 rows and parses them in
 * attention_Json. The parsed rows are posted to the main thread, and then handler attaches the
 * adapter and switches the empty prompt. Load-more runs update2(), which pages from the last row's
 * aid and appends the new rows. Tapping a row opens a detail screen for a result, and a RESULT_OK
 * reply can close this screen or its parent.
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
import android.widget.FrameLayout;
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
import com.zendano.bikeceo.trip.TripDetailsActivity;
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

public class MyCollectActivity extends BaseActivity {
	/**
	 * Used only to supply a fallback uid when the intent carries none.
	 */
	private BikeCeoApp app = null;
	private ProgressBar loading;
	private XListView listView;
	private MyBaseAdapter adapter = new MyBaseAdapter();
	/**
	 * Stays null until the first parse result is posted. It is assigned and extended only on the
	 * main thread, through mhandler.
	 */
	private List<Map<String, Object>> list = null;
	private TextView prompt;
	private Handler mhandler;
	/**
	 * aid of the last loaded row, sent as the paging cursor by update2.
	 */
	private String lastaid = "";
	private String uid = null;
	private int screenWidth;
	private int pictureHeight;
	private My_API api = new My_API();
	/**
	 * True while the latest fetch is a load-more. The one-argument attention_Json reads it to
	 * decide between replacing and appending.
	 */
	private boolean upUpdate = false;
	private boolean down_null = false;
	private boolean cached_null = false;

	/**
	 * History of connectivity readings, "1" for connected and "0" for not. onCreate adds one entry
	 * and every onResume adds another, so onResume always has a previous reading to compare
	 * against.
	 */
	private ArrayList<String> netlist = new ArrayList<String>();
	/**
	 * Row count before the latest load-more, recorded by update2.
	 */
	private int lastPosition = 0;

	/**
	 * Scroll offsets captured when scrolling goes idle and restored by handler2 after a load-more.
	 */
	private int scrolledX;
	private int scrolledY;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private boolean is_activity_collect = false;  // 用来判断是否是活动收藏

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myattention);

		app = (BikeCeoApp) this.getApplication();
		uid = getIntent().getStringExtra("uid");
		// An intent uid that MyGlobal.isStringNull rejects falls back to the application's uid.
		if (MyGlobal.isStringNull(uid))
			uid = app.getUid();
		is_activity_collect = getIntent().getBooleanExtra("is_activity_collect", false);
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		// The height is two thirds of the width, so a 1080 px wide screen gives 720.
		pictureHeight = (int) (screenWidth / 1.5);
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);

		// Created on the main thread, so anything posted to it, including the list update from
		// attention_Json, runs on the UI thread.
		mhandler = new Handler();
		listView = (XListView) this.findViewById(R.id.myattention_listView);
		loading = (ProgressBar) this.findViewById(R.id.myattention_loading);
		prompt = (TextView) this.findViewById(R.id.myattention_prompt);

		// Stays visible until handler or handler2 hides it. If the device is offline here, no
		// fetch starts and it stays shown.
		loading.setVisibility(View.VISIBLE);
		String netstate;
		Tool tool = new Tool();
		if (tool.isConnection(getApplicationContext()))
			netstate = "1";
		else
			netstate = "0";
		netlist.add(netstate);

		if (tool.isConnection(getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		} else {
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}

		listView.setPullLoadEnable(true);
		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Waits 2000 ms before starting the fetch. onLoad then stops the header and footer
				// indicators straight away, without waiting for the data to arrive.
				mhandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Tool tool = new Tool();
						if (tool.isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable());
							thread.start();
						} else {
							Toast.makeText(MyCollectActivity.this, "无网络连接，请检查网络设置！",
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
							// update2 reads the last row of list, so with a null or empty list the
							// exception is caught inside it and nothing is fetched. handler2 still
							// runs.
							Thread thread = new Thread(new MyRunnable2());
							thread.start();
						} else {
							Toast.makeText(MyCollectActivity.this, "无网络连接，请检查网络设置！",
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
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrolledX = listView.getScrollX();
					scrolledY = listView.getScrollY();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						Tool tool = new Tool();
						if (tool.isConnection(getApplicationContext())) {
							// 第一项是下拉刷新的头部
							if (position - 1 >= 0) {

								if (!is_activity_collect) {
									// Position 0 is the refresh header, so tapping position 3
									// opens row 2 of list.
									String aid = list.get(position - 1).get("aid").toString();
									Intent intent = new Intent(MyCollectActivity.this, TripDetailsActivity.class);
									intent.putExtra("aid", aid);
									// Request code 6 marks a trip detail and 5 an activity detail,
									// and onActivityResult tells them apart by this code.
									startActivityForResult(intent,6);
									overridePendingTransition(R.anim.fade, R.anim.hold);
								} else if (is_activity_collect) {
									Intent intent = new Intent(MyCollectActivity.this, ActivityDetailsActivity.class);
									String aid = list.get(position - 1).get("aid").toString();
									intent.putExtra("aid", aid);
									startActivityForResult(intent, 5);
									overridePendingTransition(R.anim.fade, R.anim.hold);
								}
							}
						} else {
							Toast.makeText(MyCollectActivity.this, "无网络连接，请检查网络设置！",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

	}
	// Adapter
	class MyBaseAdapter extends BaseAdapter {
		/**
		 * Holds the holder of the row being bound, and is replaced on every getView call.
		 */
		private ViewHolder mHolder = null;

		@Override
		public int getCount() {
			// Safe from null only because handler sets the adapter after list has been assigned.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Only the two avatar ImageViews are cached in the tag, while every other view is
			// looked up again on each bind.
			if (convertView == null) {
				convertView = (FrameLayout) getLayoutInflater().inflate(
						R.layout.adapter_myattention, null);
				mHolder = new ViewHolder();
				mHolder.imgHeaderActivity = (ImageView) convertView.findViewById(R.id.adapter_myattention_activity_head);
				mHolder.imgHeaderArticle = (ImageView) convertView.findViewById(R.id.adapter_myattention_article_avatarImg);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// 游记的时间、标题、用户名View对象定义
			TextView time = (TextView) convertView
					.findViewById(R.id.adapter_myattention_article_createTime);
			TextView title = (TextView) convertView
					.findViewById(R.id.adapter_myattention_article_titleContent);
			TextView username = (TextView) convertView
					.findViewById(R.id.adapter_myattention_article_username);

			// 活动View对象的定义

			TextView activityuser_name = (TextView) convertView.findViewById(R.id.adapter_myattention_activity_username);
			TextView activitytitle = (TextView) convertView.findViewById(R.id.adapter_myattention_activity_titleContent);
			TextView activitykilometers = (TextView) convertView.findViewById(R.id.adapter_myattention_activity_KM);
			TextView activitydeparture_city = (TextView) convertView.findViewById(R.id.adapter_myattention_activity_departure_city);
			TextView activitydeparture_time = (TextView) convertView.findViewById(R.id.adapter_myattention_activity_departure_time);
			TextView activitytime = (TextView) convertView.findViewById(R.id.adapter_myattention_activity_time);

			// 游记View对象定义
			TextView tvPostCount = (TextView) convertView
					.findViewById(R.id.adapter_myattention_article_follow);
			TextView tvFollowCount = (TextView) convertView
					.findViewById(R.id.adapter_myattention_article_post);

			LinearLayout articleLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout_article);
			LinearLayout activityLayout = (LinearLayout)convertView.findViewById(R.id.linearLayout_activity);
			// Each row layout contains both the article and the activity sections. The flag shows
			// one and hides the other.
			if(!is_activity_collect){
				articleLayout.setVisibility(View.VISIBLE);
				activityLayout.setVisibility(View.GONE);
				// The cast works because attention_Json stores create_time with getLong.
				time.setText(""+new Tool().get_publish_Time1(((Long) list.get(position).get("time"))));
				title.setText(list.get(position).get("title").toString());
				username.setText(list.get(position).get("user_name").toString());
				final String post_count = list.get(position).get("post_count").toString();
				final String follow_count = list.get(position).get("follow_count").toString();
				tvFollowCount.setText(follow_count + "人关注");
				tvPostCount.setText(post_count + "条留言");

				//  设置头像
				String avatarUrl = list.get(position).get("avatar").toString();
				// When the URL is empty, no download starts and a recycled row keeps whatever
				// image it showed before.
				if (mHolder.imgHeaderArticle != null && !MyGlobal.isStringNull(avatarUrl)) {
					imgDownloader.download(avatarUrl, mHolder.imgHeaderArticle);
				}

			}else if(is_activity_collect){
				articleLayout.setVisibility(View.GONE);
				activityLayout.setVisibility(View.VISIBLE);

				// 显示用户的头像
				final String url = list.get(position).get("head").toString();
				if (mHolder.imgHeaderActivity != null && !MyGlobal.isStringNull(url)) {
					imgDownloader.download(url, mHolder.imgHeaderActivity);
				}

				// Concatenating with "" turns a missing title into the text "null" instead of
				// throwing. A 9-character title shows its first 6 characters followed by "..".
				String title_small = list.get(position).get("title")+"";  // 题目不要太长

				if (title_small.length() <= 6) {
					activitytitle.setText(title_small);
				} else {
					title_small = title_small.substring(0, 6);
					activitytitle.setText(title_small+"..");
				}
				activityuser_name.setText(list.get(position).get("user_name").toString());
				activitykilometers.setText("路程" + list.get(position).get("kilometers") + "km");
				activitydeparture_city.setText("出发地：" + list.get(position).get("departure_city"));
				// departure_time is stored as a Long by attention_Json, which is what this cast
				// relies on.
				activitydeparture_time.setText("活动时间" + new Tool().get_publish_Time((Long) list.get(position).get("departure_time")));

			}

			return convertView;
		}

		private class ViewHolder {
			// 活动的头像
			public ImageView imgHeaderActivity = null;
			// 游记的头像
			public ImageView imgHeaderArticle = null;
		}
	}

	/**
	 * The message is sent even when update() failed, so the spinner is always hidden. The list
	 * update posted inside update() is queued first, so it runs before handler.
	 */
	class MyRunnable implements Runnable {

		@Override
		public void run() {
			update();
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

	/**
	 * Attaches the adapter again on every refresh, which puts the list back at its start. It shows
	 * the prompt only when the loaded list is empty, and with a null list it only hides the
	 * spinner.
	 */
	Handler handler = new Handler() {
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
			loading.setVisibility(View.GONE);
		};
	};

	/**
	 * Restores the scroll offset saved at the last idle state, then redraws the rows with the
	 * appended data.
	 */
	Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (list != null) {
				listView.scrollTo(scrolledX, scrolledY);
				adapter.notifyDataSetChanged();
			}

			loading.setVisibility(View.GONE);
		};
	};

	/**
	 * Requests the first page, using "0" and "10" with no cursor. Any exception leaves json null,
	 * so nothing is parsed and list keeps its old value.
	 */
	public void update() {
		upUpdate = false;
		String json = null;
		try {
			if (is_activity_collect) {
				json = api.get_myfollows_activity(uid, "0", "10", null, null);
			} else {
				json = api.get_myfollows_article(uid, "0", "10", null, null);
			}

			Log.i("response", "" + json);
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (json != null) {
			attention_Json(json, false);
		}
	}

	public void update2() {
		upUpdate = true;
		String json = null;
		try {
			lastPosition = list.size();
			// The aid of the last current row becomes the cursor for the next page, for example
			// the tenth row after the first page.
			lastaid = list.get(list.size() - 1).get("aid").toString();
			if (is_activity_collect) {
				json = api.get_myfollows_activity(uid, "0", "10", lastaid,
						null);
			} else {
				json = api.get_myfollows_article(uid, "0", "10", lastaid, null);
			}
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (json != null) {
			attention_Json(json, true);
		}
	}

	/**
	 * Stops both the refresh and load-more indicators and stamps the header with the current time
	 * as year, month, day and minute.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
		String date = sDateFormat.format(new Date());
		listView.setRefreshTime(date);
	}

	/**
	 * Uses upUpdate to decide between replacing and appending.
	 */
	public void attention_Json(String json) {
		attention_Json(json, upUpdate);
	}

	private void attention_Json(String json, final boolean append) {
		// Rows are parsed into a new list. The main thread then uses it to replace the list on
		// refresh, or appends it to the current list on load-more.
		final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		JSONArray result;
		try {
			// If parsing fails partway through, the rows parsed before the failure are still
			// posted. Invalid JSON posts an empty list.
			result = new JSONArray(json);
			for (int i = 0; i < result.length(); i++) {
				JSONObject object = result.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				if (!is_activity_collect) {
					// Article rows keep the avatar under "avatar" and activity rows under "head",
					// which matches the keys getView reads for each mode.
					map.put("aid", object.getString("aid"));
					map.put("title", object.getString("title"));
					map.put("time", object.getLong("create_time"));
					map.put("comment", object.getString("post_count"));
					map.put("user_name", object.getString("user_name"));
					map.put("avatar", object.getString("avatar"));
					map.put("post_count", object.getString("post_count"));
					map.put("follow_count", object.getString("follow_count"));
				} else {
					// 活动数据的查询
					map.put("head", object.getString("avatar"));
					map.put("user_name", object.getString("user_name"));
					map.put("title", object.getString("title"));
					map.put("kilometers", object.getString("kilometers"));
					map.put("departure_city", object.getString("departure_city"));
					map.put("departure_time", object.getLong("departure_time"));
					map.put("aid", object.getString("aid"));
				}

				rows.add(map);

			}
			Log.i("list333", "" + rows.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Posting keeps every change to list on the main thread, and the change runs before the
		// refresh message sent afterwards by MyRunnable or MyRunnable2.
		mhandler.post(new Runnable() {
			@Override
			public void run() {
				// A null list is replaced even during a load-more, because there is nothing to
				// append to.
				if (!append || list == null) {
					list = rows;
				} else {
					list.addAll(rows);
				}
			}
		});

	}

	// 解析图片地址列表
	public ArrayList<String> attention_Json2(String image) {
		// Collects the "img" field of each object in a JSON array. On a parse error it returns
		// whatever was collected before the failure.
		ArrayList<String> mlist = new ArrayList<String>();
		JSONArray result;
		try {
			result = new JSONArray(image);

			for (int i = 0; i < result.length(); i++) {
				JSONObject object = result.getJSONObject(i);
				mlist.add(object.getString("img"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mlist;

	}

	@Override
	protected void onResume() {
		String netstate;
		Tool tool = new Tool();
		if (tool.isConnection(getApplicationContext()))
			netstate = "1";
		else
			netstate = "0";
		netlist.add(netstate);
		// Reloads only when the device is connected, the reading differs from the previous one and
		// no data has been loaded yet. For example, an offline onCreate ("0") followed by an
		// online resume ("1") starts the first load.
		if (tool.isConnection(getApplicationContext())) {
			// 网络状态发生变化且还没有数据时重新加载
			if (netlist.get(netlist.size() - 1).equals(
					netlist.get(netlist.size() - 2)) == false) {
				if (list == null) {
					Thread thread = new Thread(new MyRunnable());
					thread.start();
				}
			}
		} else {
			Toast.makeText(this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}

		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first back press, so the default back handling does not run for it.
		// Repeated key events still go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An OK result from an activity detail closes this screen. An OK result from a trip detail
		// closes the enclosing parent activity when there is one.
		if (resultCode == RESULT_OK) {
			if (requestCode == 5) {
				finish();
			}else if(requestCode == 6){
				if (getParent() != null) {
					// 关闭外层的父Activity
					getParent().finish();
				}
			}
		}

	}
}
