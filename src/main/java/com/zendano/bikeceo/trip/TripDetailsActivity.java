/*
 * Shows one trip article: a worker thread fetches the article details and its first page of
 * sections, and a UI-thread Handler then fills a list header (title, avatar, route figures, map)
 * and the section rows beneath it. The trip's track comes from a remote KML file downloaded to a
 * temp path; the download's Handler parses it into points and markers and draws them on an AMap
 * map. Sharing first swaps the live map for a map screenshot, then draws the list container into a
 * bitmap, saves it as a PNG on a worker thread and starts WXEntryActivity with it. Worker threads
 * fill `list`, and the UI thread copies it into `list_data`; followCounts and isSectionFollows run
 * parallel to list_data by position. onCreate must build the views, handlers and popup before it
 * starts the first load thread.
 */
package com.zendano.bikeceo.trip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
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
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.activitys.CommentPage;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.DownloadFile;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.mine.MineTabsActivity;
import com.zendano.bikeceo.tools.TrackMapActivity;
import com.zendano.bikeceo.tools.XKml;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.Article_SectionAPI;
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

public class TripDetailsActivity extends BaseActivity {

	/**
	 * Assigned in onCreate to the instance being created; public and static, so other classes can
	 * reach this activity through it.
	 */
	public static TripDetailsActivity instance = null;
	
	private BikeCeoApp app = null;

	private int screenWidth;

	private int pictureHeight;

	private ArrayList<String> netlist = new ArrayList<String>();

	private Button returnBut;// 返回按钮

	private Button btnShare = null;
	
	private Button btnComment = null;
	
	private Button btnFollow;

	private Button publishAgain;// 再次发表按钮
	
	private Button btnDownloadMap = null;
	
	private Button btnMore = null;

	/**
	 * Loading spinner shown in onCreate and reused as the screenshot spinner; handler and
	 * handlerScreen both dismiss whichever one it currently holds.
	 */
	private ProgressDialog mDialog;

	/**
	 * Progress dialog that handler1 advances in steps of ten.
	 */
	private ProgressDialog pd;

	private TextView txTitle;

	private TextView tvFollowCount = null;

	private TextView tvCreateTime = null;

	private TextView tvMilegage = null;

	private TextView tvDuration = null;

	private TextView tvTopSpeed = null;

	private TextView tvAvgSpeed = null;

	private TextView tvAltitude = null;

	/**
	 * Taken from the details response only when the key exists, so a response without it keeps the
	 * earlier value.
	 */
	private String followCount = null;
	
	private String createTime = null;
	
	private String postCount = null;

	private XListView1 listview;

	private String pid;
	
	private String aid;// 文章id
	
	private String sid;// 文章内容id
	
	private String uid;// 用户id
	
	/**
	 * Author's uid: read first from the intent and then replaced by the details response;
	 * publishing is enabled only when it equals the logged-in uid.
	 */
	private String fuid = null;

	private String title;// 标题
	
	private String user_name;
	
	private String avatar;// 头像
	
	/**
	 * Holds "0" or "1": from the intent at first, then set by update from the response's route
	 * field; setHeaderView hides the route figures for null or "0".
	 */
	private String is_route = null;// 是否有行驶数据
	
	/**
	 * Set to "1" by update when the details carry a KML array; tryBodyShotScreen reads it to
	 * decide whether a map screenshot must be taken before the list is captured.
	 */
	private String is_kml = null;// 是否有kml
	
	private String milegage;// 行驶里程
	
	private String duration;// 行驶时长
	
	private String top_speed;// 最大行驶速度
	
	private String avg_speed;// 平均行驶速度
	
	/**
	 * Built by update as "min~max" from the route's two altitude values.
	 */
	private String altitude;// 海拔 max_altitude min_altitude
	
	/**
	 * "0" means the article has no sections, so its own body becomes the single row; for any other
	 * value, rows are fetched as section pages.
	 */
	private String is_section;// 是否有节点
	
	private String sections;// 节点分页数据包
	
	private ArrayList<String> piclist = new ArrayList<String>();// 图片地址
	
	private ArrayList<String> picBIGlist = new ArrayList<String>();// 大图地址
	
	/**
	 * Row buffer written on worker threads by update and getSectionData; the handler copies it
	 * into list_data on the UI thread.
	 */
	private List<Map<String, Object>> list = null;
	
	/**
	 * Backing list of the adapter; it changes only on the UI thread (handler and
	 * setSectionComment).
	 */
	private List<Map<String, Object>> list_data = null;

	private MyBaseAdapter adapter;

	/**
	 * Article follow state, set by article_is_follow; the handler picks the popup button's text
	 * from it.
	 */
	private boolean follow;

	private ImageDownloader imgDownloader = new ImageDownloader();

	private Article_SectionAPI article_sectionApi = new Article_SectionAPI();
	
	private Article_API articleApi = new Article_API();

	/**
	 * Follow flag per row, same positions as list_data; a row's icon comes from here, and taps
	 * update it in place.
	 */
	private ArrayList<Boolean> isSectionFollows = new ArrayList<Boolean>();

	/**
	 * Follow count per row, same positions as list_data; a tap updates the stored value so a
	 * re-bound row shows the changed count.
	 */
	private ArrayList<Integer> followCounts = new ArrayList<Integer>();

	/**
	 * Keeps the article follow check to the first load only.
	 */
	private boolean isFollowInit = false;
	
	/**
	 * When true, the next onResume reloads the first section page; set before leaving for the
	 * comment or write screens.
	 */
	private boolean resume = true;

	private LinearLayout lyRoute = null;// 行驶数据容器
	
	private View lyMapView = null;// 地图容器

	private ImageView headImg = null;// 砖家头像

	/**
	 * URL taken from the first entry of the details' kml array; update resets it to null, so a
	 * trip without a KML has none.
	 */
	private String sKmlFileName = null;// 远程kml文件

	private FrameLayout fyMap = null;
	
	private ImageView imgMap = null;// 图片地图
	
	private MapView mapView = null;// 地图

	private AMap aMap = null;

	private Polyline trackLineHistory = null;

	private CameraPosition.Builder locBuilder = null;

	/**
	 * Kept in step with camera changes, so showMap recentres without undoing the user's zoom.
	 */
	private float mapLevel = 16.0f; // 地图缩放级别
	
	private LatLng currPoint = null;// 当前点
	
	private LatLng livePoint = null;// 同行者点
	
	private Marker mylocMaker = null;

	private Marker livelocMaker = null;
	
	private LatLng gpCenter = null;
	
	private UiSettings mUiSettings = null;
	 
	private PolylineOptions lineOptions = null;
	
	private PolylineOptions lineOptionsHistory = null;

	/**
	 * Track points parsed from the KML; drawn as a polyline when there are at least two.
	 */
	private ArrayList<LatLng> listTrackHistory = new ArrayList<LatLng>();
	
	/**
	 * Marker options built from the KML's interest points; showMap adds one marker for each.
	 */
	private ArrayList<MarkerOptions> listMarkersHistory = new ArrayList<MarkerOptions>();
	
	private ArrayList<Marker> listMarkers = new ArrayList<Marker>();
	
	/**
	 * The first data attaches the adapter; later data only notifies it.
	 */
	private boolean isLoadFirst = true;
	
	/**
	 * Posts the delayed load-more work on the UI thread.
	 */
	private Handler handler2 = null;
	
	private int lastPosition = 0;
	
	/**
	 * sid of the last loaded row, sent as the paging cursor.
	 */
	private String lastsid = null;
	
	/**
	 * Passed to DownloadFile; a message with what == 1 makes it parse and draw the temp KML.
	 */
	private Handler mHandler = null;
	
	/**
	 * Local path of the downloaded KML. It is set before the download starts, so once set, both
	 * download call sites skip another download.
	 */
	private String sTempKml = null;
	
