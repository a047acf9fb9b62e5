/*
 * Shows one ride event, named by the "aid" extra, as a header above a paged comment list, and lets
 * the user follow it, join or leave it, comment or reply, or, as its organizer, start it.
 * MyRunnable loads the event fields, the joined flag and the first comments on a worker thread,
 * then posts to handler, which builds the header once, fills it, rebinds the list and reads the
 * follow state. Comments go from getComments into list, then updateList copies them into list_data
 * for the adapter, both under the page's lock. When the event has a track URL, the header also
 * holds a map of the downloaded KML.
 */
package com.zendano.bikeceo.activitys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.zendano.R;
import com.zendano.bikeceo.BaseFramentActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.DownloadFile;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.mine.MineTabsActivity;
import com.zendano.bikeceo.tools.TrackMapActivity;
import com.zendano.bikeceo.tools.XKml;
import com.zendano.bikeceo.track.TrackActivity;
import com.zendano.bikeceo.trip.TripDetailsActivity;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;
import com.zendano.sdk.User_follow;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.Tool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import me.maxwin.view.XListView1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseFramentActivity, which supplies getSupportFragmentManager, used by initMap to find
 * the map fragment in the page layout.
 */
public class ActivityDetailsActivity extends BaseFramentActivity {

	/**
	 * Set to the live page in onCreate and cleared in onDestroy only while it still points to this
	 * page, so an older page being destroyed never clears a newer one.
	 */
	public static ActivityDetailsActivity instance = null;

	//进度条
	private ProgressDialog mdialog;
	//本地变量
	BikeCeoApp app = null;
	//评论数据 存储字段 头像 用户名 评论id 评论内容 创建时间
	private List<Map<String, Object>> list = null;
	/**
	 * Copy of list that the adapter reads; it is replaced only by updateList on the main thread,
	 * so workers can fill list while the list view keeps drawing list_data.
	 */
	private List<Map<String, Object>> list_data = null;
	private ArrayList<String> netlist = new ArrayList<String>();
	//活动api 获得trip数据
	private Activity_API api = new Activity_API();
	// 创建一个Article_API 实例，用来结束直播
	private Article_API articleApi = new Article_API();
	//关注api 关注活动
	private User_follow followapi = new User_follow();
	//设置状态 控制关注活动 取消关注的切换
	private boolean can_follow = true;
	//网络无数据，网络缓存为空。数据为空。
	private boolean down_null = false;
	private boolean cached_null = false;
	//页面消息段数据
	private String head, user_name, title, destination_place, apply_count, kilometers, assembling_place, estimate_time, content0, strQQ, strTel, follow_count, post_count;
	/**
	 * fuid is the organizer's user id from the server; uid is the viewer's, taken from the app or,
	 * when CommentPage.need_intent_uid is set, from the intent. Equal non-empty values mark the
	 * viewer as organizer throughout this page.
	 */
	private String departure_city, fuid, uid;
	/**
	 * Boxed server value passed to Tool.get_Time; the header shows it only when it is greater than
	 * zero.
	 */
	private Long departure_time;
	private boolean friendfollow = false;
	private boolean is_article;
	/**
	 * Read by sendComment, which posts only while it is false; this page never sets it, so it
	 * keeps its default false.
	 */
	private boolean isreply;
	private String pid;
	//控件ID
	private ImageDownloader imgDownloader = new ImageDownloader();
	private Button followBut, launchBut, returnBut, btnViewData;
	/**
	 * Event id from the "aid" extra; every server call on this page about the event is keyed by
	 * it.
	 */
	private String aid;
	private XListView1 listView = null;
	private Handler handler2 = null;
	/**
	 * Tells getComments whether to append (true, load more) or to clear list first (false, first
	 * load); each runnable sets it just before calling getComments.
	 */
	private boolean bUpdateMore = false;
	private MyBaseAdapter adapter = null;
	private String remid_id = null;
	/**
	 * When remind_status is "0", update marks the message remid_id as read after loading the
	 * event.
	 */
	private String remind_status = null;
	private Button btnLookTrack = null; // 查看轨迹按钮
	private Button btnStart = null;
	private Button btnJoin = null;
	/**
	 * Stays -1 until update parses "status"; the buttons react only to 0, 1 and 2.
	 */
	private int iStatus = -1; // 活动状态 0未开始 1正在进行 2已经结束
	/**
	 * Set true by checkIfHasJoined when the server answers "true", and kept in step by
	 * onJoinResult and by a successful leave in exitActivity.
	 */
	private boolean isInActivity = false;  //当前活动是否已经参与
	/**
	 * Only set when the event reply has an article_id; without it the finished-event buttons open
	 * nothing.
	 */
	private String articleId = null; // 活动对应的trip id

	private Button btnSend = null;
	private EditText etSend = null;
	/**
	 * Set by a row's reply button to that comment's pid and sent as the parent of the next
	 * comment; sendComment clears it after a successful send, and null means a plain comment.
	 */
	private String currPid = null; // 要评论的主贴id
	private String currUserName = null;

	/**
	 * Header view inflated by initHeadView; the header field views below are found inside it, so
	 * they stay null until the first load has finished.
	 */
	private View lyMapView = null;
	private TextView tvTitle = null;
	private TextView tvSponsor = null;
	private TextView tvJoinCount = null;
	private Button btnViewMap = null;
	private TextView tvDepartureCity = null;
	private TextView tvDestCity = null;
	private TextView tvDepartureTime = null;
	private TextView tvAssemblePlace = null;
	private TextView tvKiloMetres = null;
	private TextView tvEstimateTime = null;
	private TextView tvQQ = null;
	private TextView tvTel = null;
	private TextView tvDes = null;
	private TextView tvPostCount = null;
	private ImageView headImg = null;

	/**
	 * Only handler reads and sets it, so a reload started after a comment reuses the existing
	 * header and map.
	 */
	private boolean isHeaderSetted = false; // 防止重复设置Header

	/**
	 * Created by initHandler and given to DownloadFile; its message 1 means the KML has been saved
	 * to sTempKml.
	 */
	private Handler mHandler = null;
	/**
	 * Local path the KML is downloaded to, under the app directory's temp folder; the view-map
	 * button passes it to the map page.
	 */
	private String sTempKml = null;
	/**
	 * URL of the first kml entry in the event reply; a non-empty value selects the header with the
	 * map.
	 */
	private String sKmlFileName = null;

