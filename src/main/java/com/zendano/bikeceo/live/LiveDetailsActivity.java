/*
 * Shows one live ride. A worker thread fetches the live record, the team members' positions when
 * it is a team live, and the first page of sections, then posts a message to a main-thread Handler
 * that fills the header, places map markers and binds the list. The map sits in a list header
 * view, and the first scroll swaps it for a static screenshot. Background parsing fills `list`
 * together with the parallel lists `isSectionFollows` and `followCounts`; the Handler copies
 * `list` into `list_data`, which is what the adapter reads. Load-more uses the last row's sid as a
 * cursor and appends the next page.
 */
package com.zendano.bikeceo.live;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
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
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.activitys.CommentPage;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.fleet.FleetActivity;
import com.zendano.bikeceo.tools.TrackMapActivity;
import com.zendano.bikeceo.trip.CommentPageList;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.ImageShower;
import com.zendano.toolpackage.Tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveDetailsActivity extends BaseActivity {

	/**
	 * Assigned in init to the running activity, so code holding the class can reach its public
	 * methods such as setComment and setSectionComment.
	 */
	public static LiveDetailsActivity instance = null;

	BikeCeoApp app = null;

	private AMap aMap = null;
	private Marker mylocMaker = null;
	private Marker livelocMaker = null;
	private CameraPosition.Builder locBuilder = null;
	/**
	 * The camera change listener keeps this equal to the user's current zoom, so recentering in
	 * updatePosition or updateFriends does not reset the zoom.
	 */
	private float mapLevel = 18f;
	/**
	 * currPoint comes from the app's last known location; livePoint comes from the live record's
	 * coordinates and takes priority when the camera is centered.
	 */
	public LatLng currPoint = null;
	public LatLng livePoint = null;
	private UiSettings mUiSettings = null;

	private boolean isHeaderAdded = false;

	private Handler handler2 = null;
	/**
	 * list is written by setSectionData on worker threads; list_data is only refilled from it
	 * inside the Handler and backs the adapter; listFriends holds the team members parsed by
	 * acvtivity_Json.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> listFriends = null;
	private List<Map<String, Object>> list_data = null;
	private ProgressBar pbarLoading = null;
	private XListView1 lstView = null;

	private MyBaseAdapter adapter = null;
	private ImageDownloader imgDownloader = new ImageDownloader();

	private Button btnReturn = null;
	private Button btnJoin = null;

	private Button btnCollect = null;
	private Button btnComment = null;

	/**
	 * lastsid is the paging cursor, the sid of the last shown row; isLoadFirst makes setAdapter
	 * attach the adapter once and only notify afterwards.
	 */
	private String lastsid = null;
	private boolean isLoadFirst = true;
	private Article_API api = new Article_API();
	private int lastPosition = 0;
	private String lastaid = "";

	private String uid = null;
	private String live_uid = null;
	private String aid = null;
	private String is_activity = null;

	private String avatar = null;
	private String followCount = null;
	private String createTime = null;
	private ImageView headImg = null;

	private ImageView imgMap = null;
	private MapView mapView = null;
	private TextView tvFollowCount = null;
	private TextView tvTitle = null;
	private TextView tvCreateTime = null;

	private Bitmap mBitmap = null;
	/**
	 * Set only after a non-null screenshot arrives, which stops further captures on later scrolls.
	 */
	private boolean hasScreenGetted = false;

	private TextView tvWindowTitle = null;

	private String sContact = null;
	private String sLong = null;
	private String sLat = null;
	private String sAlt = null;
	private String is_section = null;
	private String ride_status = null;
	private View lyMapView = null;

	/**
	 * Raw team-members response, passed unparsed to FleetActivity.
	 */
	private String friendList = null;
	private String remid_id = null;
	private String remind_status = null;
	private int screenWidth;
	private int pictureHeight;
	private int gridItemWidth = 0;
	private int gridItemHeigh = 0;

	private String title = null;
	private String postCount = null;
	private boolean follow = false;
	private boolean isFollowInit = false;

	/**
	 * Both lists are parallel to list and list_data: index i holds the follow flag and follow
	 * count of section row i.
	 */
	private ArrayList<Boolean> isSectionFollows = new ArrayList<Boolean>();
	private ArrayList<Integer> followCounts = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run first because it finds mapView inside the inflated header view; if the
		// layout has no map view, the map lifecycle calls are skipped here and in the other
		// lifecycle methods.
		setContentView(R.layout.activity_live_details);
		init();
		if (mapView != null) {
			mapView.onCreate(savedInstanceState);
		}
	}

	private void init() {
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		instance = this;
		live_uid = getIntent().getStringExtra("live_uid");
		// Per the inline note, "0" means a personal live and "1" a team live; remid_id and
		// remind_status drive the mark-as-read step in update.
		is_activity = getIntent().getStringExtra("is_activity"); // 0 个人直播 1
																	// 直播活动
		remid_id = getIntent().getStringExtra("remid_id");
		remind_status = getIntent().getStringExtra("remind_status");

		adapter = new MyBaseAdapter();

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// A width-to-height ratio of 3:2; for example, a width of 1080 gives 720.
		pictureHeight = (int) (screenWidth / 1.5);

		// reMeasureView overwrites screenWidth with the DisplayMetrics width and derives the row
		// picture size.
		reMeasureView();

		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initView();
		initMap();
		initList();
		// The header is added here, before the Handler first calls setAdapter; on older platforms
		// ListView only accepts headers added before an adapter is set.
		lstView.addHeaderView(lyMapView, null, false);

		// With no connection, no load starts, so the Handler that hides the progress bar and
		// attaches the adapter never runs.
		if (new Tool().isConnection(getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		}
	}

	private void reMeasureView() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float des = dm.density;
		screenWidth = dm.widthPixels;

		// Subtracts a 5 dp margin on each side. For example, a width of 1080 at density 3 gives
		// 1080 - 30 = 1050 px wide and 1050 * 2 / 3 = 700 px high.
		gridItemWidth = (int) (screenWidth - 5 * 2 * des);
		gridItemHeigh = gridItemWidth * 2 / 3;
	}

	private void initList() {
		handler2 = new Handler();
		list_data = new ArrayList<Map<String, Object>>();
		lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});

		// The Handler later turns this off when the first section page is empty.
		lstView.setPullLoadEnable(true);
		lstView.setXListViewListener1(new XListView1.IXListViewListener1() {
			@Override
			public void onRefresh() {

			}

			@Override
			public void onLoadMore() {
				// After a 2-second delay, a worker thread fetches the next page. onLoad runs right
				// after the thread starts, so the footer stops without waiting for the page.
				handler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (new Tool().isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable1());
							thread.start();
						} else {
							Toast.makeText(LiveDetailsActivity.this,
									"无网络连接，请检查网络设置！", Toast.LENGTH_SHORT)
									.show();
						}
						onLoad();
					}
				}, 2000);
			}
		});

		lstView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first scroll state change triggers a map screenshot; afterwards, doScreen is
				// skipped once a capture has succeeded.
				if (!hasScreenGetted) {
					doScreen();
				}
			}
		});

	}

	/**
	 * Needs at least one shown row to take the cursor from. It requests 10 sections after the last
	 * sid, appends them to list, and sends message 3. That message matches neither map case, so
	 * the Handler only refreshes the header and copies the whole of list, old rows plus new ones,
	 * into list_data.
	 */
	private void updateMore() {
		int size = list_data.size();
		if (size >= 1) {
			lastPosition = size;
			lastsid = list_data.get(size - 1).get("sid").toString();
			String response = null;
			try {
				response = api.getArticleSections(1, aid, "0", "10", lastsid);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An empty response or a failed request leaves the list unchanged and sends no
			// message.
			if (!MyGlobal.isStringNull(response)) {
				setSectionData(response, true);
				handler.sendEmptyMessage(3);
			}
		}
	}

	class MyRunnable1 implements Runnable {
		@Override
		public void run() {
			updateMore();
		}
	}

	private void onLoad() {
		lstView.stopRefresh();
		lstView.stopLoadMore();
	}

	/*
	 * 界面初始化
	 */
	private void initView() {
		btnReturn = (Button) findViewById(R.id.btn_live_details_return);
		btnJoin = (Button) findViewById(R.id.btn_live_details__join);
		btnCollect = (Button) findViewById(R.id.btn_live_details_collect);
		btnComment = (Button) findViewById(R.id.btn_live_details_comment);

		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);
		btnJoin.setOnClickListener(listener);

		btnCollect.setOnClickListener(listener);
		btnComment.setOnClickListener(listener);

		lstView = (XListView1) findViewById(R.id.lst_live_details);
		pbarLoading = (ProgressBar) findViewById(R.id.pbar_live_details_loading);

		lyMapView = LayoutInflater.from(this).inflate(
				R.layout.headerview_live, null);

		headImg = (ImageView) lyMapView.findViewById(R.id.img_hv_live_header);
		tvTitle = (TextView) lyMapView.findViewById(R.id.tv_hv_live_title);
		tvCreateTime = (TextView) lyMapView
				.findViewById(R.id.tv_hv_live_create_time);
		tvFollowCount = (TextView) lyMapView
				.findViewById(R.id.tv_hv_live_follow_count);

		imgMap = (ImageView) lyMapView.findViewById(R.id.img_view_live);
		mapView = (MapView) lyMapView.findViewById(R.id.maps_view_live);
		tvWindowTitle = (TextView) findViewById(R.id.tv_live_details_title);

		// Any value other than "0" or "1", or a missing extra, leaves the join button as the
		// layout defines it.
		if (!MyGlobal.isStringNull(is_activity)) {
			if (is_activity.equals("0")) {
				btnJoin.setVisibility(View.INVISIBLE);
			} else if (is_activity.equals("1")) {
				btnJoin.setVisibility(View.VISIBLE);
			}
		}

		if (!MyGlobal.isStringNull(is_activity) && is_activity.equals("1")) {
			tvWindowTitle.setText("车队直播");
		} else {
			tvWindowTitle.setText("个人直播");
		}
		// Team lives open the fleet view with the raw member list; any other value opens the track
		// map in live mode. The map click listener in initMap does the same.
		imgMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MyGlobal.isStringNull(is_activity)
						&& is_activity.equals("1")) {
					Intent intent = new Intent(LiveDetailsActivity.this,
							FleetActivity.class);
					intent.putExtra("type", 1);
					intent.putExtra("friends", friendList);
					startActivity(intent);
				} else {
					Intent intent = new Intent(LiveDetailsActivity.this,
							TrackMapActivity.class);
					intent.putExtra("url", "");
					intent.putExtra("is_living", "1");
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Opens the article comment page. It passes the postCount last read from the live record or
	 * set through setComment.
	 */
	private void comment() {
		Intent intent = new Intent(LiveDetailsActivity.this,
				CommentPage.class);
		intent.putExtra("aid", aid);
		intent.putExtra("uid", uid);
		intent.putExtra("is_article", true);
		intent.putExtra("isreply", false);
		intent.putExtra("article_type", "live");
		intent.putExtra("title", title);
		intent.putExtra("post_count", postCount);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * Runs its network calls on the calling thread. It first re-reads the server's follow state
	 * and then sends the opposite request. Only an exact "true" reply counts as success and
	 * switches the button image; a null reply or an exception shows the failure toast. Without a
	 * uid, it shows the login prompt instead.
	 */
	private void collectLive() {
		if (uid != null) {
			article_is_follow();
			if (!follow) {
				String response2 = null;
				try {
					response2 = api.followArticle(1, aid, uid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response2 != null) {
					if (response2.equals("true")) {
						Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
						btnCollect.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.btn_follow_hot));

					} else {
						Toast.makeText(this, "收藏失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "收藏失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				String response3 = null;
				try {
					response3 = api.unFollowArticle(1, aid, uid);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (response3 != null) {
					if (response3.equals("true")) {
						Toast.makeText(this, "取消了收藏", Toast.LENGTH_SHORT)
								.show();
						btnCollect.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.btn_follow_nor));
					} else {
						Toast.makeText(this, "取消收藏失败", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					Toast.makeText(this, "取消收藏失败", Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			go_to_login();
		}
	}

	/**
	 * follow is reset first, so a null response or an exception leaves it false; only an exact
	 * "true" sets it.
	 */
	public void article_is_follow() {
		follow = false;
		String response = null;
		try {
			response = api.isArticleFollow(1, aid, uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			if (response.equals("true")) {
				follow = true;
			} else {
				follow = false;
			}
		}
	}

	private String getCurrDay() {
		// Formats today's local date as eight digits, year then month then day; it is used as a
		// fallback title when joining.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(System.currentTimeMillis());
		String nowTime = formatter.format(curDate);
		return nowTime;
	}

	/**
	 * The positive button asks BicycleTravelActivity to open login and closes this screen. If that
	 * static instance is null, the dialog only closes.
	 */
	public void go_to_login() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示！");
		builder.setMessage("你尚未登录，不能加入直播中！现在登录!");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (BicycleTravelActivity.instance != null) {
					BicycleTravelActivity.instance.jump2LoginPage();
					finish();
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	class MyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Buttons are matched by identity against the fields set in initView.
			if (v == btnReturn) {
				finish();
			} else if (v == btnCollect) {
				if (new Tool().isConnection(getApplicationContext())) {
					collectLive();
				} else {
					Toast.makeText(LiveDetailsActivity.this, "无网络连接，请检查网络设置！",
							Toast.LENGTH_SHORT).show();
				}
			} else if (v == btnComment) {
				if (new Tool().isConnection(getApplicationContext())) {
					if (MyGlobal.isStringNull(app.getUid())) {
						Toast.makeText(LiveDetailsActivity.this, "登陆后才能发表评论哦",
								Toast.LENGTH_SHORT).show();
					} else {
						comment();
					}
				} else {
					Toast.makeText(LiveDetailsActivity.this, "无网络连接，请检查网络设置！",
							Toast.LENGTH_SHORT).show();
				}
			} else if (v == btnJoin) {
				if (MyGlobal.isStringNull(app.getUid())) {
					go_to_login();
				} else {

					// Riding state 1 means the user is already streaming, so joining is refused
					// with an informational dialog.
					if (app.getRidingState() == 1) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								LiveDetailsActivity.this);
						builder.setTitle("提示！");
						builder.setMessage("您已经在直播中，如果想加入该直播活动，请先退出当前直播");
						builder.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					} else {
						Intent intent = new Intent(LiveDetailsActivity.this,
								LiveJoinActivity.class);
						intent.putExtra("aid", aid);
						// A live without a title is joined under the current day string, and that
						// value also stays in title afterwards.
						if (MyGlobal.isStringNull(title)) {
							title = getCurrDay();
						}
						intent.putExtra("title", title);
						startActivity(intent);
					}
				}
			}
		}
	}

	// 自定义函数start-----------------------------------------------------
	/**
	 * 初始化地图
	 */
	private void initMap() {
		// The map is fetched once. locBuilder fixes bearing and tilt at 0; each recenter sets zoom
		// and target on it before building.
		if (aMap == null && mapView != null) {
			aMap = mapView.getMap();
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(false);
		}
		if (aMap != null) {
			locBuilder = new CameraPosition.Builder().zoom(mapLevel)
					.bearing(0).tilt(0);
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
				@Override
				public void onCameraChangeFinish(CameraPosition arg0) {
				}

				@Override
				public void onCameraChange(CameraPosition position) {
					// Stores the live zoom during camera moves so the next recenter keeps it.
					mapLevel = position.zoom;
				}
			});
			aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
				@Override
				public void onMapClick(LatLng arg0) {

					if (!MyGlobal.isStringNull(is_activity)
							&& is_activity.equals("1")) {
						Intent intent = new Intent(LiveDetailsActivity.this,
								FleetActivity.class);
						intent.putExtra("type", 1);
						intent.putExtra("friends", friendList);
						startActivity(intent);
					} else {
						Intent intent = new Intent(LiveDetailsActivity.this,
								TrackMapActivity.class);
						intent.putExtra("url", "");
						intent.putExtra("is_living", "1");
						startActivity(intent);
					}
				}
			});
		}
	}

	class MyRunnable implements Runnable {
		@Override
		public void run() {
			update();
		}
	}

	/**
	 * Adds a red marker for each member with both coordinates present. Only the member at index 0
	 * can become the camera center, so if that member lacks coordinates, the camera does not move.
	 */
	private void updateFriends() {
		int size = listFriends.size();
		LatLng center = null;
		for (int i = 0; i < size; i++) {
			String lat = listFriends.get(i).get("latitude").toString();
			String lon = listFriends.get(i).get("longitude").toString();
			listFriends.get(i).get("fuid").toString();
			if (MyGlobal.isStringNull(lat) || MyGlobal.isStringNull(lon)) {

			} else {
				LatLng curr = new LatLng(Double.valueOf(lat),
						Double.valueOf(lon));
				if (i == 0)
					center = curr;
				aMap.addMarker(new MarkerOptions()
						.position(curr)
						.title("live position")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_mark_red))
						.draggable(true));
			}
		}
		if (center != null) {
			CameraPosition currPosition = locBuilder.zoom(mapLevel)
					.target(center).build();
			CameraUpdate update_came = CameraUpdateFactory
					.newCameraPosition(currPosition);
			aMap.moveCamera(update_came);
		}
	}

	/**
	 * Removes the previous markers, then adds a blue marker for the app's last location and a red
	 * one for the live position. The camera centers on the live position when known, otherwise on
	 * the user; with neither known, it stays put.
	 */
	private void updatePosition() {
		AMapLocation loc = app.locLast;
		if (aMap != null) {
			if (mylocMaker != null) {
				mylocMaker.remove();
			}
			if (livelocMaker != null) {
				livelocMaker.remove();
			}

			if (loc != null) {
				Log.d("map_tag", "live定位信息更新" + loc.getLatitude());
				currPoint = new LatLng(loc.getLatitude(), loc.getLongitude());
				LatLng my_location = new LatLng(loc.getLatitude(),
						loc.getLongitude());
				mylocMaker = aMap.addMarker(new MarkerOptions()
						.position(my_location)
						.title("my position")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_mark_blue))
						.draggable(true));
			}

			if (livePoint != null) {
				livelocMaker = aMap.addMarker(new MarkerOptions()
						.position(livePoint)
						.title("live position")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_mark_red))
						.draggable(true));
			}

			LatLng centerPoint;
			if (livePoint == null) {
				centerPoint = currPoint;
			} else {
				centerPoint = livePoint;
			}
			if (centerPoint != null) {
				CameraPosition currPosition = locBuilder.zoom(mapLevel)
						.target(centerPoint).build();
				CameraUpdate update_came = CameraUpdateFactory
						.newCameraPosition(currPosition);
				aMap.moveCamera(update_came);
			}
		}
	}

	// 自定义函数end---------------------------------------------------------
	/**
	 * 生命周期
	 */
	@Override
	protected void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		// The screenshot bitmap is owned by this activity and is recycled here once the screen is
		// gone.
		if (MyGlobal.isBitmapEnable(mBitmap)) {
			mBitmap.recycle();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	/**
	 * Runs on a worker thread. liveDetailsJson sets aid, is_section and livePoint, which the later
	 * steps depend on, so it must come first. The message code is 1 for a team live with members
	 * returned, 0 for a personal live, and stays -1 when is_activity is missing, the members
	 * response is empty, or an exception is thrown before assignment.
	 */
	private void update() {
		int what = -1;
		try {
			String response = api.getLiveDetails(live_uid);
			if (!MyGlobal.isStringNull(response)) {
				liveDetailsJson(response);
			}
			// 是不是车队
			if (!MyGlobal.isStringNull(is_activity)) {
				if (is_activity.equals("1")) {
					response = api.getLiveFriends(aid);
					friendList = response;
					if (!MyGlobal.isStringNull(response)) {
						acvtivity_Json(response, true);
						what = 1;
					}
				} else {
					what = 0;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sections load only when the live record marked is_section as "1"; otherwise list stays
		// null and the Handler disables load-more.
		if (!MyGlobal.isStringNull(is_section) && is_section.equals("1")) {
			updateSections();
		}

		// 标记的消息已读
		if (remind_status != null && remind_status.equals("0")) {
			My_API api = new My_API();
			try {
				api.setMsgHasRead(remid_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 初始化是否关注
		if (!isFollowInit) {
			article_is_follow();
			isFollowInit = true;
		}
		handler.sendEmptyMessage(what);
	}

	/**
	 * Runs on the main thread for the codes 0, 1, 3 and -1. Only 0 and 1 touch the map. The list
	 * is copied only when list has rows, so an empty result keeps any rows already shown.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				updatePosition();
			} else if (msg.what == 1) {
				updateFriends();
			}
			setHeaderView();
			if (list != null && list.size() > 0) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
				}
			}
			if (list == null || list.size() == 0) {
				lstView.setPullLoadEnable(false);
			}
			setAdapter();
			if(follow){
				btnCollect.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_follow_hot));
			}else{
				btnCollect.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_follow_nor));
			}
			if (pbarLoading != null) {
				pbarLoading.setVisibility(View.GONE);
			}
		};
	};

	/**
	 * createTime holds the record's update_time and is parsed as a long before formatting; the
	 * follow count is shown with a suffix only when present.
	 */
	private void setHeaderView() {
		if (!MyGlobal.isStringNull(avatar)) {
			imgDownloader.download(avatar, headImg);
		}
		tvTitle.setText(title);
		if (!MyGlobal.isStringNull(followCount)) {
			tvFollowCount.setText(followCount + "人收藏");
		}
		if (!MyGlobal.isStringNull(createTime)) {
			String time = new Tool().get_publish_Time(Long.parseLong(createTime));
			if (!MyGlobal.isStringNull(time)) {
				tvCreateTime.setText(time);
			}
		}
	}

	/**
	 * Required keys are read with getString, so a missing one throws and stops parsing; fields set
	 * before that point keep their values. Optional fields are guarded with has(). livePoint is
	 * set only when both coordinates are non-empty and not the literal "null".
	 */
	private void liveDetailsJson(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			if (live_uid == null || live_uid.equals("")) {
				live_uid = obj.getString("uid");
			}
			aid = obj.getString("article_id");
			String tel = obj.getString("tel");
			String qq = obj.getString("qq");
			sContact = "联系方式:";
			if (tel != null && !tel.equals("")) {
				sContact = sContact + "电话 " + tel;
			}
			if (qq != null && !qq.equals("")) {
				sContact = sContact + "QQ " + qq;
			}

			if (obj.has("title")) {
				title = obj.getString("title");
			}
			if (obj.has("avatar")) {
				avatar = obj.getString("avatar");
			}
			if (obj.has("follow_count")) {
				followCount = obj.getString("follow_count");
			}
			if (obj.has("post_count")) {
				postCount = obj.getString("post_count");
			}
			if (obj.has("update_time")) {
				createTime = obj.getString("update_time");
			}

			sLong = obj.getString("longitude");
			sLat = obj.getString("latitude");
			sAlt = obj.getString("altitude");
			is_section = obj.getString("is_section");
			if (sLong != null && !sLong.equals("") && !sLong.equals("null")
					&& sLat != null && !sLat.equals("")
					&& !sLat.equals("null")) {
				livePoint = new LatLng(Double.valueOf(sLat),
						Double.valueOf(sLong));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds listFriends from a JSON array of members. On a parse error, the entries added
	 * before it remain.
	 */
	private void acvtivity_Json(String response, boolean isActivity) {
		try {
			if (listFriends == null) {
				listFriends = new ArrayList<Map<String, Object>>();
			}
			listFriends.clear();
			JSONArray jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fuid", item.getString("uid"));
				map.put("head", item.getString("avatar"));
				map.put("user_name", item.getString("user_name"));
				map.put("longitude", item.getString("longitude"));
				map.put("latitude", item.getString("latitude"));
				listFriends.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 章节数据
	private void setSectionData(String response, boolean isUpdateMore) {
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}
		if (!isUpdateMore) {
			list.clear();
			if (isSectionFollows != null) {
				isSectionFollows.clear();
			}
			if (followCounts != null) {
				followCounts.clear();
			}
		}

		try {
			JSONArray jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				String create_time = item.getString("create_time");
				map.put("live_time",
						new Tool().get_publish_Time(Long.valueOf(create_time)));
				String avatar = "";
				if (item.has("avatar")) {
					avatar = item.getString("avatar");
				}
				map.put("avatar", avatar);
				String imgs = item.getString("img");
				String imgUrl = "";
				if (imgs != null && !imgs.equals("") && !imgs.equals("[]")) {
					JSONArray jarr = new JSONArray(imgs);
					imgUrl = jarr.getJSONObject(0).getString("img");
				}
				map.put("live_pic", imgUrl);
				String thumbUrl = "";
				String thumbs = item.getString("thumb");
				if (!MyGlobal.isStringNull(thumbs) && !thumbs.equals("[]")) {
					JSONArray jarr = new JSONArray(thumbs);
					thumbUrl = jarr.getJSONObject(0).getString("img");
				}
				map.put("thumb", thumbUrl);
				map.put("live_title", item.getString("user_name"));
				map.put("live_content", item.getString("content"));
				String sid = "";
				if (item.has("sid")) {
					sid = item.getString("sid");
				}
				map.put("sid", item.getString("sid"));
				int comment_count = 0;
				if (item.has("post_count")) {
					item.getInt("post_count");
					comment_count = item.getInt("post_count");
				}
				map.put("comment_count", comment_count);
				int follow_count = 0;
				if (item.has("follow_count")) {
					follow_count = item.getInt("follow_count");
				}
				followCounts.add(follow_count);
				if (!MyGlobal.isStringNull(sid)) {
					if (section_is_follow(sid)) {
						isSectionFollows.add(true);
					} else {
						isSectionFollows.add(false);
					}
				}else{
					isSectionFollows.add(true);
				}
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only for an exact "true" reply. A null reply makes the Log call throw, which
	 * the catch turns into false.
	 */
	public boolean section_is_follow(String sid) {
		boolean followsection = false;
		try {
			String response = api.isSectionFollow(1, sid, uid);
			Log.i("response", response);
			if (response.equals("true")) {
				followsection = true;
			} else {
				followsection = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return followsection;
	}

	/**
	 * Loads the first page of 10 sections; the null cursor asks for the start.
	 */
	private void updateSections() {
		String response = null;
		try {
			response = api.getArticleSections(1, aid, "0", "10", null);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (response != null && !response.equals("")) {
			setSectionData(response, false);
		}

	}

	/**
	 * Reads list_data and the parallel follow lists directly by position. getItem and getItemId
	 * return placeholders.
	 */
	class MyBaseAdapter extends BaseAdapter {
		private MyBaseAdapter.ViewHolder mHolder = null;

		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		private class ViewHolder {
			public ImageView imgPic = null;
			public ImageView imgHeader = null;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.adapter_live_details, null);
				// The picture is sized once when a row is inflated, using the dimensions from
				// reMeasureView, and is cropped to fill that box.
				mHolder = new ViewHolder();
				mHolder.imgPic = (ImageView) convertView
						.findViewById(R.id.img_adapter_live_details_pic);
				mHolder.imgHeader = (ImageView) convertView
						.findViewById(R.id.img_live_user_header);
				mHolder.imgPic.getLayoutParams().height = gridItemHeigh;
				mHolder.imgPic.getLayoutParams().width = gridItemWidth;
				mHolder.imgPic.setAdjustViewBounds(true);
				mHolder.imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
				convertView.setTag(mHolder);
			} else {
				mHolder = (MyBaseAdapter.ViewHolder) convertView.getTag();
			}

			TextView tv_live_time = (TextView) convertView
					.findViewById(R.id.tv_adapter_live_details_time);
			TextView tv_live_title = (TextView) convertView
					.findViewById(R.id.tv_live_user_name);
			TextView tv_live_content = (TextView) convertView
					.findViewById(R.id.tv_adapter_live_details_content);
			Button followBut = (Button) convertView
					.findViewById(R.id.adapter_livedetails_list_followBut);// 关注
			Button commentBut = (Button) convertView
					.findViewById(R.id.adapter_livedetails_list_commentBut);// 评论
			final ImageView imgFollowState = (ImageView) convertView
					.findViewById(R.id.img_live_follow_state);
			final TextView tvFollowCount = (TextView) convertView
					.findViewById(R.id.tv_live_follow_count);
			final TextView tvCommentCount = (TextView) convertView
					.findViewById(R.id.tv_live_comment_count);

			// The size check covers the case where no follow counts were parsed.
			if (followCounts.size() > 0) {
				tvFollowCount.setText(String.valueOf(followCounts
						.get(position)));
			}
			tvCommentCount.setText(list_data.get(position).get("comment_count")
					.toString());

			final String thumburl = list_data.get(position).get("thumb").toString();
			if (mHolder.imgPic != null && !MyGlobal.isStringNull(thumburl)) {
				imgDownloader.download(thumburl, mHolder.imgPic);
				mHolder.imgPic.setTag(thumburl);
			}

			mHolder.imgPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String articleIMGbig = list_data.get(position)
							.get("live_pic").toString(); // 大图地址
					if (!MyGlobal.isStringNull(articleIMGbig)) {
						Intent intent = new Intent(LiveDetailsActivity.this,
								ImageShower.class);
						intent.putExtra("url", articleIMGbig);
						startActivity(intent);
					}
				}
			});

			// Resets the header image first so a recycled row does not keep the previous row's
			// avatar while the new one downloads.
			mHolder.imgHeader.setImageResource(R.drawable.default_header);

			final String avatar = list_data.get(position).get("avatar")
					.toString();
			if (MyGlobal.isStringNull(avatar)) {
				LinearLayout lyHeader = (LinearLayout) convertView
						.findViewById(R.id.ly_live_user_header);
				if (lyHeader != null) {
					lyHeader.setVisibility(View.GONE);
				}
			} else {
				// A recycled row may come from a section without an avatar.
				convertView.findViewById(R.id.ly_live_user_header).setVisibility(View.VISIBLE);
				if (mHolder.imgHeader != null && !MyGlobal.isStringNull(avatar)) {
					imgDownloader.download(avatar, mHolder.imgHeader);
				}
			}

			tv_live_time.setText(list_data.get(position).get("live_time")
					.toString());
			tv_live_title.setText(list_data.get(position).get("live_title")
					.toString());
			tv_live_content.setText(list_data.get(position)
					.get("live_content").toString());

			// 关注的章节
			boolean followsection = true;
			// Index-based lookup relies on isSectionFollows staying parallel to list_data.
			if (isSectionFollows.get(position)) {
				imgFollowState.setImageResource(R.drawable.shoucang_hot);
			} else {
				imgFollowState.setImageResource(R.drawable.shoucang_nor);
			}

			final String sid = list_data.get(position).get("sid").toString();
			Log.i("sid", "" + sid);
			Log.i("followsection", "" + followsection);

			// Rechecks the server state before toggling instead of trusting the cached flag. For
			// example, with a cached count of 4 and the flag false, a successful follow shows 5
			// and stores 5 with the flag true; a successful unfollow from a cached true flag shows
			// and stores 3. Failures show a toast, and exceptions are only printed.
			followBut.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (uid != null) {
						int followCount = followCounts.get(position);
						boolean followsection = isSectionFollows.get(position);
						if (!section_is_follow(sid)) {
							try {
								String followsec = api.followSection(1, sid, uid);
								if (followsec.equals("true")) {
									imgFollowState
											.setImageResource(R.drawable.shoucang_hot);
									if (!followsection) {
										tvFollowCount.setText(""
												+ (followCount + 1));
									} else {
										tvFollowCount.setText("" + followCount);
									}
									followCounts.set(position, (followCount + 1));
									isSectionFollows.set(position, true);
								} else {
									Toast.makeText(getApplicationContext(),
											"关注章节失败", 1000).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							try {
								String followsec = api.unFollowSection(1, sid, uid);
								if (followsec.equals("true")) {
									imgFollowState
											.setImageResource(R.drawable.shoucang_nor);
									if (followsection) {
										tvFollowCount.setText(""
												+ (followCount - 1));
									} else {
										tvFollowCount.setText("" + followCount);
									}
									followCounts.set(position, (followCount - 1));
									isSectionFollows.set(position, false);
								} else {
									Toast.makeText(getApplicationContext(),
											"取消关注章节失败", 1000).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						go_to_login();
					}
				}
			});
			// Passes the row position along with the section data, which matches the position
			// parameter of setSectionComment.
			commentBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(LiveDetailsActivity.this,
							CommentPageList.class);
					intent.putExtra("sid", sid);
					intent.putExtra("uid", uid);
					intent.putExtra("content", list_data.get(position)
							.get("live_content").toString());
					intent.putExtra("articleIMG", thumburl);
					intent.putExtra("is_section", is_section);
					intent.putExtra("aid", aid);
					intent.putExtra("type", "live");
					intent.putExtra("post_count", list_data.get(position)
							.get("comment_count").toString());
					intent.putExtra("position", position);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * The first call attaches the adapter, which also shows the header; later calls only refresh
	 * the rows.
	 */
	public void setAdapter() {
		if (lstView != null) {
			if (isLoadFirst) {
				lstView.setAdapter(adapter);
				isLoadFirst = false;
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Updates the count that comment() passes to the article comment page.
	 */
	public void setComment(String post_count) {
		postCount = post_count;
	}

	/**
	 * Negative positions are ignored, and post_count must parse as an integer. No notify call is
	 * made, so the new count appears when the row is next bound.
	 */
	public void setSectionComment(String post_count, int position) {
		if (position >= 0) {
			list_data.get(position).put("comment_count", Integer.valueOf(post_count));
		}
	}

	/**
	 * true shows the live map; false hides it behind the captured screenshot when one exists.
	 */
	private void showMap(boolean isMapShow) {
		if (isMapShow) {
			imgMap.setVisibility(View.INVISIBLE);
			mapView.setVisibility(View.VISIBLE);
		} else {
			imgMap.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.INVISIBLE);
			if (mBitmap != null) {
				imgMap.setImageBitmap(mBitmap);
			}
		}
	}

	/**
	 * The capture is asynchronous. A null bitmap leaves hasScreenGetted false, so the next scroll
	 * tries again.
	 */
	private void doScreen() {
		if (aMap != null) {
			aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
				@Override
				public void onMapScreenShot(Bitmap bitmap) {
					if (bitmap != null) {
						hasScreenGetted = true;
						mBitmap = bitmap;
						showMap(false);
					}
				}
			});
		}
	}
}