	/**
	 * Share text and saved screenshot path handed to WXEntryActivity; shareImg stays "" if the PNG
	 * cannot be written.
	 */
	private String shareContent = "";
	
	private String shareImg = "";
	
	/**
	 * Reminder id and status from the intent; a status of "0" makes update mark that message read.
	 */
	private String remid_id = null;
	
	private String remind_status = null;
	
	/**
	 * One decimal place, e.g. 12340 m / 1000 gives "12.3".
	 */
	DecimalFormat df2  = new DecimalFormat("###0.0");
	
	private LinearLayout lyHeaderBg = null;
	
	private LinearLayout lyHelp = null;
	
	private boolean isBusy = false;
	
	/**
	 * Row image size set in reMeasureView: the screen width less 10 dp, with a height of two
	 * thirds of that width.
	 */
	private int gridItemWidth = 0;
	
	private int gridItemHeigh = 0;
	
	/**
	 * Runs on the UI thread once tryShotScreen has finished, whether or not the PNG was saved.
	 */
	Handler handlerScreen = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(mDialog != null && mDialog.isShowing()){
				mDialog.dismiss();
			}
			lyList.setBackgroundResource(R.drawable.bg_screen_shot);
			// After 500 ms the list's usual colour is restored, and WXEntryActivity starts with
			// the share text and the image path (possibly "").
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					lyList.setBackgroundColor(Color.rgb(241, 236, 232));
					Intent intent = new Intent(TripDetailsActivity.this, WXEntryActivity.class);
					intent.putExtra("content", shareContent);
					intent.putExtra("img", shareImg);
					TripDetailsActivity.this.startActivity(intent);
				}
				
			}, 500);
		}
	};
	
	/**
	 * List container: drawn into the share bitmap and given the temporary screenshot background.
	 */
	private LinearLayout lyList = null;
	
	/**
	 * Drawing cache of lyList, compressed to PNG on a worker thread.
	 */
	private Bitmap bmpScreenShot = null;
	
	/**
	 * Map screenshot shown in imgMap in place of the live map; recycled in onDestroy.
	 */
	private Bitmap mBitmap = null;
	
	/**
	 * Set once a map screenshot has been taken. Before that, each scroll-state change asks for
	 * one, and a share takes one first.
	 */
	private boolean hasScreenGetted = false;
	
	private View popView = null;
	
	private PopupWindow pWindow = null;
	
	/**
	 * Default used only until onCreate reads the display density.
	 */
	private float density = 1.5f;

	/**
	 * Message codes: 0 is the first full load (header refilled), 1 is a further page, 2 is a
	 * section reload after returning to this screen.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			if (what == 0) {
				setHeaderView();
			}
			// An empty or missing list still clears the shown rows, so stale sections do not stay
			// on screen.
			if (list != null && list.size() > 0) {
				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
					setAdapter();
				}
			} else {
				if(list_data != null && list_data.size() > 0){
					list_data.clear();
				}
				setAdapter();
			}
			// a reload replaces the rows' follow state; a further page keeps the shown rows' taps
			if (what != 1) {
				isSectionFollows.clear();
				followCounts.clear();
			}
			// Adds entries only from the current size onward. For example, with 10 rows shown and
			// a page of 10 more (what == 1), indexes 10 to 19 are added and the first ten keep
			// their tapped state.
			for (int i = followCounts.size(); i < list_data.size(); i++) {
				isSectionFollows.add((Boolean) list_data.get(i).get("is_follow"));
				followCounts.add((Integer) list_data.get(i).get("follow_count"));
			}
			if (follow) {
				btnFollow.setText("取消收藏");
			} else {
				btnFollow.setText("收藏");
			}
			mDialog.dismiss();
		}
	};

	/**
	 * msg.what counts tenths, e.g. what 7 sets 70%, and what 10 sets 100% and closes the dialog.
	 */
	Handler handler1 = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int count = msg.what;
			count = count * 10;
			if (pd != null) {
				pd.setProgress(count);
				if (count == 100) {
					pd.dismiss();
				}
			}
		}
	};
	
	/**
	 * initHeadView has already added the header, so the first call attaches the adapter behind it;
	 * later calls only redraw.
	 */
	public void setAdapter(){
		if (listview != null) {
			if (isLoadFirst) {
				listview.setAdapter(adapter);
				isLoadFirst = false;
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on the UI thread after the first load and fills the header from the fields that update
	 * set.
	 */
	private void setHeaderView() {
		if(!MyGlobal.isStringNull(sKmlFileName)){
			if(btnDownloadMap != null){
				btnDownloadMap.setEnabled(true);
			}
			// MyRunnable runs the same check before posting message 0, so a download it started
			// has already set sTempKml, and this branch then starts none.
			if((aMap != null) & (!MyGlobal.isStringNull(sKmlFileName)) && MyGlobal.isStringNull(sTempKml)){
				downLoadKml();
			}
			if(btnViewMap != null){
				// Opens the full track map, with the temp KML path when there is one; is_living is
				// always "0" here.
				btnViewMap.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(TripDetailsActivity.this, TrackMapActivity.class);
						if(!MyGlobal.isStringNull(sTempKml)){
							intent.putExtra("kml", sTempKml);
						}
						intent.putExtra("is_living", "0");
						TripDetailsActivity.this.startActivity(intent);
					}
					
				});
			}
		}else{
			if(btnDownloadMap != null){
				btnDownloadMap.setEnabled(false);
				btnDownloadMap.setTextColor(Color.rgb(128, 128, 128));
			}
			if(fyMap != null){
				fyMap.setVisibility(View.GONE);
			}
			if(mapView != null){
				mapView.setVisibility(View.GONE);
			}
		}
		// Without route data the whole figures block is hidden, not just left blank.
		if(MyGlobal.isStringNull(is_route) || is_route.equals("0")){
			hideRouteView();
		}
		if (!MyGlobal.isStringNull(avatar)) {
			imgDownloader.download(avatar, headImg);
		}
		txTitle.setText(title);
		if(!MyGlobal.isStringNull(followCount)){
			tvFollowCount.setText(followCount + "人收藏");
		}
		if(!MyGlobal.isStringNull(createTime)){
			Tool tool = new Tool();
			String time = tool.get_publish_Time(Long.parseLong(createTime));
			if(!MyGlobal.isStringNull(time)){
				tvCreateTime.setText(time);
			}
		}
		if(tvMilegage != null && milegage != null){
			try {
				// Mileage arrives in metres and is shown in km, e.g. "12340" becomes "12.3km"; if
				// parsing fails, the raw string is shown with "km".
				float fmileage = Float.valueOf(milegage);
				milegage = df2.format(fmileage / 1000.0f);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String sMileage = milegage + "km";
			tvMilegage.setText(sMileage);
		}
		if(tvDuration != null && duration != null && !duration.equals("")){
			// Duration is in seconds and the fraction is dropped, e.g. "3725.6" gives 3725 s,
			// shown as "01:02:05".
			float duration1 = Float.valueOf(duration);
			long lTime = (long)(int)duration1;
			String sDuration = millisTimeToDotFormat(lTime * 1000, false, false);
			tvDuration.setText(sDuration);
		}
		if(tvTopSpeed != null && top_speed != null){
			try {
				float ftopspeed = Float.valueOf(top_speed);
				// Speeds are shown to one decimal, e.g. "23.456" becomes "23.5km/h"; an unparsable
				// value is shown as it came.
				top_speed = df2.format(ftopspeed);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String sTopSpeed = top_speed + "km/h";
			tvTopSpeed.setText(sTopSpeed);
		}
		if(tvAvgSpeed != null && avg_speed != null){
			try {
				float favgspeed = Float.valueOf(avg_speed);
				avg_speed = df2.format(favgspeed);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String sAvgSpeed = avg_speed + "km/h";
			tvAvgSpeed.setText(sAvgSpeed);
		}
		if(tvAltitude != null && altitude != null){
			String sAltitude = altitude + "m";
			tvAltitude.setText(sAltitude);
		}
		// Repeats the check from onCreate, now that fuid comes from the response instead of the
		// intent.
		publishAgain.setEnabled(!MyGlobal.isStringNull(fuid) && fuid.equals(app.getUid()));
		publishAgain.setTextColor(publishAgain.isEnabled() ? Color.rgb(255, 255, 255) : Color.rgb(128, 128, 128));
		shareContent = "一次精彩的骑行,分享自#单车掌柜# http://www.ridesharing.example/share.php?action=articleview&aid=" + aid;
		// The avatar opens the author's page on tab 2 only while both static can_homepage flags
		// are true; without a connection it shows a toast instead.
		if(HomePage.can_homepage && MineTabsActivity.can_homepage){
			headImg.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Tool tool = new Tool();
					if(tool.isConnection(getApplicationContext())){
						Intent intent = new Intent(TripDetailsActivity.this, HomePage.class);
						if(!MyGlobal.isStringNull(fuid)){
							intent.putExtra("fuid", fuid);
						}
						intent.putExtra("tab", 2);
						TripDetailsActivity.this.startActivity(intent);
					}else{
						Toast.makeText(TripDetailsActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
					}
				}
				
			});
		}
	}

	/** 程序起点 */
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: listview must be found before initHeadView adds the header to it,
		// initPopWindow must create btnFollow, btnDownloadMap and publishAgain before the
		// listeners are attached, and the load thread starts last.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.articlelist);
		instance = this;
		app = (BikeCeoApp)this.getApplication();
        uid = app.getUid();
		screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		pictureHeight = (int) (screenWidth / 1.5);// 宽高比为1.5
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The launching intent must carry extras; fuid, is_route and is_kml from them are replaced
		// once the details load.
		fuid = bundle.getString("fuid");
		is_route = bundle.getString("is_route");
		is_kml = bundle.getString("is_kml");
		// Keeps the first onResume from starting a section reload alongside the initial load.
		resume = false;
		Log.i("uid", uid + "");
		aid = bundle.getString("aid");		
		Log.i("aid", aid + "");
		bundle.getString("title");
		remid_id = bundle.getString("remid_id");
		remind_status = bundle.getString("remind_status");
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initHandler();
		reMeasureView();
		handler2 = new Handler();
		listview= (XListView1) this.findViewById(R.id.articlelist_listView);
		lyList = (LinearLayout)this.findViewById(R.id.ly_listView);
		returnBut = (Button) this.findViewById(R.id.articlelist_returnBut);
		btnShare = (Button)this.findViewById(R.id.btn_trip_details_share);
		btnComment = (Button)this.findViewById(R.id.btn_trip_details_comment);
		btnMore = (Button)this.findViewById(R.id.btn_trip_more);
		loadBackground();
		initHeadView();
		initMap();
		density = getDensity();
		initPopWindow();
		MyListener listener = new MyListener();
		btnShare.setOnClickListener(listener);
		returnBut.setOnClickListener(listener);
		btnMore.setOnClickListener(listener);
		if(btnFollow != null){
			btnFollow.setOnClickListener(listener);
		}
		if(publishAgain != null){
			publishAgain.setOnClickListener(listener);
		}
		btnComment.setOnClickListener(listener);
		if(btnDownloadMap != null){
			btnDownloadMap.setOnClickListener(listener);
		}
		if(mapView != null){
			// AMap's MapView takes the activity lifecycle by hand; onResume, onPause, onLowMemory,
			// onSaveInstanceState and onDestroy below forward to it as well.
			mapView.onCreate(savedInstanceState);
		}
		// Publishing is enabled only when both uids are non-empty and equal.
		if (MyGlobal.isStringNull(fuid) || MyGlobal.isStringNull(app.getUid()) || !fuid.equals(app.getUid())) {
        	publishAgain.setEnabled(false);
        	publishAgain.setTextColor(Color.rgb(128, 128, 128));
        }else{
        	publishAgain.setEnabled(true);
        	publishAgain.setTextColor(Color.rgb(255, 255, 255));
        }
		initList();
		// Dismissed by handler when MyRunnable posts message 0.
		mDialog = ProgressDialog.show(TripDetailsActivity.this, "", "加载中....", true);
		Thread thread = new Thread(new MyRunnable());
		thread.start();
	}
	
	/**
	 * For example, a 1080 px wide screen at density 3 gives 1080 - 30 = 1050 px wide row images,
	 * 700 px high.
	 */
	private void reMeasureView(){
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		final float des = dm.density;
		screenWidth = dm.widthPixels;
		gridItemWidth = (int)(screenWidth - 10.0f * des);
		gridItemHeigh = gridItemWidth * 2 / 3;
	}

	private void initHeadView() {
		// Inflated without a parent; its views are looked up before it is added as a
		// non-selectable list header.
		lyMapView =  LayoutInflater.from(this).inflate(R.layout.headerview_article, null);
		fyMap = (FrameLayout)lyMapView.findViewById(R.id.ly_article_map);
		headImg = (ImageView) lyMapView.findViewById(R.id.img_hv_article_header);
		imgMap = (ImageView)lyMapView.findViewById(R.id.img_view_article);
		mapView = (MapView)lyMapView.findViewById(R.id.maps_view_article);
		txTitle = (TextView) lyMapView.findViewById(R.id.tv_hv_article_title);
		tvCreateTime = (TextView)lyMapView.findViewById(R.id.tv_hv_article_create_time);
		tvFollowCount = (TextView)lyMapView.findViewById(R.id.tv_hv_article_follow_count);
		lyRoute = (LinearLayout)lyMapView.findViewById(R.id.ly_article_view_map_data);
		tvMilegage= (TextView)lyMapView.findViewById(R.id.tv_hv_article_milegage);
		tvDuration = (TextView)lyMapView.findViewById(R.id.tv_hv_article_duration);
		tvTopSpeed = (TextView)lyMapView.findViewById(R.id.tv_hv_article_top_speed);
		tvAvgSpeed = (TextView)lyMapView.findViewById(R.id.tv_hv_article_avg_speed);
		tvAltitude = (TextView)lyMapView.findViewById(R.id.tv_hv_article_altitude);
		lyHeaderBg = (LinearLayout)lyMapView.findViewById(R.id.ly_bg_article_details);
		btnViewMap = (Button)lyMapView.findViewById(R.id.btn_article_view_map);
		if(lyMapView != null){
			listview.addHeaderView(lyMapView, null, false);
		}
		if(imgMap != null){
			// The image replaces the live map after a screenshot; tapping it opens the full track
			// map.
			imgMap.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(TripDetailsActivity.this, TrackMapActivity.class);
					if(!MyGlobal.isStringNull(sTempKml)){
						intent.putExtra("kml", sTempKml);			
					}
					intent.putExtra("is_living", "0");
					TripDetailsActivity.this.startActivity(intent);	
				}
				
			});
		}
	}
	
	private void hideRouteView(){
		if(lyRoute != null){
			lyRoute.setVisibility(View.GONE);
		}
	}
	
	public View onCreateView(String name, Context context, AttributeSet attrs){
		return super.onCreateView(name, context, attrs);
	}
	
	/**
	 * Runs on the UI thread; what == 1 parses sTempKml and redraws the map, and any other value is
	 * ignored.
	 */
	private void initHandler(){
		mHandler = null;
		mHandler = new Handler() {
			public void handleMessage(Message msg) {// 此方法在ui线程运行
				super.handleMessage(msg);
				if(msg.what != 0){
					int nTag = msg.what;
					if(nTag == 1){
						String sKmlName = sTempKml;
						if(sKmlName != null){
							parseKmlFile(sKmlName);
							showMap();
						}
					}
				}
			}
		};			
	}

	/**
	 * A pull-to-load waits 2 s, then starts MyRunnable1 if there is a connection; either way it
	 * stops the list's loading indicators.
	 */
	private void initList() {
		adapter = new MyBaseAdapter();
		list_data = new ArrayList<Map<String, Object>>();
		listview.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch(scrollState)
				{
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					isBusy = false;
					break;
				default:
					isBusy = true;
					break;
				}
				// Each scroll-state change asks for a map snapshot until one succeeds; after that,
				// the header shows a static image.
				if(!hasScreenGetted){
					doScreen(false);
				}
			}
			
		});
		listview.setPullLoadEnable(true);
		listview.setXListViewListener1(new XListView1.IXListViewListener1() {
			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				handler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						Tool tool = new Tool();
						if(tool.isConnection(getApplicationContext())){
							Thread thread = new Thread(new MyRunnable1());
							thread.start();
						}else{
							Toast.makeText(TripDetailsActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
						}
						onLoad();
					}
				}, 2000);
			}

		});
	}
	
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
	}
	
	/**
	 * Zoom controls are hidden, and the camera builder keeps bearing and tilt at 0; only the zoom
	 * follows the user.
	 */
	@SuppressWarnings("deprecation")
	private void initMap(){
		if(aMap == null){
			if(mapView != null){
				aMap = mapView.getMap();
			}
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(false);
		}
		if(aMap != null){
			locBuilder = new CameraPosition.Builder()
				.zoom(mapLevel)//设置地图缩放级别
				.bearing(0)
				.tilt(0);//倾斜角度
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {

				@Override
				public void onCameraChangeFinish(CameraPosition arg0) {
				}

				@Override
				public void onCameraChange(CameraPosition position) {
					mapLevel = position.zoom;
				}
				
			});
		}
	}

	/**
	 * Pages from the sid of the last loaded row, 10 at a time. An empty list requests nothing.
	 * Loads run one at a time, so a second load-more pages after the first one's rows.
	 */
	private synchronized void updateMore() {
		// For an article with is_section "0", the only row has sid "", which is not null, so the
		// page is still requested with an empty sid and its rows appended.
		if (list != null && list.size() >= 1) {
			lastPosition = list_data.size();
			lastsid = list.get(list.size() - 1).get("sid").toString();
			getSections("0", "10", lastsid);
		}
	}
	
	/**
	 * Clears all overlays, adds a blue marker for each parsed interest point and draws the track
	 * when it has two or more points. It then centres on the first marker, or else on the first
	 * track point, at the current zoom.
	 */
	private void showMap(){
		if(aMap != null){
			// Clearing first stops a reparse from adding duplicate markers.
			aMap.clear();
			gpCenter = null;
			int i;
			if(listMarkersHistory.size() > 0){
				int size = listMarkersHistory.size();
				gpCenter = ((MarkerOptions)listMarkersHistory.get(0)).getPosition();
				for(i = 0;i < size;i++){
					LatLng marker = new LatLng(((MarkerOptions)listMarkersHistory.get(i)).getPosition().latitude, 
						((MarkerOptions)listMarkersHistory.get(i)).getPosition().longitude);
					aMap.addMarker(new MarkerOptions().position(marker)
						.title("my position")
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_blue))
						.draggable(true));
				}
			}
			if(listTrackHistory.size() > 0){
				if(gpCenter == null){
					gpCenter = listTrackHistory.get(0);
				}
				if(listTrackHistory.size() > 1){
					drawLine(listTrackHistory);
				}
			}else{
				int nCount = listTrackHistory.size();
			}
			if(gpCenter != null){
				CameraPosition currPosition = locBuilder
					.zoom(mapLevel) //设置地图缩放级别
					.target(gpCenter)
					.build();
				CameraUpdate update_came = CameraUpdateFactory.newCameraPosition(currPosition);
				aMap.moveCamera(update_came);
			}
		}
	}
	
	/**
	 * Removes the previous track line and adds a new 10 px blue polyline through all points, in
	 * order.
	 */
	private void drawLine(ArrayList<LatLng> arrPoints){
		int size = arrPoints.size();
		if(size >= 2){
			if(trackLineHistory != null){
				trackLineHistory.remove();
				trackLineHistory = null;
			}
			lineOptionsHistory = new PolylineOptions();
			lineOptionsHistory.width(10);
			lineOptionsHistory.color(Color.BLUE);
			for( int i = 0; i < size; i ++ ){
				lineOptionsHistory.add(arrPoints.get(i));
			}
			if(trackLineHistory == null){
				trackLineHistory = aMap.addPolyline(lineOptionsHistory);
			}
		}
	}
	
	/**
	 * Both lists are cleared first, so a reparse replaces the map data instead of adding to it.
	 */
	public void parseKmlFile(String kmlFile){
		if(listMarkersHistory == null){
			listMarkersHistory = new ArrayList<MarkerOptions>();
		}
		listMarkersHistory.clear();
		if(listTrackHistory == null){
			listTrackHistory = new ArrayList<LatLng>();
		}
		listTrackHistory.clear();
		if(app != null){
			XKml xkml = app.getXkml();
			if(xkml != null){
				String sKmlOpened = kmlFile;
				if(sKmlOpened != null){
					String sTrack = null;
					try {
						sTrack = xkml.GetTrack(sKmlOpened);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(sTrack != null && !sTrack.equals("")){
						// Track points are separated by spaces and written "lon,lat,alt", e.g.
						// "116.39,39.91,50" becomes LatLng(39.91, 116.39). A point that fails to
						// parse is skipped by the catch.
						String[] sarrTrack = sTrack.split(" ");
						for(int i = 0; i < (sarrTrack.length); i++){
							try {
								String sCoordinate = sarrTrack[i];
								String[] sarrPointCoordinate = sCoordinate.split(",");
								if(sarrPointCoordinate.length == 3){
									String sPointLat = sarrPointCoordinate[1];
									String sPointLon = sarrPointCoordinate[0];
									String sPointHigh = sarrPointCoordinate[2];
									// 含有字母前缀
									sPointLat = fixString(sPointLat);
									sPointLon = fixString(sPointLon);
									sPointHigh = fixString(sPointHigh);
									listTrackHistory.add(new LatLng(Double.parseDouble(sPointLat), 
										Double.parseDouble(sPointLon)));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					String sMarks = xkml.GetInterestPoints(sKmlOpened);
					if(sMarks != null && !sMarks.equals("")){
						@SuppressWarnings("deprecation")
						Drawable drawableTwins = getResources().getDrawable(R.drawable.ic_mark_blue);
						// Each piece split on "]" loses its first character, then splits as
						// "coord:name:remark". For example, "[116.39,39.91,50:Gate:x" yields a
						// marker titled "Gate" at LatLng(39.91, 116.39).
						String[] sTemp = sMarks.split("]");
						for(int i = 0; i < sTemp.length; i++){
							String sPointInf = sTemp[i].substring(1);
							String[] sarrCoordinates = sPointInf.split(":");
							if(sarrCoordinates.length == 3){
								String sCoordinate = sarrCoordinates[0];
								String sPointName = sarrCoordinates[1];
								String sPointRemark = sarrCoordinates[2];
								String[] sarrPointCoordinates = sCoordinate.split(",");
								if(sarrPointCoordinates.length == 3){
									String sPointLat = sarrPointCoordinates[1];
									String sPointLon = sarrPointCoordinates[0];
									String sPointHigh = sarrPointCoordinates[2];
									sPointLat = fixString(sPointLat);
									sPointLon = fixString(sPointLon);
									sPointHigh = fixString(sPointHigh);
									LatLng point = new LatLng(Double.parseDouble(sPointLat), 
										Double.parseDouble(sPointLon));
									MarkerOptions maker_option = new MarkerOptions();
									maker_option.position(point);
									maker_option.title(sPointName);
									maker_option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_blue));
									maker_option.draggable(true);
									listMarkersHistory.add(maker_option);//地图log数据
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Drops any characters before the first digit but a minus sign, e.g. "E116.39" becomes "116.39". A string that
	 * starts with a digit is returned as is.
	 */
	private String fixString(String s){
		String sFixed;
		// A string with no digit gives -1, and substring(-1) throws; in the track loop, the catch
		// then skips that point.
		int nFirstNum = getFirstNum(s);
		// A minus sign just before the first digit is kept, e.g. "W-73.9" has its first digit at 2
		// and is cut from 1, giving "-73.9".
		if(nFirstNum > 0 && s.charAt(nFirstNum - 1) == '-')
			nFirstNum--;
		if (nFirstNum == 0){
			sFixed = s;
		}else{
			sFixed = s.substring(nFirstNum);
		}
		return sFixed;
	}
	
	/**
	 * Index of the first ASCII digit, e.g. "E116" gives 1; null, empty or digit-free strings give
	 * -1.
	 */
	private int getFirstNum(String s){
		int nFirstNum = -1;
		if(s == null || s.length() == 0){
			nFirstNum = -1;
		}else{
			for(int i = 0; i < s.length(); i ++){
				char c = s.charAt(i);
				if(c >= '0' && c <= '9'){
					nFirstNum = i;
					break;
				}
			}
		}
		return nFirstNum;
	}
	
	/**
	 * When the trip has a KML and no map snapshot exists yet, it takes the snapshot first, and the
	 * snapshot callback calls back here with hasScreenGetted set. Otherwise it captures lyList and
	 * saves it on a worker thread.
	 */
	private void tryBodyShotScreen(){
		if(!MyGlobal.isStringNull(is_kml) && is_kml.equals("1") && !hasScreenGetted){
			doScreen(true);
		}else{
			mDialog = ProgressDialog.show(TripDetailsActivity.this, "", "截屏中....", true);
			if(lyList == null){
				lyList = (LinearLayout)findViewById(R.id.ly_listView);
			}
			lyList.setDrawingCacheEnabled(true);
			lyList.buildDrawingCache();
			bmpScreenShot = null;
			bmpScreenShot = lyList.getDrawingCache();
			// Reset so that a failed save leaves the share without an image path.
			shareImg = "";
			Thread thread = new Thread(new RunnableScreenShot());
			thread.start();
		}
	}
	
	/**
	 * Runs on a worker thread. It writes the PNG to a fixed temp path, where the quality argument
	 * has no effect for PNG, and records the path only when compress reports success.
	 */
	private void tryShotScreen(){
		String tempPath = "/mnt/sdcard/BikeCeo/data/temp";
		File fileTemp = new File(tempPath);
		if(!fileTemp.exists()){
			fileTemp.mkdirs();
		}
		String screeenShotPath = "/mnt/sdcard/BikeCeo/data/temp/temp_screen_shot.png";
		try {
			File file = new File(screeenShotPath);
			boolean bRet = bmpScreenShot.compress(Bitmap.CompressFormat.PNG, 65, new FileOutputStream(file));
			if(bRet){
				shareImg = screeenShotPath;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e){
			e.printStackTrace();
		}
		handlerScreen.sendEmptyMessage(0);
	}
	
	/**
	 * Opens CommentPage for the whole article, passing postCount from the details (or a later
	 * setComment).
	 */
	private void comment() {
		Intent intent = new Intent(TripDetailsActivity.this, CommentPage.class);
		intent.putExtra("aid", aid);
		intent.putExtra("uid", uid);
		intent.putExtra("title", title);
		intent.putExtra("post_count", postCount);
		intent.putExtra("is_article", true);
		intent.putExtra("isreply", false);
		intent.putExtra("article_type", "trip");
		this.startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * On confirm, it asks BicycleTravelActivity.instance to show its login page and finishes this
	 * screen with RESULT_OK; if that instance is null, confirming does nothing.
	 */
	public void go_to_login() {
		AlertDialog.Builder builder = new AlertDialog.Builder(TripDetailsActivity.this);// 先得到构造器
		builder.setTitle("提示！"); // 设置标题
		builder.setMessage("你尚未登录！现在登录!");// 设置内容
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {// 设置确定按钮
		@Override
		public void onClick(DialogInterface dialog, int which) {
				if (BicycleTravelActivity.instance != null) {
					BicycleTravelActivity.instance.jump2LoginPage();
					TripDetailsActivity.this.setResult(RESULT_OK);
					TripDetailsActivity.this.finish();
				} 
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
		
	}

	/**
	 * Runs on worker threads. A null or "false" response leaves every field and list unchanged. A
	 * missing required key throws JSONException, which skips the rest of the parse.
	 */
	public synchronized void update() {
		String response = null;
		try {
			response = articleApi.getArticleDetails(2, aid);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if(response != null && !response.equals("false")){
			// Cleared for each successful response, so a trip without a KML does not keep an
			// earlier URL.
			sKmlFileName = null;// 远程kml文件
			if(list == null){
				list = new ArrayList<Map<String, Object>>();
			}else{
				list.clear();
			}
			try {
				JSONObject obj = new JSONObject(response);
				fuid = obj.getString("uid");
				avatar = obj.getString("avatar");
				title = obj.getString("title");
				user_name = obj.getString("user_name");
				aid = obj.getString("aid");
				if (obj.has("follow_count")) {
					followCount = obj.getString("follow_count");
				}
				if (obj.has("create_time")) {
					createTime = obj.getString("create_time");
				}
				if (obj.has("post_count")) {
					postCount = obj.getString("post_count");
				}
				String kml = obj.getString("kml");
				if(kml != null && !kml.equals("") && !kml.equals("[]")){
					is_kml = "1";
					JSONArray jarr = new JSONArray(kml);
					// Only the first KML entry's url is used.
					JSONObject obj1 = jarr.getJSONObject(0);
					sKmlFileName = obj1.getString("url");
				}
				is_section = obj.getString("is_section");
				String route = obj.getString("route");
				if(MyGlobal.isStringNull(route) || route.equals("false")){
					is_route = "0";
				}else{
					JSONObject obj1 = new JSONObject(route);
					milegage = obj1.getString("mileage");
					duration = obj1.getString("route_time");
					top_speed = obj1.getString("top_speed");
					avg_speed = obj1.getString("avg_speed");
					String min_altitude = obj1.getString("min_altitude");
					String max_altitude = obj1.getString("max_altitude");
					altitude = min_altitude + "~" + max_altitude;
					is_route = "1";
				}
				Log.i("is_section", is_section);
				// For an article without sections, one row is built from the article itself:
				// praise_count stands in as the follow count, sid is "" and is_follow is false.
				if (is_section.equals("0")) {
					Map<String, Object> map = new HashMap<String, Object>();
					Long create_time = obj.getLong("create_time");
					int comment_count = obj.getInt("post_count");
					int praise_count = obj.getInt("praise_count");
					String content = obj.getString("content");
					String pics = obj.getString("thumb");
					String picsBIG = obj.getString("img");
					piclist = article_json2(pics);
					picBIGlist = article_json2(picsBIG);
					map.put("create_time", create_time);
					map.put("comment_count", comment_count);
					map.put("follow_count", praise_count);
					map.put("content", content);
					String picaddress = "null";
					String picaddressBIG = "null";
					if (piclist.size() != 0) {
						picaddress = piclist.get(0);
						picaddressBIG = picBIGlist.get(0);
					}
					map.put("pics", picaddress);
					map.put("picsBIG", picaddressBIG);
					map.put("user_name", user_name);
					map.put("avatar", avatar);
					map.put("sid", "");
					map.put("is_follow", false);

					list.add(map);

				} else {
					// A null sid makes getSectionData replace list with the first 10 sections.
					getSections("0", "10", null);
				}

				Log.i("list", list.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Runs whether or not the details loaded.
		if (remind_status != null && remind_status.equals("0")) {
			My_API api1 = new My_API();
			try {
				api1.setMsgHasRead(remid_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized with update and updateMore. A null sid replaces list with the page, and any
	 * other sid appends it; a null or empty response leaves list as it was.
	 */
	private synchronized void getSections(String start, String limit, String sid) {
		String response = null;
		try {
			response = articleApi.getArticleSections(2, aid, start, limit, sid);
			articleApi.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(response != null && !response.equals("")){
			if(sid == null){
				getSectionData(response, false);
			}else{
				getSectionData(response, true);
			}
		}
	}

	/**
	 * Each row carries its follow_count and is_follow; the handler copies them into followCounts
	 * and isSectionFollows on the UI thread. A first page (isUpdtaeMore false) clears list; a
	 * later page appends to it.
	 */
	public void getSectionData(String sectionData, boolean isUpdtaeMore) {
		if(list == null){
			list = new ArrayList<Map<String, Object>>();
		}
		if(!isUpdtaeMore){
			list.clear();
		}
		try {
			JSONArray jsonArray = new JSONArray(sectionData);
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject item = jsonArray.getJSONObject(i);
				Long create_time = item.getLong("create_time");
				int comment_count = item.getInt("post_count");
				int follow_count = item.getInt("follow_count");
				String content = item.getString("content");
				String sid = item.getString("sid");
				String pics = item.getString("thumb");
				String picsBIG = item.getString("img");
				String user_name = item.getString("user_name");
				String avatar = item.getString("avatar");
				map.put("avatar", avatar);
				map.put("user_name", user_name);
				// piclist and picBIGlist are overwritten for each row; only each row's first image
				// is kept, and the string "null" is stored when the row has none.
				picBIGlist = article_json2(picsBIG);
				piclist = article_json2(pics);
				map.put("create_time", create_time);
				map.put("comment_count", comment_count);
				map.put("follow_count", follow_count);

				map.put("content", content);
				map.put("sid", sid);
				String picaddress = "null";
				String picaddressBIG = "null";
				if (piclist.size() != 0) {
					picaddress = piclist.get(0);
					picaddressBIG = picBIGlist.get(0);
				}
				map.put("pics", picaddress);
				map.put("picsBIG", picaddressBIG);
				// 文章状态
				boolean followstate;
				// One follow-state request per row, made on the calling worker thread; a row with
				// an empty sid counts as followed.
				if (!MyGlobal.isStringNull(sid)) {
					followstate = section_is_follow(sid);
				} else {
					followstate = true;
				}
				map.put("is_follow", followstate);
				list.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Collects the "img" value of each array entry, e.g. [{"img":"a.jpg"},{"img":"b.jpg"}] gives
	 * [a.jpg, b.jpg]. On bad JSON it returns whatever was collected before the error, which may be
	 * an empty list.
	 */
	public ArrayList<String> article_json2(String pics) {
		ArrayList<String> pic = new ArrayList<String>();
		try {
			JSONArray jsonArray = new JSONArray(pics);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject item = jsonArray.getJSONObject(i);
				String img = item.getString("img");
				pic.add(img);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return pic;
	}

	/**
	 * Starts from false and becomes true only on an exact "true"; it is called from MyRunnable and
	 * also from the follow click on the UI thread.
	 */
	public void article_is_follow() {
		follow = false;
		String response = null;
		try {
			response = articleApi.isArticleFollow(2, aid, uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (response != null) {
			if (response.equals("true")) {
				follow = true;
			} else {
				follow = false;
			}
		}} 
	

	/**
	 * True only when the response ends with "true"; null or any exception gives false.
	 */
	public boolean article_is_praise() {
		try {
			String response = article_sectionApi.is_or_not_praise(uid, aid);
			if (response != null && response.endsWith("true")) {
				return true;
			}
		} catch (Exception e) {
                       e.printStackTrace();
		}
		return false;
	}

	/**
	 * True only on an exact "true"; a null response throws inside the try, and the catch returns
	 * false.
	 */
	public boolean section_is_follow(String sid) {
		try {
			String response = articleApi.isSectionFollow(2, sid, uid);
			Log.i("response", response);
			if (response.equals("true")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Initial load: details, the KML download, the article follow state (first time only), then
	 * message 0 to the UI thread.
	 */
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			update();
			if((aMap != null) & (!MyGlobal.isStringNull(sKmlFileName)) && MyGlobal.isStringNull(sTempKml)){
				downLoadKml();
			}
			if (!isFollowInit) {
				article_is_follow();
				isFollowInit = true;
			}
			handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Load-more: appends the next page to list and posts message 1 only when there are rows to
	 * show.
	 */
	class MyRunnable1 implements Runnable {
		@Override
		public void run() {
			updateMore();
			if (list != null && list.size() > 0) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Reloads the first page only for sectioned articles; MyRunnable3 posts message 2 either way,
	 * so the rows and follow arrays are rebuilt from list.
	 */
	private void update3() {
		if (!MyGlobal.isStringNull(is_section) && is_section.equals("1")) {
			getSections("0", "10", null);
		}
	}

	class MyRunnable3 implements Runnable {
		@Override
		public void run() {
			update3();
			handler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * Moves the PNG write off the UI thread.
	 */
	class RunnableScreenShot implements Runnable {
		@Override
		public void run() {
			tryShotScreen();
		}
	}

	/**
	 * Rows come from list_data; getItem returns the position itself.
	 */
	class MyBaseAdapter extends BaseAdapter {
		/**
		 * Shared across getView calls and reassigned at the start of each, so it always holds the
		 * holder of the row being bound.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(
						R.layout.adapter_article_list, null);
				mHolder = new ViewHolder();
				mHolder.tvTime = (TextView) convertView
						.findViewById(R.id.adapter_article_list_time);
				mHolder.tvContent = (TextView) convertView
						.findViewById(R.id.adapter_article_list_articleContent);
				mHolder.tvUserName = (TextView)convertView
						.findViewById(R.id.tv_trip_user_name);
				 mHolder.imgView = (ImageView) convertView
						.findViewById(R.id.adapter_article_list_articleimg);
				// Every row image gets the same size from reMeasureView and is centre-cropped into
				// it.
				mHolder.imgView.getLayoutParams().height = gridItemHeigh;
				mHolder.imgView.getLayoutParams().width = gridItemWidth;
				mHolder.imgView.setAdjustViewBounds(true);
				mHolder.imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				if(convertView != null && mHolder != null){
					convertView.setTag(mHolder);
				}
			}else{
				mHolder = (ViewHolder) convertView.getTag();
			}
			final ImageView imgFollowState = (ImageView) convertView
					.findViewById(R.id.img_trip_follow_state);
			Button followBut = (Button) convertView
					.findViewById(R.id.adapter_article_list_followBut);
			Button commentBut = (Button) convertView
					.findViewById(R.id.adapter_article_list_commentBut);
			final TextView tvFollowCount = (TextView) convertView
					.findViewById(R.id.tv_trip_follow_count);
			final TextView tvCommentCount = (TextView) convertView
					.findViewById(R.id.tv_trip_comment_count);
			
			if (position != list_data.size()) {
				mHolder.tvUserName.setText("by " + list_data.get(position).get("user_name").toString());
				mHolder.tvTime.setText(new Tool().get_publish_Time((Long) list_data.get(
						position).get("create_time")));
				Log.i("时间", list_data.get(position).get("create_time") + "");
				mHolder.tvContent.setText(list_data.get(position).get(
						"content").toString());
				// The handler fills followCounts in the same message in which it notifies the
				// adapter, before the rows are laid out.
				if(followCounts.size() > 0){
					tvFollowCount.setText(String.valueOf(followCounts.get(position)));
				}
				tvCommentCount.setText(list_data.get(position).get(
						"comment_count").toString());

				final String articleIMG = list_data.get(position).get("pics")
						.toString();
				final String avatar = list_data.get(position).get("avatar")
						.toString();
				Log.d("download sample img", "an imgurl  post " + articleIMG
						+ " pos  " + position);
				imgDownloader.download(articleIMG, mHolder.imgView);
				mHolder.imgView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(TripDetailsActivity.this, ImageShower.class);
						String articleIMGbig = list_data.get(position).get("picsBIG")
								.toString();
						intent.putExtra("url", articleIMGbig);
						TripDetailsActivity.this.startActivity(intent);
					}
					
				});

				Map<String, Object> item = list_data.get(position);

				final String sid = item.get("sid").toString();

				// 文章状态

				boolean followsection = true;
				// The icon comes from the local flag, not from the follow state in the row map.
				if (isSectionFollows.get(position)) {
					imgFollowState.setImageResource(R.drawable.shoucang_hot);
				} else {
					imgFollowState.setImageResource(R.drawable.shoucang_nor);
				}
				Log.i("sid", sid + "");
				Log.i("followsection", followsection + "");
				// The click asks the server again for the follow state, then follows or unfollows.
				// The shown count changes only when the local flag agrees with the server, e.g.
				// count 5, local false and server not followed: a follow shows 6 and stores 6.
				followBut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (uid != null) {
							String response = null;
							int followCount = followCounts.get(position);
							boolean followsection = isSectionFollows.get(position);
							if (!section_is_follow(sid)) {
								try {
									response = articleApi.followSection(2, sid,
											uid);
									if (response.equals("true")) {
										imgFollowState.setImageResource(R.drawable.shoucang_hot);
										if(!followsection){
											tvFollowCount.setText("" + (followCount + 1));
										}else{
											tvFollowCount.setText("" + followCount);
										}
										followCounts.set(position, followCount + 1);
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
									response = articleApi.unFollowSection(2, sid,
											uid);
									if (response.equals("true")) {
										imgFollowState.setImageResource(R.drawable.shoucang_nor);
										Log.i("followsection2", followsection + "");
										if(followsection){
											tvFollowCount.setText("" + (followCount - 1));
										}else{
											tvFollowCount.setText("" + followCount);
										}
										followCounts.set(position, followCount - 1);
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
				commentBut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Makes onResume reload the first page on return, so comment counts
						// refresh.
						resume = true;
						Intent intent = new Intent(TripDetailsActivity.this, CommentPageList.class);
						intent.putExtra("sid", sid);
						intent.putExtra("uid", uid);
						intent.putExtra("content", list_data.get(position)
								.get("content").toString());
						intent.putExtra("articleIMG", articleIMG);
						intent.putExtra("is_section", is_section);
						intent.putExtra("aid", aid);
						intent.putExtra("type", "trip");
						// Lets setSectionComment update this row's count later.
						intent.putExtra("position", position);
						intent.putExtra("post_count", list_data.get(position).get("comment_count")
								.toString());
						startActivity(intent);
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			public ImageView imgView = null;
			public TextView tvUserName = null;
			public TextView tvTime = null;
			public TextView tvContent = null;
		}

	}

	/**
	 * The return button finishes the screen; all other buttons first need a connection, and
	 * without one they only show a toast.
	 */
	class MyListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == returnBut) {
				finish();
			}
			Tool tool = new Tool();
			if (tool.isConnection(getApplicationContext())) {
				if (v == btnMore) {
					onPopMenuClick(v);
				}else if (v == btnFollow) {//收藏
					if (uid != null) {
						String response2 = null;
						// The article follow state is fetched again before toggling, so the action
						// follows the server state rather than the button text.
						article_is_follow();
						if (!follow) {
							try {
								response2 = articleApi.followArticle(2, aid, uid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (response2 != null) {
								if (response2.equals("true")) {
									Toast.makeText(TripDetailsActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
									btnFollow.setText("取消收藏");
								} else {
									Toast.makeText(TripDetailsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(TripDetailsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
							}
						} else {
							try {
								response2 = articleApi.unFollowArticle(2, aid,
										uid);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (response2 != null) {
								if (response2.equals("true")) {
									Toast.makeText(TripDetailsActivity.this, "取消了收藏", Toast.LENGTH_SHORT).show();
									btnFollow.setText("收藏");
								} else {
									Toast.makeText(TripDetailsActivity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(TripDetailsActivity.this, "取消收藏失败", Toast.LENGTH_SHORT).show();
							}
							
						}
					} else {
						go_to_login();
					}
					// Follow, publish and download live in the popup, so each of them closes it.
					pWindow.dismiss();
				}else if (v == publishAgain) {
					resume = true;
					if (uid != null) {
						// An article without sections takes no new section, and only its author
						// may add one.
						if (is_section.equals("0")) {
							Toast.makeText(getApplicationContext(),
									"不能发表新的章节！", 1000).show();
						} else {
							Log.i("uid", uid);
							Log.i("fuid", fuid);
							if (fuid.equals(uid)) {
								Intent intent = new Intent(TripDetailsActivity.this, Write_Section.class);
								intent.putExtra("uid", uid);
								intent.putExtra("aid", aid);
								intent.putExtra("type", 0);
								startActivity(intent);
							} else {
								Toast.makeText(getApplicationContext(),
										"非版主不能发表新的章节！", 1000).show();
							}
						}
					} else {
						go_to_login();
					}
					pWindow.dismiss();
				}else if(v == btnShare){
					// Sharing requires login.
					if(MyGlobal.isStringNull(app.getUid())){
						go_to_login();
					}else{
						tryBodyShotScreen();
					}
				}else if(v == btnDownloadMap){
					AlertDialog.Builder builder = new AlertDialog.Builder(TripDetailsActivity.this);// 先得到构造器
					builder.setTitle("提示！"); // 设置标题
					builder.setMessage("确定下载该旅途的轨迹文件吗?");// 设置内容
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {// 设置确定按钮
					@Override
					public void onClick(DialogInterface dialog, int which) {
							// Copies the temp KML to the app's data/kml/<title>.kml. The
							// canonical-path check copies only when the target resolves inside
							// that folder, e.g. a title of "../x" resolves outside it and nothing
							// is copied.
							if(!MyGlobal.isStringNull(sTempKml) && !MyGlobal.isStringNull(sTempKml)){
								File fileTemp = new File(sTempKml);
								if(fileTemp != null && (fileTemp.exists() && fileTemp.isFile())){
									String kmlPath = app.getAppDir() + "/data/kml/";
									File fileKmlPath = new File(kmlPath);
									if(!fileKmlPath.exists()){
										fileKmlPath.mkdirs();
									}
									String kmlSave = kmlPath + title + ".kml";
									File fileSave = new File(kmlSave);
									try {
										String kmlDir = fileKmlPath.getCanonicalPath() + File.separator;
										if(fileSave.getCanonicalPath().startsWith(kmlDir) && MyGlobal.copyFile(fileTemp, fileSave)){
											Toast.makeText(TripDetailsActivity.this, "您已成功下载轨迹文件" + title + ".kml", Toast.LENGTH_SHORT).show();	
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
				}else if(v != btnViewMap && v == btnComment){
					if (MyGlobal.isStringNull(app.getUid())) {
						Toast.makeText(TripDetailsActivity.this, "登陆后才能发表评论哦", Toast.LENGTH_SHORT).show();
					} else {
						comment();
						pWindow.dismiss();
					}
				}
			} else {
				Toast.makeText(TripDetailsActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Clears a static flag on Write_Section, forwards destroy to the map, recycles the map
		// screenshot and frees the help image.
		Write_Section.need_intent_uid = false;
		if(mapView != null){
			mapView.onDestroy();
		}
		if(MyGlobal.isBitmapEnable(mBitmap)){
			mBitmap.recycle();
		}
		releaseBackground();
		super.onDestroy();
	}
	
	/**
	 * Shows the help overlay until the user dismisses it once.
	 */
	private void loadBackground(){
		if(isGuideNeed()){
			setHelpView();
		}
	}
	
	private void releaseBackground(){
		releaseHelp();
	}
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		if(mapView != null){
			mapView.onLowMemory();
		}
	}
	
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(mapView != null){
			mapView.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Forwards resume to the map, then reloads sections if a comment or write screen was opened.
	 */
	protected void onResume(){
		if(mapView != null){
			mapView.onResume();
		}
		if(resume){
			resume = false;
			new Thread(new MyRunnable3()).start();
		}
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if(mapView != null){
			mapView.onPause();
		}
	}
	
	/**
	 * Splits ms into days, hours, minutes, seconds and millis, and pads each part, e.g. 3725000 ms
	 * gives "01:02:05". needDay adds "DD:" at the front and needMills adds ".mmm" at the end.
	 */
	private static String millisTimeToDotFormat(long ms, boolean needDay, boolean needMills){
		long sec = 1000;
		long min = 60 * sec;
		long hour = 60 * min;
		long day = 24 * hour;
		long mills = 1;
		long days = ms / day;
		long hours = (ms - days * day) / (hour);
		long mins = (ms - days * day - hours * hour) / (min);
		long secs = (ms - days * day - hours * hour - mins * min) / (sec);
		long millis = (ms - days * day - hours * hour - mins * min - secs * sec) / mills;
		String strDay;
		if (days < 10) {
			strDay = "0" + days;
		} else {
			strDay = ("" + days);
		}
		String strHour;
		if (hours < 10) {
			strHour = "0" + hours;
		} else {
			strHour = ("" + hours);
		}
		String strMin;
		if (mins < 10) {
			strMin = "0" + mins;
		} else {
			strMin = ("" + mins);
		}
		String strSec;
		if (secs < 10) {
			strSec = "0" + secs;
		} else {
			strSec = ("" + secs);
		}
		String strMills;
		if (millis < 100) {
			strMills = "0" + millis;
		} else {
			strMills = ("" + millis);
		}
		String tmpForDay = needDay ? (strDay + ":") : "";
		String s = needMills ? ("." + strMills) : "";
		return (tmpForDay + strHour + ":" + strMin + ":" + strSec + s);
	}
	
	/**
	 * Needs mHandler from initHandler. It creates the temp folder and sets sTempKml before
	 * starting, and DownloadFile reports to mHandler.
	 */
	private void downLoadKml(){
		if(mHandler == null){
			return;
		}
		String tempPath = app.getAppDir() + "/temp";
		File file = new File(tempPath);
		if(!file.exists()){
			file.mkdir();
		}
		sTempKml = tempPath + "/temp.kml";
		DownloadFile downloader = new DownloadFile(sKmlFileName, sTempKml, mHandler);
		downloader.startDownload();
	}
	
	/**
	 * Decodes the help image as the overlay background; an OutOfMemoryError leaves the overlay
	 * without one. A tap hides it, saves trip_help = false and frees the image.
	 */
	private void setHelpView(){
		lyHelp = (LinearLayout)findViewById(R.id.ly_trip_help);
		lyHelp.setClickable(true);
		if(lyHelp != null){
			try{
				Bitmap bm = BitmapFactory.decodeResource(
						getResources(), R.drawable.trip_help);
				BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
				lyHelp.setBackgroundDrawable(bd);
			}catch(OutOfMemoryError e){
				System.gc();
			}
			if(lyHelp != null){
				lyHelp.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						try{
							if(lyHelp != null){
								if( lyHelp.isEnabled()){
									lyHelp.setEnabled(false);
								}
								if(lyHelp.getVisibility() == View.VISIBLE){
									lyHelp.setVisibility(View.GONE);
								}
							}
							setGuideHide();
							releaseHelp();
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					
				});
			}
		}
	}
	
	/**
	 * Detaches the background before recycling its bitmap, so the view never draws a recycled
	 * bitmap; nulling lyHelp makes later calls do nothing.
	 */
	private void releaseHelp(){
		if(lyHelp != null){
	        BitmapDrawable bd1 = (BitmapDrawable)lyHelp.getBackground(); 
	        lyHelp.setBackgroundResource(0);
	        if(bd1 != null){
	        	bd1.setCallback(null);
	        	bd1.getBitmap().recycle();
	        	System.gc();
	        }
	        lyHelp = null;
		}
	}
	
	/**
	 * Defaults to true until setGuideHide has stored false.
	 */
	private boolean isGuideNeed(){
		boolean is_guide_need = false;
		SharedPreferences sharedPreferences = getSharedPreferences("bikeceo_guide", MODE_PRIVATE);
		if(sharedPreferences != null){
			is_guide_need = sharedPreferences.getBoolean("trip_help", true);
		}
		return is_guide_need;
	}
	
	private void setGuideHide(){
		SharedPreferences sharedPreferences = getSharedPreferences("bikeceo_guide", MODE_PRIVATE);
		if(sharedPreferences != null){
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null){
				editor.putBoolean("trip_help", false);
				editor.commit();
			}
		}
	}
	
	/**
	 * Public setter for the article's comment count that comment() passes on.
	 */
	public void setComment(String post_count){
		this.postCount = post_count;
	}
	
	/**
	 * Stores the count as a String in the row map; getView reads it through toString, so String
	 * and Integer both display. A negative position is ignored.
	 */
	public void setSectionComment(String post_count, int position){
		if(position >= 0){
			list_data.get(position).put("comment_count", post_count);
		}
	}
	
	/**
	 * Header button, found in initHeadView; setHeaderView gives it a click listener only when a
	 * KML URL exists.
	 */
	private Button btnViewMap = null;
	
	/**
	 * Swaps the live map with the static image; false also shows mBitmap when it is set.
	 */
	@SuppressWarnings("deprecation")
	private void showMap(boolean isMapShow){
		if(isMapShow){
			imgMap.setVisibility(View.INVISIBLE);
			mapView.setVisibility(View.VISIBLE);
		}else{
			imgMap.setVisibility(View.VISIBLE);
			mapView.setVisibility(View.INVISIBLE);
			if(mBitmap != null){
				imgMap.setImageBitmap(mBitmap);
			}
		}
	}
	
	private float getDensity(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}
	
	/**
	 * Drops the popup 72 dp left of the button, e.g. -144 px at density 2.
	 */
	private void onPopMenuClick(View view){
		pWindow.showAsDropDown(view, -(int)(72.0f * density), 0);
	}
	
	/**
	 * The snapshot arrives asynchronously. A null bitmap leaves hasScreenGetted false, so the next
	 * scroll tries again; with isShare set, the callback calls tryBodyShotScreen, which now takes
	 * the list-capture branch.
	 */
	private void doScreen(final boolean isShare){
		if(aMap != null){
			aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() { 
				@Override 
				public void onMapScreenShot(Bitmap bitmap) { 
					if(bitmap != null){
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
	
	/**
	 * The popup is 200 dp high. An empty background with focusable and outside-touchable set lets
	 * a tap outside dismiss it. The three buttons found here must exist before onCreate attaches
	 * the listeners.
	 */
	private void initPopWindow(){
		popView = View.inflate(this, R.layout.pop_mult_buttons1, null);
		pWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
				(int)(200f * density));
		pWindow.setBackgroundDrawable(new BitmapDrawable());
		pWindow.setFocusable(true);
		pWindow.setOutsideTouchable(true);
		pWindow.update();
		if(popView != null){
			btnFollow = (Button)popView.findViewById(R.id.btn_trip_details_collect);
			btnDownloadMap = (Button)popView.findViewById(R.id.btn_trip_download_map);
			publishAgain = (Button)popView.findViewById(R.id.btn_trip_details_write);
		}
	}
	
}