	private AMap aMap = null; // 地图
	private Polyline trackLineHistory = null;
	/**
	 * Camera builder made in initMap with zero bearing and tilt; showMap sets zoom and target on
	 * it before each move.
	 */
	private CameraPosition.Builder locBuilder = null;
	/**
	 * Starts at 14 and follows the user's zoom through the camera listener, so a redraw keeps the
	 * zoom the user chose.
	 */
	private float mapLevel = 14; // 地图显示级别
	private PolylineOptions lineOptions = null;
	private PolylineOptions lineOptionsHistory = null;
	/**
	 * Filled by parseKmlFile and drawn by showMap; parseKmlFile clears both lists before each
	 * parse.
	 */
	private ArrayList<LatLng> listTrackHistory = new ArrayList<LatLng>();
	private ArrayList<MarkerOptions> listMarkersHistory = new ArrayList<MarkerOptions>();
	/**
	 * Camera target chosen by showMap: the first marker, or else the first track point.
	 */
	private LatLng gpCenter = null;

	private UiSettings mUiSettings = null;
	private SupportMapFragment mapManager = null;

	/**
	 * Runs on the main thread after MyRunnable, including the reload started by each successful
	 * comment; the isHeaderSetted guard keeps the header and map from being added twice.
	 */
	Handler handler = new Handler() {//将从网络加载到的数据更新到列表
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			//先判断是否有KML文件，有，是一种布局，没有，又是一种布局
			if (isHeaderSetted == false) {
				// initHandler must run before downLoadKml, which does nothing while mHandler is
				// null; initMap runs first so the map exists when the download message arrives.
				if (!MyGlobal.isStringNull(sKmlFileName)) {
					initHeadView(1); // 有灰色地图区域            加载列表头部
					initMap(); // 初始化地图
					initHandler(); //初始化Handler
					downLoadKml(); // 下载Kml文件
				} else {
					initHeadView(0);
				}

				// Must follow initHeadView, since it writes into the views that call just found.
				setHeaderView();
				isHeaderSetted = true;
			}

			// Copies the comments the worker put in list into list_data and refreshes the adapter.
			updateList(); //给apater赋值并更新数据
			activity_is_follow();
			mdialog.dismiss();

		}
	};
	/**
	 * Used by the load-more and refresh runnables; it only rebinds the list and leaves the header
	 * alone.
	 */
	Handler handler3 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			updateList();//给adapter赋值并且更新数据
		}
	};
	/**
	 * Receives the result of startactivity: 0 shows a failure toast, 1 marks the event started and
	 * leaves for the riding tab. Either way the dialog shown by startActivity is closed.
	 */
	Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) { //弹出activity is failed 
				Toast.makeText(ActivityDetailsActivity.this, "开始活动失败", Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				btnStart.setText("活动已开始");
				btnStart.setEnabled(false);
				/**
				 * 开始骑行，设置app中的RideData以及当前状态信息, 然后跳转到Live 页
				 */
				app.rideLog.reset(app.getUid());
				if (app != null) {
					app.setRidingState(1);
					// Names the track file from the event title and today's date; see setKmlName.
					setKmlName();
				}

				// Asks the track page to reload the next time it is shown.
				TrackActivity.needRefresh = true;
				if (BicycleTravelActivity.instance != null) {
					BicycleTravelActivity.instance.jumpPage(true); // 跳转到"骑行"页
				}
				// The caller can use RESULT_OK to tell that a ride was started from this page.
				setResult(RESULT_OK); // 设置返回值
				// The page closes after a start; the caller sees RESULT_OK.
				finish();
			}

			mdialog.dismiss();
		}
	};

	/**
	 * Evaluated once when the page object is built; getCurrDay makes its own formatter at each
	 * call.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Date curDate = new Date(System.currentTimeMillis());//获取当前时间  
	String nowTime = formatter.format(curDate);

	/**
	 * Looks up the map fragment once and hides its zoom buttons; the camera listener copies each
	 * zoom change into mapLevel so showMap keeps it.
	 */
	private void initMap() {
		if (aMap == null) {
			if (mapManager == null) {
				mapManager = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps_view_activity));
			}
			if (mapManager != null) {
				aMap = mapManager.getMap();
			}

			mUiSettings = aMap.getUiSettings(); // 获取UiSettings 实例
			mUiSettings.setZoomControlsEnabled(false); // 设置缩放按钮不可见
		}

		if (aMap != null) {
			// Bearing and tilt stay 0 for every later camera move, since showMap only changes zoom
			// and target on this builder.
			locBuilder = new CameraPosition.Builder().zoom(mapLevel).bearing(0).tilt(0);
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
				public void onCameraChangeFinish(CameraPosition position) {

				}
				public void onCameraChange(CameraPosition position) {
					mapLevel = position.zoom;
				}
			});
		}
	}

	/**
	 * Example: title "Ride" gives "Ride_" followed by the eight-digit day from getCurrDay; a null
	 * or empty title gives only the eight digits.
	 */
	private void setKmlName() {
		if (!MyGlobal.isStringNull(title)) {
			app.rideLog.setKmlName(title + "_" + getCurrDay(), app.getUid());
		} else {
			app.rideLog.setKmlName(getCurrDay(), app.getUid());
		}
	}

	/**
	 * Returns today's date in the device's default time zone as eight digits, year then month then
	 * day.
	 */
	private String getCurrDay() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(System.currentTimeMillis()); //获取当前时间  
		String nowTime = formatter.format(curDate);
		return nowTime;
	}
	/**
	 * Binds the top bar buttons, sets up the list and shows a loading dialog that handler closes;
	 * without a network the dialog closes at once and nothing is loaded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//设置
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_huodong_details);

		app = (BikeCeoApp) this.getApplication();
		instance = this;
		uid = app.getUid();
		//是否需要传UID进来判断是否关注了。是否已经参加过
		Bundle intent = getIntent().getExtras();
		// When CommentPage.need_intent_uid is set, the caller's uid extra replaces the app's user
		// id; onDestroy resets that flag.
		if (CommentPage.need_intent_uid) {
			uid = intent.getString("uid");
		}
		Log.i("uid", "" + uid);
		//小组无uid传进来      获得aid。aid用于各方面请求服务器数据
		aid = intent.getString("aid");
		remid_id = intent.getString("remid_id");
		remind_status = intent.getString("remind_status");
		// Sets the image loader mode before any avatar is requested by the header or the rows.
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);

		//返回按钮
		returnBut = (Button) findViewById(R.id.read_function_returnBut);
		followBut = (Button) findViewById(R.id.read_function_followBut);
		btnSend = (Button) findViewById(R.id.btn_comment_activity);
		etSend = (EditText) findViewById(R.id.tv_comment_activity);
		btnViewData = (Button) findViewById(R.id.btn_view_activity_data);
		MyListener listener = new MyListener();
		followBut.setOnClickListener(listener);
		returnBut.setOnClickListener(listener);
		btnSend.setOnClickListener(listener);
		btnViewData.setOnClickListener(listener);

		// initList must run before MyRunnable posts, because handler adds the header to listView
		// and binds the adapter.
		initList();// 初始化list

		mdialog = ProgressDialog.show(ActivityDetailsActivity.this, "", "Loading. Please wait...", true);

		netlist.add(new Tool().isConnection(getApplicationContext()) ? "1" : "0");//判断是否有网络
		if (new Tool().isConnection(getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());//从网络加载数据
			thread.start();
		} else {
			mdialog.dismiss();
		}
	}

	//初始化list
	private void initList() {
		listView = (XListView1) this.findViewById(R.id.list_activity_comment);

		handler2 = new Handler();
		adapter = new MyBaseAdapter();
		list_data = new ArrayList<Map<String, Object>>();

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});

		// Enables the footer that triggers onLoadMore; onRefresh does nothing.
		listView.setPullLoadEnable(true);
		listView.setXListViewListener1(new XListView1.IXListViewListener1() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// Waits two seconds on the main thread, then starts MyRunnable2 if online; onLoad
				// stops the footer right after the thread starts, not when the comments arrive.
				handler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (new Tool().isConnection(ActivityDetailsActivity.this.getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable2());
							thread.start();
						} else {
							Toast.makeText(ActivityDetailsActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}

						onLoad();
					}
				}, 2000);
			}
		});
	}

	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
	}

	//从网络服务器获得数据     网络请求服务器数据
	public void update() {
		String response = null;
		try {
			response = api.get_activity_by_aid(aid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//说明我的数据请求成功了
		if (response != null && !response.equals("false")) {
			try {
				//将API里获得的数据封装成一个个的对象
				JSONObject oject = new JSONObject(response);
				head = oject.getString("avatar");
				// article_id is optional; the other keys read below are required by getString.
				if (oject.has("article_id")) {
					articleId = oject.getString("article_id");
				}
				user_name = oject.getString("user_name");
				title = oject.getString("title");

				destination_place = oject.getString("destination_place");
				kilometers = oject.getString("kilometers");
				assembling_place = oject.getString("assembling_place");
				estimate_time = oject.getString("estimate_time");
				content0 = oject.getString("content");

				strQQ = oject.getString("qq");
				strTel = oject.getString("tel");

				departure_city = oject.getString("departure_city");
				departure_time = oject.getLong("departure_time");

				follow_count = oject.getString("follow_count");
				post_count = oject.getString("post_count");
				apply_count = oject.getString("apply_count");
				fuid = oject.getString("uid");
				// An empty status leaves iStatus at its previous value, which is -1 on the first
				// load.
				String status = oject.getString("status");
				if (status != null && !status.equals("")) {
					iStatus = Integer.valueOf(status);
				}
				// Only the first entry's url is used; an empty value or "[]" means no track and
				// the header without a map.
				String kml = oject.getString("kml");
				if (kml != null && !kml.equals("") && !kml.equals("[]")) {
					JSONArray json = new JSONArray(kml);
					JSONObject object = json.getJSONObject(0);
					sKmlFileName = object.getString("url");
				}
				Log.i("说明", "" + content0);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		/**
		 * 将通过消息中心进入的并且是进入的消息，而非动态以及评论消息记为已读
		 */
		if (remind_status != null && remind_status.equals("0")) {
			My_API api = new My_API();
			try {
				api.setMsgHasRead(remid_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//获取服务器上的评论数据
	private void getComments(String start, String limit, String pid) {
		String response = null;
		try {
			response = api.get_comment_new(aid, start, limit, pid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		/*建立一个存放数据的list*/
		synchronized (this) {
		if (!MyGlobal.isStringNull(response)) {
			if (!bUpdateMore) {
				if (list == null) {
					list = new ArrayList<Map<String, Object>>();
				}
				list.clear();
			}
			Map<String, Object> map = new HashMap<String, Object>(); // 用户实体类对象
			if (!response.equals("false")) {
				try {
					JSONArray jsonArray = new JSONArray(response);//JSONArray对象
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>(); // 用map装载属性和值
						map.put("user_name", object.getString("user_name")); //String
						map.put("pid", object.getString("pid"));
						map.put("content", object.getString("content"));
						// Stored as Long because the adapter casts it back to Long for
						// Tool.get_publish_Time.
						map.put("create_time", object.getLong("create_time"));
						map.put("avatar", object.getString("avatar"));
						// The adapter hides rows of TYPE 1 and draws every other type as a
						// comment.
						map.put("TYPE", 2);  // 评论数据的类型

						list.add(map);
					}

					Log.i("list", "" + list.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		}

	}  //评论数据 结束


	//设置界面数据
	void setHeaderView() {
		if (tvTitle != null) { // 标题
			tvTitle.setText(title);
		}

		if (tvSponsor != null) { // 发起人
			tvSponsor.setText(user_name);
		}

		if (tvJoinCount != null) { // 参与人数
			tvJoinCount.setText(apply_count + "人加入");
		}

		if (tvDepartureCity != null) { // 出发地
			tvDepartureCity.setText(departure_city);
		}

		if (tvDestCity != null) { // 目的地
			tvDestCity.setText(destination_place);
		}

		try {
			// departure_time is a boxed Long that stays null if update stopped early; unboxing it
			// then throws, and the catch keeps the rest of the header filling.
			if (tvDepartureTime != null && departure_time > 0) { // 出发时间
				tvDepartureTime.setText(new Tool().get_Time(departure_time));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (tvAssemblePlace != null) { // 集合地点
			tvAssemblePlace.setText(assembling_place);
		}

		if (tvKiloMetres != null) { // 里程
			tvKiloMetres.setText(kilometers + "公里");
		}

		// Empty values leave the layout's own text in place.
		if (tvEstimateTime != null && !MyGlobal.isStringNull(estimate_time)) { // 预计时长
			tvEstimateTime.setText(estimate_time);
		}

		if (tvQQ != null && !MyGlobal.isStringNull(strQQ)) {
			tvQQ.setText(strQQ);
		}

		if (tvTel != null && !MyGlobal.isStringNull(strTel)) {
			tvTel.setText(strTel);
		}

		if (tvDes != null && !MyGlobal.isStringNull(content0)) {
			tvDes.setText(content0);
		}

		if (tvPostCount != null && !MyGlobal.isStringNull(post_count)) {
			tvPostCount.setText(post_count + "条评论");
		}

		// Passes the downloaded local KML path; before the download has set sTempKml the map page
		// opens without a track.
		if (btnViewMap != null) { // 查看地图按钮
			btnViewMap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ActivityDetailsActivity.this, TrackMapActivity.class);
					if (!MyGlobal.isStringNull(sTempKml)) {
						intent.putExtra("kml", sTempKml);
					}

					intent.putExtra("is_living", "0");
					startActivity(intent);
				}
			});
		}

		// 开始、查看按钮
		if (btnStart != null) {
			// Example: the organizer with iStatus 0 is asked to start, with 2 opens the trip, with
			// 1 gets nothing. Other users join or leave while the status is 0 or 1, and open the
			// trip at 2.
			btnStart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!MyGlobal.isStringNull(uid) && !MyGlobal.isStringNull(fuid) && uid.equals(fuid)) { // 活动版主
						if (iStatus == 0) { // 活动未开始
							startMyActivity();
						} else if (iStatus == 2) { // 活动已结束
							// The trip page needs both the trip id and the organizer id; without
							// them the click does nothing.
							if (!MyGlobal.isStringNull(articleId) && !MyGlobal.isStringNull(fuid)) {
								goTripDetails(articleId, fuid);
							}
						}
					} else { // 一般用户
						if (iStatus == 0) { // 活动未开始
							if (!isInActivity) { // 未报名
								joinActivity(); // 参与活动
							} else { // 已经加入 
								exitActivity(); // 退出活动
							}
						} else if (iStatus == 1) {
							if (!isInActivity) { // 未报名
								joinActivity(); // 参与活动
							} else {
								exitActivity(); // 退出活动
							}
						} else if (iStatus == 2) { // 活动已结束
							if (!MyGlobal.isStringNull(articleId) && !MyGlobal.isStringNull(fuid)) {
								goTripDetails(articleId, fuid);
							}
						}
					}
				}
			});
		}

		// Only the organizer can use this button, to see who signed up; for others setBigButtons
		// disables it.
		if (btnJoin != null) { // 活动状态 
			btnJoin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!MyGlobal.isStringNull(uid) && !MyGlobal.isStringNull(fuid) && uid.equals(fuid)) { // 活动版主
						lookApplyList();
					}
				}
			});
		}

		if (headImg != null) {
			headImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the organizer's home page only when both HomePage and MineTabsActivity
					// allow it through their can_homepage flags.
					if (HomePage.can_homepage == true && MineTabsActivity.can_homepage == true) {
						Intent intent = new Intent(ActivityDetailsActivity.this, HomePage.class);
						intent.putExtra("fuid", fuid);
						intent.putExtra("tab", 2); // 活动版主
						startActivity(intent);
					}
				}
			});
		}

		if (!MyGlobal.isStringNull(head)) {
			imgDownloader.download(head, headImg);
		}

		// Runs last so the button states use the iStatus and isInActivity loaded with this header.
		setBigButtons();
	}

	// 版主开始活动
	private void startMyActivity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDetailsActivity.this);
		builder.setTitle("提示！");
		builder.setMessage("您确定开始此次活动吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity();
			}

		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	// 活动结束，跳转至Trip详情页
	private void goTripDetails(String aid, String fuid) {
		if (new Tool().isConnection(ActivityDetailsActivity.this.getApplicationContext())) {
			Intent intent = new Intent(this, TripDetailsActivity.class);
			intent.putExtra("aid", aid);// 点进来是什么活动获得aid就是什么活动。。
			intent.putExtra("fuid", fuid);
			startActivityForResult(intent, 6);
		}
	}

	/**
	 * 参与活动
	 */
	private void joinActivity() {
		if (MyGlobal.isStringNull(uid)) { // 尝试从app对象中获取用户uid
			uid = app.getUid();
		}

		if (!MyGlobal.isStringNull(uid)) { // 当前已登录
			mdialog = ProgressDialog.show(ActivityDetailsActivity.this, null, "Loading. Please wait...", true);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// 跳转到相应表单页
					Intent intent = new Intent(ActivityDetailsActivity.this, ActivityJoinActiviy.class);
					intent.putExtra("aid", aid);
					intent.putExtra("fuid", fuid);
					intent.putExtra("uid", uid);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);//应用运行时可以使两个画面合并，造成无缝衔接的感觉。
					mdialog.dismiss();
				}
			}, 1000);
		} else { // 还未登录
			go_to_login(); // 提示需要登录
		}
	}

	/**
	 * 确认是否退出活动
	 */
	private void exitActivity() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDetailsActivity.this);
		builder.setTitle("提示！");
		builder.setMessage("您确认退出活动吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exitLive(); // 如果正在骑行，退出骑行并上传活动数据到服务器
				String response = null;
				try {
					response = api.unApplyActivity(aid, uid);
					if (response.equals("true")) {
						isInActivity = false; // 设置当前为未报名状态
						apply_count = String.valueOf(Integer.valueOf(apply_count).intValue() - 1);
						tvJoinCount.setText(apply_count + "人加入");
						btnStart.setText("我要报名");
						Toast.makeText(ActivityDetailsActivity.this, "已成功退出活动", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(ActivityDetailsActivity.this, "退出活动失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * 退出骑行
	 */
	private void exitLive() {
		if (app != null) {
			app.getStatusFromServer();
			if (app.getRidingState() == 1) { // 正在骑行
				try {
					String uid = app.getUid();
					// Track file path: the app directory, then /data/kml/, then the ride log's kml
					// name for this user with ".kml".
					String kml = app.getAppDir() + "/data/kml/" + app.rideLog.getKmlName(uid) + ".kml"; //活动轨迹文件
					app.rideLog.getData(uid);
					String mileage = String.valueOf(app.rideLog.getMileage());
					String route_time = String.valueOf(app.rideLog.getRouteTime());
					String top_speed = String.valueOf(app.rideLog.getTopSpeed());
					String avg_speed = String.valueOf(app.rideLog.getAvgSpeed());
					String min_altitude = String.valueOf(app.rideLog.getMinAltitude());
					String max_altitude = String.valueOf(app.rideLog.getMaxAltitude());
					// The end time is now minus the default zone's raw offset, in seconds; at
					// UTC+8 it is 28800 less than the plain epoch seconds. The live ride's aid
					// comes from getAid, not the field.
					articleApi.finishLive(getAid(), uid, mileage, route_time, top_speed, avg_speed, min_altitude, max_altitude,
							kml, null, (System.currentTimeMillis() - TimeZone.getDefault().getRawOffset()) / 1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	//查看报名列表
	private void lookApplyList() {
		Intent intent = new Intent(this, ApplyListActivity.class);
		intent.putExtra("activity_id", aid);
		startActivity(intent);
	}

	/**
	 * Asks the server for the user's current live ride and returns its aid, or null when the reply
	 * is empty or cannot be parsed; the local aid hides the field of the same name.
	 */
	private String getAid() {
		String response = null;
		String aid = null;
		try {
			response = articleApi.getLiveDetails(uid);
			if (response != null && !response.equals("")) {
				JSONObject object = new JSONObject(response);
				aid = object.getString("aid");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return aid;
	}

	// 设置按钮状态
	public void setBigButtons() {
		if (btnStart != null && btnJoin != null) {
			// Overwrites any uid that came from the intent with the app's current user.
			uid = app.getUid(); // 当前用户ID
			if (!MyGlobal.isStringNull(uid) && !MyGlobal.isStringNull(fuid) && uid.equals(fuid)) { // 活动版主
				if (iStatus == 0) { // 活动未开始
					btnStart.setEnabled(true);
				} else if (iStatus == 1) { // 活动正在进行
					btnStart.setEnabled(false);
				} else if (iStatus == 2) { // 活动已经结束
					btnStart.setEnabled(true);
					btnStart.setText("查看旅途");
					btnViewData.setVisibility(View.VISIBLE); // 可以查看数据
				}
			} else { // 一般用户
				btnJoin.setEnabled(false);
				btnJoin.setTextColor(Color.rgb(120, 120, 120));

				if (iStatus == 0) { // 活动未开始
					btnJoin.setText("活动尚未开始");
					if (!isInActivity) {
						btnStart.setText("我要报名");
					} else {
						btnStart.setText("退出活动");
					}
				} else if (iStatus == 1) { // 活动正在进行
					btnJoin.setText("活动正在进行");
					if (!isInActivity) {
						btnStart.setText("我要报名");
					} else {
						btnStart.setText("退出活动");
					}
				} else if (iStatus == 2) { // 活动已经结束
					btnJoin.setText("活动已经结束");
					btnStart.setText("查看旅途");
					btnViewData.setVisibility(View.VISIBLE); // 可以查看数据
				}
			}
		}
	}

	//控件交互接口
	class MyListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v == returnBut) {
				ActivityDetailsActivity.this.finish();
			}

			if (new Tool().isConnection(ActivityDetailsActivity.this.getApplicationContext())) {
				if (v == followBut) { //收藏按纽
					// Follow and unfollow alternate on can_follow, which activity_is_follow set
					// from the server; each success flips it and swaps the button image.
					if (uid != null) { // 已登录
						if (can_follow == true) { //说明按钮可以点击
							String response2 = null;
							try {
								response2 = api.follow_artivity(aid, uid);
							} catch (Exception e2) {
								e2.printStackTrace();
							}
							if (response2 != null) {
								if (response2.equals("true")) {
									Toast.makeText(ActivityDetailsActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
									can_follow = false;
									followBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow_hot));
								} else {
									Toast.makeText(ActivityDetailsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(ActivityDetailsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
							}
							// Releases the API connection after each follow call, whatever the
							// reply.
							api.shutdownConnection(); // 释放资源
						} else {
							String response3 = null;
							try {
								response3 = api.un_follow_artivity(aid, uid);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							if (response3 != null) {
								if (response3.equals("true")) {
									Toast.makeText(ActivityDetailsActivity.this, "取消了收藏", Toast.LENGTH_SHORT).show();
									can_follow = true;
									followBut.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_follow_nor));
								} else {
									Toast.makeText(ActivityDetailsActivity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(ActivityDetailsActivity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
							}
							api.shutdownConnection(); // 释放资源
						}
					} else {
						go_to_login(); // 提示需要登录
					}
				} else if (v == headImg) {
					if (HomePage.can_homepage == true && MineTabsActivity.can_homepage == true) {
						Intent intent = new Intent(ActivityDetailsActivity.this, HomePage.class);
						intent.putExtra("fuid", fuid);
						intent.putExtra("tab", 2); // 活动版主
						startActivity(intent);
					}
				}

				else if (v == btnStart) {//判断是否可以开始活动
					// Only status 0 leads to the confirm dialog from this branch.
					if (iStatus != 0) {
						Toast.makeText(ActivityDetailsActivity.this, "您已经在直播中，无法开始活动，请退出直播再开始", Toast.LENGTH_SHORT).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDetailsActivity.this);
						builder.setTitle("提示！");
						builder.setMessage("您确定开始此次活动吗?");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity();
							}

						});
						builder.setNegativeButton("取消", null);
						builder.show();
					}

				} else if (v == btnLookTrack) {
					Intent intent = new Intent(ActivityDetailsActivity.this, TrackMapActivity.class);
					// Unlike the view-map button, this passes the remote KML URL under "url".
					if (sKmlFileName != null && !sKmlFileName.equals("")) {
						intent.putExtra("url", sKmlFileName);
					}
					intent.putExtra("is_living", "0");
					startActivity(intent);
				} else if (v == btnSend) {
					if (uid != null) { // 已登录
						sendComment();
					} else {
						go_to_login(); // 提示需要登录
					}
				} else if (v == btnViewData) {
					Intent intent1 = new Intent(ActivityDetailsActivity.this, HuodongDataActivity.class);
					intent1.putExtra("aid", aid);
					startActivity(intent1);
				}
			} else {
				Toast.makeText(ActivityDetailsActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	//线程运算子类   服务器数据请求与加载
	class MyRunnable implements Runnable {
		@Override
		public void run() {

			// Order matters: update sets fuid and iStatus, checkIfHasJoined sets isInActivity,
			// then the first ten comments load, and only then is handler told, so the header sees
			// all of them.
			update();
			checkIfHasJoined();
			bUpdateMore = false;
			getComments("0", "10", null);
			handler.sendEmptyMessage(1);//传递判断结果都页面
		}
	}

	/**
	 * Runs the blocking start call for startActivity; the result reaches handler1.
	 */
	class MyRunnable1 implements Runnable {
		@Override
		public void run() {
			startactivity();

		}

	}

	// 加载更多评论
	class MyRunnable2 implements Runnable {
		@Override
		public void run() {
			String pid = null;
			synchronized (ActivityDetailsActivity.this) {
				if (list_data.size() >= 1) {
					pid = list_data.get(list_data.size() - 1).get("pid").toString();
				}
			}
			if (pid != null) {
				bUpdateMore = true;
				getComments("0", "10", pid);
				handler3.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Reloads the first ten comments, replacing list, then rebinds the list through handler3.
	 */
	class MyRunnable3 implements Runnable {//下拉刷新
		@Override
		public void run() {
			bUpdateMore = false;
			getComments("0", "10", null);
			handler3.sendEmptyMessage(0);
		}
	}

	//使用baseAdapter控件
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The holder caches only the avatar view; the other views are looked up on every call.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_comment_activity, null);
				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.adapte_comment2_img);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}

			ImageView commentPic = (ImageView) convertView.findViewById(R.id.adapte_comment2_cimg);
			TextView user_name = (TextView) convertView.findViewById(R.id.adapte_comment2_username);
			TextView view = (TextView) convertView.findViewById(R.id.adapte_comment2_conetnt);
			TextView create_time = (TextView) convertView.findViewById(R.id.adapte_comment2_time);
			Button replyBut = (Button) convertView.findViewById(R.id.adapte_comment2_reply);

			LinearLayout inearLayout = (LinearLayout) convertView.findViewById(R.id.adapter_comment2_position0);
			RelativeLayout relativeLayout = (RelativeLayout) convertView.findViewById(R.id.adapter_comment2_position);

			//处理type 为 2的数据
			int type = (Integer) list_data.get(position).get("TYPE");
			Log.i("type", "" + type);
			if (type == 1) {
				inearLayout.setVisibility(View.GONE);
				relativeLayout.setVisibility(View.GONE);
			} else {// 处理评论数据 即图片在左右用户名在左等

				inearLayout.setVisibility(View.GONE);
				relativeLayout.setVisibility(View.VISIBLE);

				String sUserName = "";
				// Example: user "abc" gives sUserName "abc:  " (6 characters); the colour span
				// ends at index 5, covering "abc: ", and the text then has four spaces before the
				// content.
				sUserName = list_data.get(position).get("user_name").toString() + ":  ";
				String postContent = sUserName
						+ "  " + list_data.get(position).get("content").toString();
				SpannableString ss = new SpannableString(postContent);
				ss.setSpan(new ForegroundColorSpan(Color.rgb(103, 192, 206)), 0, sUserName.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				user_name.setText(ss);
				create_time.setText(new Tool().get_publish_Time((Long) (list_data.get(position).get("create_time"))));
				String url = list_data.get(position).get("avatar").toString();
				if (mHolder.imgHeader != null && !MyGlobal.isStringNull(url)) {
					imgDownloader.download(url, mHolder.imgHeader);
				}

				commentPic.setVisibility(View.GONE);
			}

			// 回复按钮
			replyBut.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (new Tool().isConnection(ActivityDetailsActivity.this.getApplicationContext())) {
						if (uid != null) {
							currPid = list_data.get(position).get("pid").toString();
							currUserName = list_data.get(position).get("user_name").toString();
							String str = "@" + currUserName + ":";
							etSend.setText(str);
							etSend.setSelection(str.length());
						} else {
							go_to_login();
						}
					} else {
						Toast.makeText(ActivityDetailsActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					}
				}
			});

			return convertView;
		}


		private class ViewHolder {
			public ImageView imgHeader = null;
		}

	}

	//辅助//
	private String formatTime(int iTiem) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(iTiem);
		String sTime = formatter.format(curDate);
		return sTime;
	}

	/**
	 * Copies list into list_data under the page lock; a null or empty list leaves list_data as it
	 * was, so a reply with no comments keeps the old rows on screen.
	 */
	private void updateList() { //更新列表

		synchronized (this) {
		if (list != null && list.size() > 0) {
			if (list_data == null) {
				list_data = new ArrayList<Map<String, Object>>();
			}
			if (list_data != null) {
				list_data.clear();
				list_data.addAll(list);
			}
		}
		}
		setAdapter();
	}

	//给控件赋值 listView
	public void setAdapter() {
		if (listView != null) {
			if (adapter == null) {
				adapter = new MyBaseAdapter();//采用baseAdapter控件
			}

			// The adapter is set on the first update and then notified.
			if (listView.getAdapter() == null) {
				listView.setAdapter(adapter);
			}
			adapter.notifyDataSetChanged();  //更新页面
		}
	}

	private void sendComment() {
		final String wrtieStr = etSend.getText().toString();
		if ((!wrtieStr.equals("")) && (!wrtieStr.equals("@" + currUserName + ":")) && (wrtieStr != null)) {
			mdialog = ProgressDialog.show(this, "", "正在发送...", true);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (!isreply) { //说明是第一个回复
						Log.i("Tab", "评论活动");
						String response = null;
						try {
							response = api.comment_artivity(aid, uid, "", wrtieStr, currPid);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (response != null) {
							if (!response.equals("false")) {
								mdialog.dismiss();
								currPid = null;
								currUserName = null;
								Toast.makeText(ActivityDetailsActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
								// 清空输入框
								etSend.setText("");
								//获取服务器的数据
								if (new Tool().isConnection(getApplicationContext())) {
									Thread thread = new Thread(new MyRunnable());
									thread.start();
								}

							} else {
								mdialog.dismiss();
								Toast.makeText(ActivityDetailsActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
							}
						} else {
							mdialog.dismiss();
						}
					}
				}
			}, 1000);
		} else {
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A private no-argument method, separate from the platform's startActivity(Intent); it shows a
	 * dialog and runs startactivity on a new thread.
	 */
	private void startActivity() {
		mdialog = ProgressDialog.show(this, "", "即将开始...", true);
		Thread thread = new Thread(new MyRunnable1());
		thread.start();
	}

	/**
	 * Runs on the MyRunnable1 worker thread. handler1 gets 1 for a non-empty response other than
	 * "false", and 0 otherwise.
	 */
	private void startactivity() {
		String response = null;
		try {
			response = api.startActivity(aid, uid);
			if (response != null && !response.equals("")) {
				if (response.equals("false")) {
					handler1.sendEmptyMessage(0);
				} else {
					handler1.sendEmptyMessage(1);
				}
			} else {
				handler1.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
			handler1.sendEmptyMessage(0);
		}

	}

	//关注活动是否已经收藏过了活动
	public void activity_is_follow() {
		String response = null;
		try {
			response = api.artivity_is_or_not_follow(aid, uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			if (response.equals("true")) {
				can_follow = false;
				followBut.setBackgroundDrawable(ActivityDetailsActivity.this.getResources().getDrawable(R.drawable.btn_follow_hot));
			} else {
				can_follow = true;
				followBut.setBackgroundDrawable(ActivityDetailsActivity.this.getResources().getDrawable(R.drawable.btn_follow_nor));

			}
		}

		api.shutdownConnection(); // 释放资源
	}

	//用户账号未取出时候的处理方法
	public void go_to_login() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDetailsActivity.this);
		builder.setTitle("提示！");
		builder.setMessage("你尚未登录，不能加入活动中！现在登录!");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (BicycleTravelActivity.instance != null) {
					BicycleTravelActivity.instance.jump2LoginPage(); // 跳转到登录页
					setResult(RESULT_OK); // 设置返回值
					finish();// 关闭当前页面
				}
			}

		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	/**
	 * Runs on the worker; only a "true" reply sets isInActivity, so this never clears a flag set
	 * earlier.
	 */
	private void checkIfHasJoined() {
		String response = null;
		if (MyGlobal.isStringNull(uid)) { // 尝试从app对象中获取用户uid
			uid = app.getUid();
		}

		try {
			response = api.activity_is_or_not_apply(aid, uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!MyGlobal.isStringNull(response) && response.equals("true")) {
			isInActivity = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		CommentPage.need_intent_uid = false;
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Type 1 inflates the layout with the map area, 0 the one without; both use the same view ids,
	 * so the rest of the page treats them alike. Any other type inflates nothing and adds no
	 * header.
	 */
	private void initHeadView(int type) {//初始化文件布局
		if (type == 1) {
			lyMapView = LayoutInflater.from(this).inflate(R.layout.headview_activity, null);

			headImg = (ImageView) lyMapView.findViewById(R.id.img_hv_activity_header);
			tvTitle = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_title);
			tvSponsor = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_sponsor);
			tvJoinCount = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_join_count);
			btnViewMap = (Button) lyMapView.findViewById(R.id.btn_activity_view_map);
			tvDepartureCity = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_departure_city);
			tvDestCity = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_dest_city);
			tvDepartureTime = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_departure_time);
			tvAssemblePlace = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_assembling_place);
			tvKiloMetres = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_kilometers);
			tvEstimateTime = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_estimate_time);
			tvQQ = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_qq);
			tvTel = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_tel);
			tvDes = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_desc);
			tvPostCount = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_post_count);
			btnJoin = (Button) lyMapView.findViewById(R.id.btn_hv_activity_join);
			btnStart = (Button) lyMapView.findViewById(R.id.btn_hv_activity_start);
		} else if (type == 0) {
			lyMapView = LayoutInflater.from(this).inflate(R.layout.headview_activity1, null);

			headImg = (ImageView) lyMapView.findViewById(R.id.img_hv_activity_header);
			tvTitle = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_title);
			tvSponsor = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_sponsor);
			tvJoinCount = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_join_count);
			btnViewMap = (Button) lyMapView.findViewById(R.id.btn_activity_view_map);
			tvDepartureCity = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_departure_city);
			tvDestCity = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_dest_city);
			tvDepartureTime = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_departure_time);
			tvAssemblePlace = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_assembling_place);
			tvKiloMetres = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_kilometers);
			tvEstimateTime = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_estimate_time);
			tvQQ = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_qq);
			tvTel = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_tel);
			tvDes = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_desc);
			tvPostCount = (TextView) lyMapView.findViewById(R.id.tv_hv_activity_post_count);
			btnJoin = (Button) lyMapView.findViewById(R.id.btn_hv_activity_join);
			btnStart = (Button) lyMapView.findViewById(R.id.btn_hv_activity_start);
		}

		if (listView != null && lyMapView != null) {
			listView.addHeaderView(lyMapView);
		}
	}

	/**
	 * Message 1 from the download parses sTempKml and redraws the map; message 0 is ignored.
	 */
	private void initHandler() {
		mHandler = null;
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == 0) {

				} else if (msg.what == 1) {
					String sKmlName = sTempKml;
					if (sKmlName != null) {
						parseKmlFile(sKmlName);

						showMap();
					}
				}
			}
		};
	}

	/**
	 * Rebuilds both lists from the local KML through the app's XKml. Track text is space-separated
	 * points of lon,lat,alt; for example "120.1,30.2,15" becomes LatLng(30.2, 120.1). Points
	 * without exactly three parts or with bad numbers are skipped.
	 */
	public void parseKmlFile(String kmlFile) {
		if (listMarkersHistory == null) {
			listMarkersHistory = new ArrayList<MarkerOptions>();
		}
		listMarkersHistory.clear();

		if (listTrackHistory == null) {
			listTrackHistory = new ArrayList<LatLng>();
		}
		listTrackHistory.clear();

		if (app != null) {
			XKml xkml = app.getXkml();
			if (xkml != null) {
				String sKmlOpened = kmlFile;
				if (sKmlOpened != null) {
					String sTrack = null;
					try {
						sTrack = xkml.GetTrack(sKmlOpened);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (sTrack != null && !sTrack.equals("")) {
						String[] sarrTrack = sTrack.split(" ");
						for (int i = 0; i < sarrTrack.length; i++) {
							try {
								String sCoordinate = sarrTrack[i];
								String[] sarrPointCoordinate = sCoordinate.split(",");
								if (sarrPointCoordinate.length == 3) {
									String sPointLat = fixString(sarrPointCoordinate[1]);
									String sPointLon = fixString(sarrPointCoordinate[0]);
									String sPointAlti = fixString(sarrPointCoordinate[2]); // 高度
									listTrackHistory.add(new LatLng(Double.parseDouble(sPointLat), Double.parseDouble(sPointLon)));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// Interest points come as runs like "[120.1,30.2,15:Gate:x]"; splitting on "]"
					// and dropping each piece's first character leaves "120.1,30.2,15:Gate:x", and
					// only pieces with three parts and three coordinates become markers titled
					// with the middle part.
					String sMarks = xkml.GetInterestPoints(sKmlOpened);
					if (sMarks != null && !sMarks.equals("")) {
						Drawable icon = getResources().getDrawable(R.drawable.ic_mark_blue);
						String[] sTemp = sMarks.split("]");
						for (int i = 0; i < sTemp.length; i++) {
							String sPointInf = sTemp[i].substring(1);
							String[] sarrCoordinates = sPointInf.split(":");
							if (sarrCoordinates.length == 3) {
								String sCoordinate = sarrCoordinates[0];
								String sPointName = sarrCoordinates[1];
								String s = sarrCoordinates[2];
								String[] sarrPointCoordinates = sCoordinate.split(",");
								if (sarrPointCoordinates.length == 3) {
									String sPointLat = fixString(sarrPointCoordinates[1]);
									String sPointLon = fixString(sarrPointCoordinates[0]);
									String sPointAlti = fixString(sarrPointCoordinates[2]);
									LatLng point = new LatLng(Double.parseDouble(sPointLat), Double.parseDouble(sPointLon));

									MarkerOptions maker_option = new MarkerOptions();
									maker_option.position(point);
									maker_option.title(sPointName);
									maker_option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_blue));
									maker_option.draggable(true);
									listMarkersHistory.add(maker_option);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Drops the characters before the first digit but a minus sign, so " 120.1" becomes "120.1". A string that
	 * already starts with a digit is returned unchanged.
	 */
	private String fixString(String s) {
		String sFixed = null;
		int nFirstNum = getFirstNum(s);
		if(nFirstNum > 0 && s.charAt(nFirstNum - 1) == '-')
			nFirstNum--;
		if (nFirstNum == 0) {
			sFixed = s;
		} else {
			sFixed = s.substring(nFirstNum);
		}

		return sFixed;
	}

	/**
	 * Returns the index of the first ASCII digit (codes 48 to 57, '0' to '9'), or -1 for null,
	 * empty or digit-free input.
	 */
	private int getFirstNum(String s) {
		int nFirstNum = -1;
		if (s == null || s.length() == 0) {
			return nFirstNum;
		}

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= 48 && c <= 57) {
				nFirstNum = i;
				break;
			}
		}

		return nFirstNum;
	}

	/**
	 * Clears the map, adds a marker for each interest point, draws the track when it has at least
	 * two points, and moves the camera to the first marker, or else the first track point, at the
	 * current zoom.
	 */
	private void showMap() {
		if (aMap != null) {
			aMap.clear();
			gpCenter = null;
			if (listMarkersHistory.size() > 0) {
				int size = listMarkersHistory.size();
				gpCenter = listMarkersHistory.get(0).getPosition();
				for (int i = 0; i < size; i++) {
					LatLng marker = new LatLng(listMarkersHistory.get(i).getPosition().latitude, listMarkersHistory.get(i).getPosition().longitude);
					aMap.addMarker(new MarkerOptions().position(marker).title(listMarkersHistory.get(i).getTitle()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_blue)).draggable(true));
				}
			}

			if (listTrackHistory.size() > 0) {
				if (gpCenter == null) {
					gpCenter = listTrackHistory.get(0);
				}

				if (listTrackHistory.size() > 1) {
					drawLine(listTrackHistory);
				}
			} else {
				int nTrackPtCount = listTrackHistory.size();
			}

			if (gpCenter != null) {
				CameraPosition currPosition = locBuilder.zoom(mapLevel).target(gpCenter).build();
				CameraUpdate update_came = CameraUpdateFactory.newCameraPosition(currPosition);
				aMap.moveCamera(update_came);
			}
		}
	}

	/**
	 * Removes the earlier track line before adding a new blue polyline of width 10, so repeated
	 * redraws never stack lines.
	 */
	private void drawLine(ArrayList<LatLng> arrPoints) {
		int size = arrPoints.size();
		if (size < 2) {
			return;
		}

		if (trackLineHistory != null) {
			trackLineHistory.remove();
			trackLineHistory = null;
		}

		lineOptionsHistory = new PolylineOptions();
		lineOptionsHistory.width(10);
		lineOptionsHistory.color(Color.BLUE);

		for (int i = 0; i < size; i++) {
			lineOptionsHistory.add(arrPoints.get(i));
		}

		if (trackLineHistory == null) {
			trackLineHistory = aMap.addPolyline(lineOptionsHistory);
		}
	}

	/**
	 * Does nothing unless initHandler ran. The file always goes to temp.kml in the app directory's
	 * temp folder, so each download overwrites the previous one; completion is reported to
	 * mHandler.
	 */
	private void downLoadKml() {
		// 下载kml文件到temp文件夹下，下载完成后由mHandler解析并显示轨迹
		if (mHandler != null) {
			String tempPath = app.getAppDir() + "/temp";
			File file = new File(tempPath);
			if (!file.exists()) {
				file.mkdir();
			}

			sTempKml = tempPath + "/temp.kml";
			DownloadFile downloader = new DownloadFile(sKmlFileName, sTempKml, mHandler);
			downloader.startDownload();
		}
	}

	/**
	 * Updates the joined flag, count and buttons only when the result differs from the current
	 * state, so a repeated report never counts twice. Example: count "5" and a success while not
	 * joined gives "6".
	 */
	public void onJoinResult(boolean isJoinSuccess) {
		if (isInActivity != isJoinSuccess) { // 之前的状态不一致才改变
			isInActivity = isJoinSuccess; // 同步数据
			if (isInActivity) { // 成功参加活动
				apply_count = String.valueOf(Integer.valueOf(apply_count).intValue() + 1);
				tvJoinCount.setText(apply_count + "人加入");
			} else { // 取消活动
				apply_count = String.valueOf(Integer.valueOf(apply_count).intValue() - 1);
				tvJoinCount.setText(apply_count + "人加入");
			}

			setBigButtons();
		}
	}

	/**
	 * Request code 6 comes from goTripDetails; a RESULT_OK there passes RESULT_OK on and closes
	 * this page as well.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 6 is the request code used by goTripDetails(). This page closes along with the trip
		// details page.
		if (resultCode == RESULT_OK) {
			if (requestCode == 6) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
