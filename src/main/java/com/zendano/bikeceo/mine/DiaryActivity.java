/*
 * Shows one riding diary: a header with the author, title, ride statistics and, when the diary has
 * a KML track, a small map of the route, followed by a paged list of diary sections. `init` reads
 * the intent extras and builds the header and list, then `MyRunnable` fetches the details and
 * first sections on a worker thread via `update`, starts the KML download if a track URL came
 * back, and posts to `handler`, which fills the header and copies `list` into the adapter's
 * `list_data` on the main thread. The finished download reaches `mHandler`, which parses the file
 * into markers and a polyline and draws them. Sharing, commenting, trip upload, KML saving and
 * deletion hang off the buttons and the popup menu, each running network or file work on its own
 * thread and reporting back through a handler.
 */
package com.zendano.bikeceo.mine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.activitys.CommentPage;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.DownloadFile;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.tools.TrackMapActivity;
import com.zendano.bikeceo.tools.XKml;
import com.zendano.bikeceo.trip.WXEntryActivity;
import com.zendano.bikeceo.trip.Write_Section;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.ImageShower;
import com.zendano.toolpackage.Tool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiaryActivity extends BaseActivity{
	/**
	 * Set to this activity in `init`; it is static, so it keeps pointing at the most recently
	 * created diary screen.
	 */
	public static DiaryActivity instance = null;
	BikeCeoApp app = null;
	private Button btnRetrun = null; 
	private Button btnMore = null;
	private Button btnShare = null;
	private Button btnUpload = null;
	private Button btnComment = null;
	private Button btnDownloadMap = null;
	private Button btnRecycle = null;
	private Button btnWriteMore = null;
	private FrameLayout lyList = null;
	private Bitmap bmpScreenShot = null;
	private ImageView imgMap = null;
	private MapView mapView = null;
    private AMap aMap = null;
    private Polyline trackLineHistory = null;
    private CameraPosition.Builder locBuilder = null;
    /**
     * Zoom used every time `showMap` places the camera; the camera-change listener in `initMap`
     * overwrites it, so a redraw keeps the current zoom.
     */
    private float mapLevel = 16;
    private LatLng currPoint = null;
    private LatLng livePoint = null;
	private Marker mylocMaker = null;
	private Marker livelocMaker = null;
    private LatLng gpCenter = null;
    private UiSettings mUiSettings = null;
    private int screenWidth = 0;
    private int pictureHeight = 0;
    private Bitmap mBitmap = null;
    /**
     * Becomes true once a map screenshot has arrived; after that, scrolling no longer asks for
     * one, and sharing skips straight to capturing the list.
     */
    private boolean hasScreenGetted = false;
    /**
     * Track points and interest-point markers filled by `parseKmlFile` and read by `showMap`; both
     * lists are cleared at the start of every parse.
     */
    private ArrayList<LatLng> listTrackHistory = new ArrayList<LatLng>();
	private ArrayList<MarkerOptions> listMarkersHistory = new ArrayList<MarkerOptions>();
	private ArrayList<Marker> listMarkers = new ArrayList<Marker>();
	private PolylineOptions lineOptionsHistory = null;
	private Handler mHandler = null;
	/**
	 * Local path of the downloaded KML; it is set when the download starts, and `MyRunnable` skips
	 * a new download while it is set.
	 */
	private String sTempKml = null;
	private String aid;
	private String fuid = null;
	private String avatar;
	private String title;
	private String followCount = null;
	private String createTime = null;
	private String milegage;
	private String milleage;
	private String time_taste;
	private String duration;
	private String top_speed;
	private String avg_speed;
	private String altitude;
	private String alitude;
	private String date;
	private String kml;
	private String sid;
	
	private LinearLayout lyRoute = null;
	private View lyMapView = null;
	/**
	 * Remote URL of the first KML entry of the diary; each successful `update` resets it to null
	 * before reading it again.
	 */
	private String sKmlFileName = null;
	private FrameLayout fyMap = null;
	
	private TextView tvFollowCount = null;
	private ImageView headImg = null;
	private TextView tvTitle = null;
	private TextView tvDate = null;
	private TextView tvMilegage = null;
	private TextView tvDuration = null;
	private TextView tvTopSpeed = null;
	private TextView tvAvgSpeed = null;
	private TextView tvAltitude = null;
	private Button btnViewMap = null;
	
	private XListView1 listview = null;
	/**
	 * `list` is filled on worker threads by `getSectionData`, while `list_data` is the adapter's
	 * copy, replaced only on the main thread in `handler`.
	 */
	private List<Map<String, Object>> list = null;
	private List<Map<String, Object>> list_data = null;
	private ProgressBar mDialog = null;
	private MyBaseAdapter adapter = null;
	private ProgressDialog pDialog = null;
	
	private String postCount = null;
	private String is_section = null;
	private String uid = null;
	private String is_route = null;
	private String is_kml = null;
	private String remid_id = null;
	private String remind_status = null;
	
	private ImageDownloader imgDownloader = new ImageDownloader();
	
	private Handler handler1 = null;
	/**
	 * Cursor for load-more: the index and section id of the last row shown, passed as the `sid` of
	 * the next page request.
	 */
	private int lastPosition = 0;
	private String lastsid = null;
	private Article_API articleApi = new Article_API();
	
	/**
	 * Size of each row's picture: screen width minus 10 dp wide, with two thirds of that as the
	 * height, computed in `reMeasureView`.
	 */
	private int gridItemWidth = 0;
	private int gridItemHeigh = 0;
	
	private String shareContent = "";
	private String shareImg = "";
	/**
	 * One decimal place, used for distance and speeds; for example, 15.26 formats as "15.3" and 5
	 * as "5.0".
	 */
	DecimalFormat df2 = new DecimalFormat( "###0.0");
	
	private String userName = null;
	/**
	 * True until the first result reaches `handler`; that pass is the one that builds the header,
	 * sets the owner buttons and attaches the adapter.
	 */
	private boolean isLoadFirst = true;
	
	/**
	 * Written by the delete thread and read by `handlerRecycle` after the thread posts its
	 * message.
	 */
	private boolean recycleOk = false;
	private ProgressDialog mdialog = null;
	
	private View popView = null;;
	private PopupWindow pWindow = null;
	/**
	 * Placeholder until `initView` replaces it with the real display density; it scales the popup
	 * size and offset.
	 */
	private float density = 1.5F;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary);
		
		init(savedInstanceState);
	}
	
	@Override
	protected void onDestroy(){
		// The map view needs every lifecycle call forwarded to it; `mapView` stays null when the
		// header was built without a map.
		if(mapView!=null){
			mapView.onDestroy();
		}
		// Frees the last map screenshot, which `doScreen` keeps in `mBitmap`.
		if(MyGlobal.isBitmapEnable(mBitmap)){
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
	
	/*
	 *****************************************************************************************
	 * init values
	 * */
	private void init(Bundle savedInstanceState){
		app = (BikeCeoApp)getApplication();
		instance = this;
		
		// Id of the signed-in user, compared with the diary owner `fuid` to decide which menu
		// entries are usable.
		uid = app.getUid();		
		// Extras come from the screen that opened this one; `aid` identifies the diary, and the
		// other keys may be absent and are filled later from the server.
		Bundle extras = getIntent().getExtras();
		aid = extras.getString("aid");
		fuid = extras.getString("fuid");
		is_route = extras.getString("is_route");
		is_kml = extras.getString("is_kml");
		remid_id = extras.getString("remid_id");
		remind_status = extras.getString("remind_status");
		
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// Two thirds of the width, for example 720 for a 1080-pixel screen; `reMeasureView` then
		// sets `screenWidth` again from the display metrics.
		pictureHeight = (int)(screenWidth/1.5);
		
		reMeasureView();
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initHandler();
		// `initView` must run before `initList`, because `initList` attaches the header view that
		// `initView` inflates.
		initView(savedInstanceState);
		initList();
		// The first load runs only with a network connection; otherwise `handler` is never called,
		// so the loading bar stays up and the adapter is never set.
		if(new Tool().isConnection(getApplicationContext())) {
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		}
	}
	
	private void reMeasureView(){
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		float des = dm.density;			
		screenWidth = dm.widthPixels;
		// For example, 1080 px at density 3 gives rows 1050 px wide and 700 px high.
		gridItemWidth = (int)(screenWidth - 10 * des);
		gridItemHeigh = gridItemWidth * 2 / 3;	
	}
	
	private void initView(Bundle savedInstanceState){
		density = getDensity();
		
		lyList = (FrameLayout)findViewById(R.id.fy_diary_listView);
		btnRetrun = (Button)findViewById(R.id.btn_diary_return);
		btnShare = (Button)findViewById(R.id.btn_diary_share);
		btnComment = (Button)findViewById(R.id.btn_diary_comment);
		btnMore = (Button)findViewById(R.id.btn_diary_more);
		
		// Assigns the four popup-menu buttons, so it has to come before the listener setup below;
		// before it, those fields are still null.
		initPopWindow();
		
		MyListener listener = new MyListener();
		btnRetrun.setOnClickListener(listener);
		btnShare.setOnClickListener(listener);
		btnComment.setOnClickListener(listener);
		btnMore.setOnClickListener(listener);
		if(btnUpload!=null){
			btnUpload.setOnClickListener(listener);
		}
		
		if(btnDownloadMap!=null){
			btnDownloadMap.setOnClickListener(listener);
		}
		
		if(btnRecycle!=null){
			btnRecycle.setOnClickListener(listener);
		}
		
		if(btnWriteMore!=null){
			btnWriteMore.setOnClickListener(listener);
		}
		
		listview = (XListView1)findViewById(R.id.diary_listView); 
		mDialog = (ProgressBar)findViewById(R.id.pbar_diary_loading);
		
		setOwnerButtons();
		
		// An `is_kml` of "1" selects the header with a map; any other value, or none, gives the
		// plain header and greys out the KML download entry.
		if(MyGlobal.isStringNull(is_kml)||!is_kml.equals("1")){
			initHeadView(0);
			if(btnDownloadMap!=null){
				btnDownloadMap.setEnabled(false);
				btnDownloadMap.setTextColor(Color.rgb(128, 128, 128));
			}
		}else{			
			initMapHeader(savedInstanceState);
		}
	}
	
	/**
	 * Runs with the extras, and again once the diary has loaded, since not every caller passes fuid.
	 */
	private void setOwnerButtons(){
		// Owner entries are enabled only when both ids are present and equal; for example, fuid
		// "12" with uid "12" turns them white and usable, and a missing uid greys them out.
		if(MyGlobal.isStringNull(fuid)||MyGlobal.isStringNull(uid)||!fuid.equals(uid)){
			if(btnUpload!=null){
				btnUpload.setEnabled(false);
				btnUpload.setTextColor(Color.rgb(128, 128, 128));
			}
			
			if(btnRecycle!=null){
				btnRecycle.setEnabled(false);
				btnRecycle.setTextColor(Color.rgb(128, 128, 128));
			}
			
			if(btnWriteMore!=null){
				btnWriteMore.setEnabled(false);
				btnWriteMore.setTextColor(Color.rgb(128, 128, 128));
			}
		}else{
			if(btnWriteMore!=null){
				btnWriteMore.setEnabled(true);
				btnWriteMore.setTextColor(Color.rgb(255, 255, 255));
			}
			
			if(btnUpload!=null){
				btnUpload.setEnabled(true);
				btnUpload.setTextColor(Color.rgb(255, 255, 255));
			}
			
			if(btnRecycle!=null){
				btnRecycle.setEnabled(true);
				btnRecycle.setTextColor(Color.rgb(255, 255, 255));
			}
		}
	}
	
	/**
	 * The header with the route map, from the is_kml extra, or from the loaded diary when the
	 * caller did not pass it.
	 */
	private void initMapHeader(Bundle savedInstanceState){
		initHeadView(1);
		// The download entry was created in `initPopWindow`, so it exists by the time this header
		// is built.
		btnDownloadMap.setEnabled(true);
		btnDownloadMap.setTextColor(Color.rgb(255, 255, 255));
		initMap();
		if (mapView != null) {
			// When called from `handler` after the diary has loaded, the state bundle passed here
			// is null.
			mapView.onCreate(savedInstanceState);
		}
		if(btnViewMap!=null){
			btnViewMap.setOnClickListener(new MyListener());	
		}
	}
	
	private void initHeadView(int type){
		// Type 1 inflates the map layout, including the live map, its snapshot image and the
		// view-map button; type 0 inflates a layout without them, so those fields keep their
		// previous values.
		if(type==1){
			lyMapView = LayoutInflater.from(this).inflate(R.layout.headerview_article, null);
			fyMap = (FrameLayout)lyMapView.findViewById(R.id.ly_article_map);
			imgMap = (ImageView)lyMapView.findViewById(R.id.img_view_article);
			mapView = (MapView)lyMapView.findViewById(R.id.maps_view_article);		
			headImg = (ImageView)lyMapView.findViewById(R.id.img_hv_article_header);
			tvTitle = (TextView)lyMapView.findViewById(R.id.tv_hv_article_title);
			tvDate = (TextView)lyMapView.findViewById(R.id.tv_hv_article_create_time);
			tvFollowCount = (TextView)lyMapView.findViewById(R.id.tv_hv_article_follow_count);
			lyRoute = (LinearLayout)lyMapView.findViewById(R.id.ly_article_view_map_data);		
			tvMilegage = (TextView)lyMapView.findViewById(R.id.tv_hv_article_milegage);
			tvDuration = (TextView)lyMapView.findViewById(R.id.tv_hv_article_duration);
			tvTopSpeed = (TextView)lyMapView.findViewById(R.id.tv_hv_article_top_speed);
			tvAvgSpeed = (TextView)lyMapView.findViewById(R.id.tv_hv_article_avg_speed);
			tvAltitude = (TextView)lyMapView.findViewById(R.id.tv_hv_article_altitude);
			btnViewMap = (Button)lyMapView.findViewById(R.id.btn_article_view_map);
		}else if(type==0){
			lyMapView = LayoutInflater.from(this).inflate(R.layout.headerview_article1, null);
			headImg = (ImageView)lyMapView.findViewById(R.id.img_hv_article_header1);
			tvTitle = (TextView)lyMapView.findViewById(R.id.tv_hv_article_title1);
			tvDate = (TextView)lyMapView.findViewById(R.id.tv_hv_article_create_time1);
			tvFollowCount = (TextView)lyMapView.findViewById(R.id.tv_hv_article_follow_count1);
			lyRoute = (LinearLayout)lyMapView.findViewById(R.id.ly_article_view_map_data1);		
			tvMilegage = (TextView)lyMapView.findViewById(R.id.tv_hv_article_milegage1);
			tvDuration = (TextView)lyMapView.findViewById(R.id.tv_hv_article_duration1);
			tvTopSpeed = (TextView)lyMapView.findViewById(R.id.tv_hv_article_top_speed1);
			tvAvgSpeed = (TextView)lyMapView.findViewById(R.id.tv_hv_article_avg_speed1);
			tvAltitude = (TextView)lyMapView.findViewById(R.id.tv_hv_article_altitude1);
		}
	}
	
	private void initMap() {
		// The map object is fetched only once; the zoom controls and scroll gestures are turned
		// off, which leaves the header map at the camera that `showMap` sets.
		if (aMap == null) {
			if(mapView!=null){
				aMap = mapView.getMap();
			}
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(false);// 设置缩放按钮是否可见
			mUiSettings.setScrollGesturesEnabled(false);
		}

		if (aMap != null) {
			// Holds zoom, bearing and tilt; `showMap` adds the target and the current zoom every
			// time it moves the camera.
			locBuilder = new CameraPosition.Builder().zoom(mapLevel).bearing(0).tilt(0);
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
				@Override
				public void onCameraChangeFinish(CameraPosition position) {
					
				}

				@Override
				public void onCameraChange(CameraPosition position) {
					// Keeps the zoom the map is currently at, so a later `showMap` call keeps it.
					mapLevel = position.zoom;
				}
			}); 
		}
	}
	
	@SuppressLint("HandlerLeak") 
	private void initHandler(){
		mHandler = null;
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A `what` of 0 is ignored; a `what` of 1 parses the file at `sTempKml` and draws
				// it. This handler is the one given to `DownloadFile` in `downLoadKml`.
				if(msg.what == 0){
					
				}else if(msg.what == 1){
					String sKmlName = sTempKml;
					if(sKmlName!=null){
						parseKmlFile(sKmlName);
						// If the map header is not built yet, `aMap` is null and this draws
						// nothing; the parsed lists then wait for the `showMap` call in `handler`.
						showMap();		
					}
				}
			}			
		};
	}
	
	private void initList() {
		// Created on the main thread, so the delayed load-more task below runs on the UI thread.
		handler1 = new Handler(); 

		list_data = new ArrayList<Map<String, Object>>();
		adapter = new MyBaseAdapter();
		if(lyMapView!=null){
			// Added before `handler` sets the adapter; the `false` makes the header
			// non-selectable.
			listview.addHeaderView(lyMapView, null, false);
		}
		// 设置listview可以加载更多
		listview.setPullLoadEnable(true);
		listview.setXListViewListener1(new XListView1.IXListViewListener1() {

			//刷新操作
			@Override
			public void onRefresh() {
				
				
			}

			//加载更多
			@Override
			public void onLoadMore() {
				// After a 2-second delay, starts the next-page thread when a network is available.
				// `onLoad` then stops the footer indicator straight away, without waiting for that
				// thread.
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(new Tool().isConnection(getApplicationContext())) {
							Thread thread = new Thread(new MyRunnable1());
							thread.start();
						}else{
							Toast.makeText(DiaryActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}
		});
		
		//监听listview滑动状态
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The first scroll-state change takes a map screenshot, which then replaces the
				// live map in the header (see `showMap(false)`).
				if(!hasScreenGetted){//列表滑动时，对地图截屏
					doScreen(false);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}			
		});
	}
	
	
	private void setHeaderView(){
		// Route statistics are hidden when the diary has no route; `update` sets `is_route` to "1"
		// only when a route object came back.
		if(MyGlobal.isStringNull(is_route)||is_route.equals("0")){
			hideRouteView();
		}
		
		// Every header field is filled only when an avatar URL is present; without one, the views
		// keep their layout defaults and no click handler is set.
		if (avatar != null && !avatar.equals("")) {
			if (headImg != null && !MyGlobal.isStringNull(avatar)) {
				imgDownloader.download(avatar, headImg);
			}

			tvTitle.setText(title);

			if (!MyGlobal.isStringNull(followCount)) {
				tvFollowCount.setText(followCount + "人收藏");
			}

			if (!MyGlobal.isStringNull(createTime)) {
				// `create_time` from the server is read as a long number and turned into display
				// text by `get_publish_Time`.
				Long time = Long.parseLong(createTime);
				Tool tool = new Tool();
				String sDate = tool.get_publish_Time(time);
				if (!MyGlobal.isStringNull(sDate)) {
					tvDate.setText(sDate);
				}
			}

			if (tvMilegage != null && milegage != null) {
				try {
					// Converts meters to kilometers with one decimal, for example "15260" to
					// "15.3"; if parsing fails, the raw text is shown with "km".
					float fmileage = Float.valueOf(milegage);
					fmileage = fmileage / 1000.0F;
					milegage = df2.format(fmileage);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				String sMileage = milegage + "km";
				tvMilegage.setText(sMileage);
			}

			if (tvDuration != null && duration != null && !duration.equals("")) {
				// Duration is in seconds; fractions are dropped before the value is turned into
				// milliseconds, so "3725.6" becomes 3725 s and shows as "01:02:05".
				float duration1 = Float.valueOf(duration);
				Long lTime = (long) (int) duration1;
				String sDuration = millisTimeToDotFormat(lTime * 1000, false,
						false);
				tvDuration.setText(sDuration);
			}

			if (tvTopSpeed != null && top_speed != null) {
				try {
					float ftopspeed = Float.valueOf(top_speed);
					// Speeds are shown with one decimal; if the text does not parse, it is shown
					// unchanged with the unit.
					top_speed = df2.format(ftopspeed);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				String sTopSpeed = top_speed + "km/h";
				tvTopSpeed.setText(sTopSpeed);
			}

			if (tvAvgSpeed != null && avg_speed != null) {
				try {
					float favgspeed = Float.valueOf(avg_speed);
					avg_speed = df2.format(favgspeed);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				String sAvgSpeed = avg_speed + "km/h";
				tvAvgSpeed.setText(sAvgSpeed);
			}

			if (tvAltitude != null && altitude != null) {
				// `altitude` already holds "min~max" as built in `update`, for example "35~120m"
				// once the unit is added.
				String sAltitude = altitude + "m";
				tvAltitude.setText(sAltitude);
			}
			
			// Share text: a fixed phrase followed by the diary's article page, identified by
			// `aid`.
			shareContent = "一次精彩的骑行,分享自#单车掌柜# http://www.cycling-share.example/article.php?action=articleview&aid=" + aid;
			
			// The avatar opens the profile screen on tab 2 only while both screens' static
			// `can_homepage` flags are set.
			if(HomePage.can_homepage && MineTabsActivity.can_homepage){
				headImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(new Tool().isConnection(getApplicationContext())) {
							Intent intent = new Intent(DiaryActivity.this, HomePage.class);
							if(!MyGlobal.isStringNull(fuid)){
								intent.putExtra("fuid", fuid);
							}
							intent.putExtra("tab", 2);
							startActivity(intent);
						}else{
							Toast.makeText(DiaryActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}	
					}
				});
			}
		}
	}
	
	private void hideRouteView(){
		if(lyRoute!=null){
			lyRoute.setVisibility(View.GONE);
		}
	}
	
	private void downLoadKml(){
		if(mHandler!=null){
		    // Files go to a "temp" folder under the app directory, always with the same name, so
		    // each download replaces the previous file.
		    String tempPath = app.getAppDir() + "/" + "temp";
		    File file = new File(tempPath);
			if(!file.exists()){
				file.mkdir();
			}	    	    
		    sTempKml = tempPath + "/" + "temp.kml";	    
		    // Downloads from the remote URL to the local path and reports back through `mHandler`.
		    DownloadFile downloader = new DownloadFile(sKmlFileName, sTempKml, mHandler);
			downloader.startDownload();			
		}    		
	}
	
	/**
	 * Runs on the `MyRunnable` worker thread; it only writes fields and `list`, which the main
	 * thread reads after the message reaches `handler`.
	 */
	private void update() {
		String response = null;

		try {
			response = articleApi.getArticleDetails(3, aid);
			articleApi.shutdownConnection();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Both a null response (request failed) and the text "false" leave every field as it was.
		if (response != null && !response.equals("false")) {
			sKmlFileName = null;
			if(list==null){
				list = new ArrayList<Map<String, Object>>();
			}else{
				list.clear();
			}
			
			try {
				JSONObject obj = new JSONObject(response);
				// `fuid` and `aid` are taken from the server, which fills in an owner id that the
				// caller may not have passed.
				fuid = obj.getString("uid");
				avatar = obj.getString("avatar");
				title = obj.getString("title");
				aid = obj.getString("aid");
				
				if(obj.has("follow_count")){
					followCount = obj.getString("follow_count");
				}
				
				if(obj.has("create_time")){
					createTime =  obj.getString("create_time");
				}
				
				if(obj.has("post_count")){
					postCount = obj.getString("post_count");
				}
				
				if(obj.has("user_name")){
					userName = obj.getString("user_name");
				}
				
				String kml = obj.getString("kml");
				// `kml` is a JSON array, and only its first entry's URL is used; a non-empty array
				// also sets `is_kml`, so `handler` can build the map header.
				if(kml!=null&&!kml.equals("")&&!kml.equals("[]")){
					is_kml = "1";
					JSONArray jsonArray = new JSONArray(kml);
					JSONObject item = jsonArray.getJSONObject(0);
					sKmlFileName = item.getString("url");
				}
				is_section = obj.getString("is_section");
				String route =obj.getString("route");
				// `route` holds a JSON object unless the diary has none ("false" or empty); the
				// two altitudes are joined as "min~max", for example "35~120".
				if(!MyGlobal.isStringNull(route)&&!route.equals("false")){	
					JSONObject obj1 = new JSONObject(route);
					milegage = obj1.getString("mileage");
					duration = obj1.getString("route_time");
					top_speed = obj1.getString("top_speed");
					avg_speed = obj1.getString("avg_speed");
					String min_altitude = obj1.getString("min_altitude");
					String max_altitude = obj1.getString("max_altitude");
					altitude = min_altitude+"~" + max_altitude;
					is_route = "1";
				}else{
					is_route = "0"; 
				}
				
				Log.i("is_section", is_section);
				// The first page of 10 sections is fetched only when `is_section` is not "0". A
				// missing key anywhere above throws `JSONException` and skips everything after it.
				if(!is_section.equals("0")){
					getSections("0","10", null);
				}

				Log.i("list", list.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// When the screen was opened from an unread reminder (`remind_status` "0"), that reminder
		// is marked as read.
		if (remind_status != null && remind_status.equals("0")) {
			try {
				new My_API().setMsgHasRead(remid_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void updateMore(){
		// The `sid` of the last row shown is the cursor for the next page; with no rows loaded, no
		// request is made, but `handler` still refreshes.
		lastPosition = list_data.size() - 1;
		if(lastPosition>=0){
			Map<String, Object> map = list_data.get(lastPosition);
			lastsid = map.get("sid").toString();			
			getSections("0", "10", lastsid);
		}	
	}
	
	private void getSections(String start, String limit, String sid) {
		String response = null;

		try {
			response = articleApi.getArticleSections(3, aid, start, limit, sid);
			articleApi.shutdownConnection();		
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if(response != null && !response.equals("")){
			// A null `sid` means the first page, which replaces `list`; with a `sid`, the page is
			// appended.
			if(sid==null){
				getSectionData(response, false);
			}else{
				getSectionData(response, true);
			}				
		}
	}	
	
	@SuppressWarnings("deprecation")
	public void getSectionData(String sectionData, boolean updateMore) {
		// Each section becomes a map with the keys aid, sid, diary_time, diary_content, diary_pic
		// (first thumbnail) and big_pic (first full image); a missing picture is stored as "".
		if (list == null) {
			list = new ArrayList<Map<String, Object>>();
		}
		
		if(!updateMore){
			list.clear();
		}

		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(sectionData);
			// If one entry fails to parse, the exception ends the loop, and the rows added so far
			// stay in `list`.
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();

				JSONObject item = jsonArray.getJSONObject(i);
				Long create_time = item.getLong("create_time");
				map.put("aid", item.getString("aid"));
				map.put("sid", item.getString("sid"));
				Tool tool = new Tool();
				map.put("diary_time", tool.get_publish_Time(create_time));
				map.put("diary_content", item.getString("content"));

				String imgUrl = "";
				String thumbs = item.getString("thumb");
				// `thumb` is a JSON array held in a string; an empty array leaves `diary_pic` as
				// "".
				JSONArray jarr = new JSONArray(thumbs);
				if (jarr.length() > 0) {
					JSONObject item1 = jarr.getJSONObject(0);
					imgUrl = item1.getString("img");
				}
				map.put("diary_pic", imgUrl);

				String imgUrlBig = "";
				String imgBigs = item.getString("img");
				// `img` may be empty or "[]", in which case there is no large picture and the
				// picture tap does nothing.
				if (!MyGlobal.isStringNull(imgBigs) && !imgBigs.equals("[]")) {
					JSONArray jarrBig = new JSONArray(imgBigs);
					JSONObject item2 = jarrBig.getJSONObject(0);
					imgUrlBig = item2.getString("img");
				}
				map.put("big_pic", imgUrlBig);
				
				list.add(map);			
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
	}
	
    /**
     * Splits milliseconds into days, hours, minutes, seconds and millis, zero-padding each to two
     * digits; for example, 3725000 gives "01:02:05". Hours count only what is left after whole
     * days, and days are shown only when `needDay` is set.
     */
    private static String millisTimeToDotFormat(long ms, boolean needDay, boolean needMills) {
		long mSecond = 1000;
		long mMinute = mSecond * 60;
		long hour = mMinute * 60;
		long day = hour * 24;
		long days = ms / (day);
		long hours = (ms - days * day) / (hour);
		long mins = (ms - days * day - hours * hour) / (mMinute);
		long secs = (ms - days * day - hours * hour - mins * mMinute)/ (mSecond);
		long millis = ms - days * day - hours * hour - mins * mMinute - secs* mSecond;
		
		String strDay;
		if (days < 10) {
			strDay = new StringBuilder().append("0").append(days).toString();
		} else {
			strDay = new StringBuilder().append(days).toString();
		}

		String strHour;
		if (hours < 10) {
			strHour = new StringBuilder().append("0").append(hours).toString();
		} else {
			strHour = new StringBuilder().append(hours).toString();
		}
		String strMin;
		if (mins < 10) {
			strMin = new StringBuilder().append("0").append(mins).toString();
		} else {
			strMin = new StringBuilder().append(mins).toString();
		}
		String strSec;
		if (secs < 10) {
			strSec = new StringBuilder().append("0").append(secs).toString();
		} else {
			strSec = new StringBuilder().append(secs).toString();
		}
		String strMills;
		if (millis < 100) {
			strMills = new StringBuilder().append("0").append(millis).toString();
		} else {
			strMills = new StringBuilder().append(millis).toString();
		}
		
		String tmpForDay = needDay? strDay + ":":"";
		String sMillsPart = needMills? "." + strMills:"";
		return tmpForDay + strHour + ":" + strMin + ":" + strSec + sMillsPart;
	}
    
	public void parseKmlFile(String kmlFile) {
		if (listMarkersHistory == null) {
			listMarkersHistory = new ArrayList<MarkerOptions>();
		}
		// Both lists are emptied first, so a file with no track or no points leaves the map
		// without them.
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
						// The track text is split into space-separated "lon,lat,alt" triples; for
						// example, "116.4,39.9,50" becomes LatLng(39.9, 116.4). Entries without
						// three parts, or that fail to parse, are skipped one by one.
						sTrack = xkml.GetTrack(sKmlOpened);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (sTrack != null && !sTrack.equals("")) {
						String[] sarrTrack = sTrack.split(" ");
						for (int i = 0; i < sarrTrack.length; i++) {
							try {
								String sCoordinate = sarrTrack[i];
								String[] sarrPointCoordinate = sCoordinate
										.split(",");
								if (sarrPointCoordinate.length == 3) {
									String sPointLat = fixString(sarrPointCoordinate[1]);
									String sPointLon = fixString(sarrPointCoordinate[0]);
									String sPointHeight = fixString(sarrPointCoordinate[2]);
									listTrackHistory.add(new LatLng(Double.parseDouble(sPointLat), Double.parseDouble(sPointLon)));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					// Interest points are split on "]" and the first character of each piece is
					// dropped, so "[116.4,39.9,0:Start:50" yields the coordinates "116.4,39.9,0",
					// the name "Start" and the height "50".
					String sMarks = xkml.GetInterestPoints(sKmlOpened);
					if (sMarks != null && !sMarks.equals("")) {
						getResources().getDrawable(R.drawable.ic_mark_blue);
						String[] sTemp = sMarks.split("]");
						for (int i = 0; i < sTemp.length; i++) {
							String sPointInf = sTemp[i].substring(1);
							String[] sarrCoordinates = sPointInf.split(":");
							if (sarrCoordinates.length == 3) {
								String sCoordinate = sarrCoordinates[0];
								String sPointName = sarrCoordinates[1];
								String sPointHeight = sarrCoordinates[2];
								String[] sarrPointCoordinates = sCoordinate.split(",");
								if (sarrPointCoordinates.length == 3) {
									String sPointLat = fixString(sarrPointCoordinates[1]);
									String sPointLon = fixString(sarrPointCoordinates[0]);
									String sPointDis = fixString(sarrPointCoordinates[2]);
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
	 * This strips any characters before the first digit but a minus sign, so text left by split(" "), such as "
	 * 39.9", becomes "39.9".
	 */
	private String fixString(String s){
		int nFirstNum = getFirstNum(s);
		// A minus sign directly before the first digit is kept; for example, "x-12.5" becomes
		// "-12.5". A string that already starts with a digit is returned unchanged.
		if(nFirstNum > 0 && s.charAt(nFirstNum - 1) == '-')
			nFirstNum--;
		String sFixed = null;
		if(nFirstNum==0){
			sFixed = s;
		}else{
			sFixed = s.substring(nFirstNum);
		}	
		return sFixed;
	}
	
	/**
	 * Returns the index of the first ASCII digit, or -1 for a null or empty string or one with no
	 * digits.
	 */
	private int getFirstNum(String s){
		int nFirstNum = -1;	
		if(s==null||s.length()==0){
			return -1;
		}
		
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c >= '0' && c <= '9'){
				nFirstNum = i;
				break;
			}
		}		
		return nFirstNum;
	}
	
	private void showMap() {
		if (aMap != null) {
			// Everything on the map is cleared and redrawn from the two lists. The camera centers
			// on the first interest point, otherwise on the first track point, and does not move
			// when both lists are empty.
			aMap.clear();
			gpCenter = null;
			if (listMarkersHistory.size() > 0) {
				int size = listMarkersHistory.size();
				gpCenter = listMarkersHistory.get(0).getPosition();
				for (int i = 0; i < size; i++) {
					LatLng marker = new LatLng(listMarkersHistory.get(i).getPosition().latitude, listMarkersHistory.get(i).getPosition().longitude);					
					aMap.addMarker(new MarkerOptions()
							.position(marker)
							.title("my position")
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.ic_mark_blue))
							.draggable(true));
				}
			}
			
			if (listTrackHistory.size() > 0) {
				if (gpCenter == null) {
					gpCenter = listTrackHistory.get(0);
				}

				// A polyline needs at least two points; a single track point only sets the center.
				if (listTrackHistory.size() > 1) {
					drawLine(listTrackHistory);
				}

			} else {
				int size1 = listTrackHistory.size();						
			}
			
            if(gpCenter!=null){
				CameraPosition currPosition = locBuilder.zoom(mapLevel).target(gpCenter).build();
				CameraUpdate update_came = CameraUpdateFactory.newCameraPosition(currPosition);
				aMap.moveCamera(update_came);
            }
		}
	}
	
	private void drawLine(ArrayList<LatLng> arrPoints) {
		int size = arrPoints.size();
		if (size >= 2) {
			if (trackLineHistory != null) {
				// The previous route line is removed, so redrawing never stacks lines on top of
				// each other.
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
	}
	
	/**
	 * Updates the post count that the comment button passes on to `CommentPage`.
	 */
	public void setComment(String post_count) {
		postCount = post_count;
	}
	
	/*
	 * *************************************************************************************
	 * menu
	 * */
	private void tryRecycleDiary(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示！");
		builder.setMessage("确定删除该条骑行记录吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				recycleDiary();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();	
	}
	
	private void recycleDiary(){
		// The progress dialog stays up until `handlerRecycle` receives the delete thread's
		// message.
		mdialog = ProgressDialog.show(this, "", "删除中...", true);
		Thread thread = new Thread(new RecycleRunnable());
		thread.start();		
	}
	
	private void recyclediary(){
		// Reset first, so the result of an earlier attempt is never reused; only the exact
		// response "true" counts as success.
		recycleOk = false;
		if(!MyGlobal.isStringNull(aid)){
			try {
				String response = articleApi.recycleDiary(app.getUid(),aid);
				if(!MyGlobal.isStringNull(response)&&response.equals("true")){
					recycleOk = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showMap(boolean isMapShow){
		if(isMapShow){
			// Swaps the live map and its snapshot; INVISIBLE keeps the layout space, so the header
			// height does not change. It needs the map header, since `imgMap` and `mapView` only
			// exist there.
			imgMap.setVisibility(View.INVISIBLE);
			mapView.setVisibility(View.VISIBLE);
		}else{
			imgMap.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.INVISIBLE);
			if(mBitmap!=null){
				imgMap.setImageBitmap(mBitmap);
			}
		}
	}
	
	private void doScreen(final boolean isShare){
		if(aMap!=null){
			// The screenshot arrives asynchronously; a null bitmap changes nothing. With `isShare`
			// set, sharing continues from the callback once the snapshot is in place.
			aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {	
				@Override
				public void onMapScreenShot(Bitmap bitmap) {
					if(bitmap!=null){
						hasScreenGetted = true;
						mBitmap = bitmap;
						showMap(false);
						if(isShare){
							tryBodyShotScreen();
						}
					}
				}
			});
		}
	}
	
	private void tryBodyShotScreen(){
		// With a map header and no snapshot yet, a snapshot is taken first and this method runs
		// again from `doScreen`'s callback, so the capture of the list shows the map as a plain
		// image.
		if(!MyGlobal.isStringNull(is_kml)&&is_kml.equals("1")&&!hasScreenGetted){
			doScreen(true);
		}else{
			pDialog = ProgressDialog.show(DiaryActivity.this, "", "截屏中....", true);

			if(lyList==null){
				lyList = (FrameLayout)findViewById(R.id.fy_diary_listView);
			}			
			
			// The visible list is captured on the main thread; only the file write runs on
			// `RunnableScreenShot`.
			lyList.setDrawingCacheEnabled(true) ;
			lyList.buildDrawingCache();
			bmpScreenShot = null;
			bmpScreenShot = lyList.getDrawingCache();
			// Cleared so that, if the write fails, the share screen gets no image path rather than
			// an old one.
			shareImg = "";
			Thread thread = new Thread(new RunnableScreenShot());
			thread.start();	
		}		
	}
	
	private void tryShotScreen(){
		// The folder is a fixed path on external storage and is created with any missing parents;
		// the quality value has no effect on PNG, which is lossless.
		String tempPath = "/mnt/sdcard/BikeCeo/data/temp";
	    File fileTemp = new File(tempPath);
		if(!fileTemp.exists()){
			fileTemp.mkdirs();
		}
		
		String screeenShotPath = "/mnt/sdcard/BikeCeo/data/temp/temp_screen_shot.png";
		boolean bRet = false;
		try {
			File file = new File(screeenShotPath);
			if(MyGlobal.isBitmapEnable(bmpScreenShot)){
				bRet = bmpScreenShot.compress(Bitmap.CompressFormat.PNG, 65, new FileOutputStream(file));
				if(bRet){
					shareImg = screeenShotPath;
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		// Posted whether or not the file was written, so the dialog always closes and the share
		// screen opens, with `shareImg` empty after a failure.
		handlerScreen.sendEmptyMessage(0);
	}
	
	Handler handlerScreen = new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.dismiss();
			}
			
			// Shows a flash background for 500 ms, then restores the normal color and opens the
			// share screen with the text and the image path.
			lyList.setBackgroundResource(R.drawable.bg_screen_shot);
			
			Handler handler1 = new Handler();
			handler1.postDelayed(new Runnable(){
				@Override
				public void run() {
					lyList.setBackgroundColor(Color.rgb(241, 236, 232));
					
					Intent intent = new Intent(DiaryActivity.this, WXEntryActivity.class);
					intent.putExtra("content", shareContent);
					intent.putExtra("img", shareImg);
					startActivity(intent);
				}		
			}, 500);
		}
	};
	
	class RunnableScreenShot implements Runnable{
		@Override
		public void run() {
			tryShotScreen();		
		}	
	}
	
	private void initPopWindow() {
		popView = View.inflate(this, R.layout.pop_mult_buttons, null);
		// The popup is 200 dp high, for example 600 px at density 3. The background drawable,
		// focus and outside touch together let a tap outside the popup close it.
		pWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, (int) (200 * density));
		pWindow.setBackgroundDrawable(new BitmapDrawable());
		pWindow.setFocusable(true);
		pWindow.setOutsideTouchable(true);
		pWindow.update();

		if (popView != null) {
			// These four menu entries live in the popup, not in the activity layout, which is why
			// `initView` checks them for null.
			btnWriteMore = (Button) popView.findViewById(R.id.btn_diary_write);
			btnUpload = (Button) popView.findViewById(R.id.btn_diary_upload);
			btnDownloadMap = (Button) popView
					.findViewById(R.id.btn_diary_download_map);
			btnRecycle = (Button) popView.findViewById(R.id.btn_diary_recycle);
		}

	}
	
	private void onPopMenuClick(View view) {
		// Opens below the "more" button, shifted 88 dp to the left.
		pWindow.showAsDropDown(view, -(int) (88 * density), 0);
	}
	
	private boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical paths resolve ".." and links, and the trailing separator stops a sibling such
		// as "kmlx" from matching; for example, "/a/kml/../x.kml" resolves to "/a/x.kml", which
		// fails the check.
		String base = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	private float getDensity(){
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}
	
	
	/*
	 **********************************************************************
	 * inner class
	 * */
	private class MyListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Buttons are matched by identity against the fields, so a button that was never
			// created can never match.
			if(v == btnRetrun){
				finish();
			}else if(v == btnMore){
				onPopMenuClick(v);
			}else if(v == btnWriteMore){
				// Opens the section editor for this diary with type 1, and closes the menu.
				Intent intent = new Intent(DiaryActivity.this, Write_Section.class);
				intent.putExtra("uid", uid);
				intent.putExtra("aid", aid);
				intent.putExtra("type", 1);
				startActivity(intent);	
				pWindow.dismiss();
			}else if(v == btnShare){	
				tryBodyShotScreen();				
			}else if(v == btnUpload){
				AlertDialog.Builder builder = new AlertDialog.Builder(DiaryActivity.this);
				builder.setTitle("提示！");
				builder.setMessage("确定将您的日记分享到旅途吗?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(aid!=null&&!aid.equals("")&&uid!=null&&!uid.equals("")){
							String response = null;
							try {
								response = articleApi.shareDiary2Trip(aid, uid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							// A toast appears only when a response came back: "false" means
							// failure, and any other text means success.
							if(!MyGlobal.isStringNull(response)){
								if(!response.equals("false")){	
									Toast.makeText(DiaryActivity.this, "日记已分享到旅途！", Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(DiaryActivity.this, "分享旅途失败！", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();	
				pWindow.dismiss();
				
			}else if(v == btnComment){
				// Commenting needs a signed-in user; otherwise only a prompt to log in is shown.
				if (MyGlobal.isStringNull(app.getUid())) {
					Toast.makeText(DiaryActivity.this, "登陆后才能发表评论哦", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(DiaryActivity.this,
							CommentPage.class);
					intent.putExtra("aid", aid);
					intent.putExtra("uid", uid);
					intent.putExtra("is_article", true);
					intent.putExtra("isreply", false);
					intent.putExtra("article_type", "diary");
					intent.putExtra("title", title);
					intent.putExtra("post_count", postCount);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			}else if(v == btnViewMap){
				Intent intent = new Intent(DiaryActivity.this, TrackMapActivity.class);
				// The local KML path is passed only once a download has started. The title names
				// the author only when viewing another user's diary and their name is known.
				if(!MyGlobal.isStringNull(sTempKml)){
					intent.putExtra("kml", sTempKml);
				}
				intent.putExtra("is_living", "0");
				if(!MyGlobal.isStringNull(fuid)&&!MyGlobal.isStringNull(uid)&&!fuid.equals(uid)&&!MyGlobal.isStringNull(userName)){
					intent.putExtra("title", userName + "的轨迹");
				}
				startActivity(intent);
			}else if(v == btnRecycle){
				tryRecycleDiary();
				pWindow.dismiss();
			}else if(v == btnDownloadMap){
				AlertDialog.Builder builder = new AlertDialog.Builder(DiaryActivity.this);
				builder.setTitle("提示！");
				builder.setMessage("确定下载该旅途的轨迹文件吗?");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The temp file is copied to "data/kml/<title>.kml" under the app
						// directory; `&&` runs the folder check first, so the copy never happens
						// for a name that resolves outside that folder.
						if(!MyGlobal.isStringNull(sTempKml)&&!MyGlobal.isStringNull(sTempKml)){
							File fileTemp = new File(sTempKml);
							if(fileTemp.exists()&&fileTemp.isFile()){
								String kmlPath = app.getAppDir() + "/data/kml/";
								File fileKmlPath = new File(kmlPath);
								if(!fileKmlPath.exists()){
									fileKmlPath.mkdirs();
								}
								
								String kmlSave = kmlPath + title + ".kml";
								File fileSave = new File(kmlSave);
								try {
									if(isInsideFolder(fileKmlPath, fileSave) && MyGlobal.copyFile(fileTemp, fileSave)){
										Toast.makeText(DiaryActivity.this, "您已成功下载轨迹文件" + title + ".kml", Toast.LENGTH_SHORT).show();
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}					
					}
				});
				builder.setNegativeButton("取消", null);
				builder.show();	
				pWindow.dismiss();
			}
		}	
	}
	
	// ----后台加载日记详情和轨迹文件------    
    class MyRunnable implements Runnable{
		@Override
		public void run() {
			update();
			// The KML is downloaded only when the diary has a track URL and no download has
			// started yet; `handler` is signaled after that either way.
			if(!MyGlobal.isStringNull(sKmlFileName)&&MyGlobal.isStringNull(sTempKml)){
				downLoadKml();
			}
			handler.sendEmptyMessage(1);	
		}
   }
    
 // ----刷新头部和日记列表
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg); 
            if(isLoadFirst){
            	// fuid and is_kml come with the diary when the caller did not pass them
            	setOwnerButtons();
            	// When `is_kml` only became known from the loaded diary, the plain header is
            	// swapped for the map header. This happens before the adapter is set below, on
            	// this same first pass.
            	if(!MyGlobal.isStringNull(is_kml)&&is_kml.equals("1")&&mapView==null){
            		listview.removeHeaderView(lyMapView);
            		initMapHeader(null);
            		listview.addHeaderView(lyMapView, null, false);
            		showMap();	// a track that came first is drawn now
            	}
            	setHeaderView();
            }
            
            // Rows are copied over only when the load produced some; an empty or failed result
            // keeps the rows already shown.
            if(list!=null&&list.size()>0){
            	if(adapter==null){
					adapter = new MyBaseAdapter();
				}
				
				if(list_data==null){
					list_data = new ArrayList<Map<String,Object>>();
				}
				
				if(list_data!=null){
					list_data.clear();
					list_data.addAll(list);	
				}    
            }
            
            // The adapter is attached once, on the first result; later pages only notify it of the
            // change.
            if(isLoadFirst){
            	listview.setAdapter(adapter);
            	isLoadFirst = false;
            }else{
            	adapter.notifyDataSetChanged();
            }
            
            if(mDialog!=null){
            	mDialog.setVisibility(View.GONE);
            }        	
        }
    };
    
 // ----加载更多
    class MyRunnable1 implements Runnable{
    	@Override
    	public void run() {	
    		updateMore();
    		handler.sendEmptyMessage(1);
    	}

    }
    
    class MyBaseAdapter extends BaseAdapter {	
        /**
         * One holder field is shared by all rows; each `getView` call points it at the holder of
         * the row being bound.
         */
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			if (view == null) {
				// Newly inflated rows get the picture size computed in `reMeasureView`, scaled to
				// fill and cropped.
				view = (LinearLayout)getLayoutInflater().inflate(R.layout.adapter_diary_list, null);//绑定布局	

				mHolder = new ViewHolder();

				mHolder.imgPic = (ImageView)view.findViewById(R.id.img_adapter_diary_pic);

				mHolder.imgPic.getLayoutParams().height = gridItemHeigh;
				mHolder.imgPic.getLayoutParams().width = gridItemWidth;				
				mHolder.imgPic.setAdjustViewBounds(true);
				mHolder.imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				view.setTag(mHolder);
			}else{
				mHolder = (ViewHolder)view.getTag();
			}

			TextView tv_track_diary_time = (TextView) view.findViewById(R.id.tv_adapter_diary_time);
			TextView tv_track_diary_content = (TextView)view.findViewById(R.id.tv_adapter_diary_content);
			
			String url = list_data.get(position).get("diary_pic").toString();
			// No download is started when a row has no picture URL.
			if(mHolder.imgPic!=null&&!MyGlobal.isStringNull(url)){
				imgDownloader.download(url,mHolder.imgPic);
			}
		
			tv_track_diary_time.setText(list_data.get(position).get("diary_time").toString());
			tv_track_diary_content.setText(list_data.get(position).get("diary_content").toString());
			
			// `position` is captured when the row is bound; a tap opens the large picture only if
			// the section has one.
			mHolder.imgPic.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String articleIMGbig = list_data.get(position).get("big_pic").toString();
					if (!MyGlobal.isStringNull(articleIMGbig)) {
						Intent intent = new Intent(DiaryActivity.this, ImageShower.class);
						intent.putExtra("url", articleIMGbig);
						startActivity(intent);
					}					
				}				
			});
			
			return view;
		}
		
		private class ViewHolder{
			public ImageView imgPic = null;
		}
	}
    
    // ---- 删除日记
  	@SuppressLint("HandlerLeak")
	Handler handlerRecycle = new Handler() {
  		@Override
  		public void handleMessage(Message msg) {
  			super.handleMessage(msg);
  			if (mdialog != null) {
  				mdialog.dismiss();
  			}

  			// A successful delete closes the screen with `RESULT_OK`; a failure shows a toast and
  			// keeps the diary open.
  			if (recycleOk) {
  				setResult(RESULT_OK);
  				finish();
  			} else {
  				Toast.makeText(DiaryActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
  			}		
  		}
  	};
  	
  	class RecycleRunnable implements Runnable {
  		@Override
  		public void run() {
  			// Runs the network delete, then always posts to `handlerRecycle` so the progress
  			// dialog is dismissed.
  			recyclediary();
  			handlerRecycle.sendEmptyMessage(1);
  		}
  	}
}
