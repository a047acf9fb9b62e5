/*
 * Shows one ride record stored on the device: a header with the ride's stats, plus an optional map
 * of its track, and below it a list of diary entries with photos. init reads the "id" and "kml"
 * extras. When a KML name is given, the map header is built, and the track and interest points are
 * parsed from the file and drawn on the UI thread. A background thread (MyRunnable) then loads the
 * record and its entries from app.rideRec into fields and into list. The handler copies them into
 * the header and into list_data on the main thread. The recycle button asks for confirmation,
 * deletes the record on another thread, and finishes with RESULT_OK when the deletion ran.
 */
package com.zendano.bikeceo.mine;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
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
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.common.RecDataUtils;
import com.zendano.bikeceo.tools.TrackMapActivity;
import com.zendano.bikeceo.tools.XKml;
import com.zendano.sdk.Article_API;
import com.zendano.toolpackage.ImageDownloader;
import com.zendano.toolpackage.ImageShower;
import com.zendano.toolpackage.Tool;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineDiaryActivity extends BaseActivity {
	/**
	 * Assigned in init to the instance being created, so it refers to the most recently
	 * initialised activity; onDestroy does not reset it.
	 */
	public static OfflineDiaryActivity instance = null;

	BikeCeoApp app = null;
	private Button btnRetrun = null;
	private Button btnRecycle = null;
	private ImageView imgMap = null;
	private MapView mapView = null;
	private AMap aMap = null;		// 地图对象
	private Polyline trackLineHistory = null;
	private CameraPosition.Builder locBuilder = null;
	/**
	 * Zoom level reused by showMap; it starts at 16 and is overwritten by the camera listener
	 * whenever the user zooms.
	 */
	private float mapLevel = 16;	// 放大比例尺
	private LatLng currPoint = null;
	private LatLng livePoint = null;
	private Marker mylocMaker = null;
	private Marker livelocMaker = null;
	private LatLng gpCenter = null;
	private UiSettings mUiSettings = null;
	private Bitmap mBitmap = null;
	private boolean hasScreenGetted = false;
	/**
	 * Track points in latitude/longitude order, filled by parseKmlFile and drawn by showMap as one
	 * polyline.
	 */
	private ArrayList<LatLng> listTrackHistory = new ArrayList<LatLng>();
	/**
	 * Interest-point markers parsed from the KML; showMap copies only their positions onto the
	 * map.
	 */
	private ArrayList<MarkerOptions> listMarkersHistory = new ArrayList<MarkerOptions>();
	private ArrayList<Marker> listMarkers = new ArrayList<Marker>();
	private PolylineOptions lineOptionsHistory = null;
	private Handler mHandler = null;

	private LinearLayout lyRoute = null;
	private View lyMapView = null;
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

	/*** For listview & back to updata status*/
	private XListView1 listview = null;
	/**
	 * Filled by parserJsonData on the background thread; the adapter never reads it directly.
	 */
	private List<Map<String,Object>> list = null;
	/**
	 * Backing list of MyBaseAdapter; it is replaced with the contents of list only on the main
	 * thread, inside handler.
	 */
	private List<Map<String,Object>> list_data =null;
	private ProgressBar mDialog = null;
	private MyBaseAdapter adapter = null;
	private String postCount = null;

	private String is_section = null;
	private String uid = null;
	private String fuid = null;

	/*** For parsing data*/
	private String is_route = null;
	private String is_kml = null;
	private String avatar;
	private ImageDownloader imgDownloader = new ImageDownloader();
	private Handler handler1 = null;
	private int lastPosition = 0;
	private String lastsid = null;
	private Article_API articleApi = new Article_API();

	private int screenWidth;
	private int pictureHeight;

	private int gridItemWidth = 0;
	private int gridItemHeigh = 0;

	private String shareContent = "";
	private String shareImg = "";

	private String aid;
	private String sid;
	private String title;
	private String date;
	private String followCount = null;
	private String milegage;
	private String milleage;
	private String duration;
	private String top_speed;
	private String avg_speed;
	private String altitude;
	private String alitude;
	private String kml;
	private String time_taste;
	private String createTime = null;

	/**
	 * Keeps one decimal place and at least one integer digit, e.g. 12.36 becomes "12.4" and 0.5
	 * becomes "0.5".
	 */
	DecimalFormat df2 = new DecimalFormat("###0.0");
	private String userName = null;
	private String recId = null;
	/**
	 * Written by recyclediary on the worker thread and read by handlerRecycle after that thread
	 * posts its message.
	 */
	private boolean recycleOk = false;
	private ProgressDialog mdialog = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_diary);
		init(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {
		app = (BikeCeoApp) this.getApplication();
		instance = this;
		uid = app.getUid();

		Bundle intent = getIntent().getExtras();
		// Parsed later as the integer record id by update and recyclediary; if it is missing or
		// not numeric, nothing is loaded, the header keeps its defaults and the route data row is
		// hidden.
		recId = intent.getString("id");
		// Whether this is empty decides which header layout initView builds and whether a map is
		// shown at all.
		sKmlFileName = intent.getString("kml");

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// For example, a 1080 px wide screen gives 720.
		pictureHeight = (int) (screenWidth / 1.5);

		reMeasureView();
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initView(savedInstanceState);
		initList();

		// load the local ride record in the background
		Thread thread = new Thread(new MyRunnable());
		thread.start();
	}

	private void reMeasureView() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float des = dm.density;
		screenWidth = dm.widthPixels;
		// Ten density-independent pixels of margin are subtracted: at 1080 px and density 3 this
		// gives 1050, and a height of 700 for the 3:2 photo cells.
		gridItemWidth = (int) ((screenWidth - 10 * des));
		gridItemHeigh = gridItemWidth * 2 / 3;
	}

	private void initView(Bundle savedInstanceState) {
		btnRetrun = (Button) findViewById(R.id.btn_offline_diary_return);
		btnRecycle = (Button) findViewById(R.id.btn_offline_diary_recycle);
		MyListener listener = new MyListener();
		btnRetrun.setOnClickListener(listener);
		btnRecycle.setOnClickListener(listener);

		listview = (XListView1) findViewById(R.id.offline_diary_listView);
		mDialog = (ProgressBar) findViewById(R.id.pbar_offline_diary_loading);

		// The order matters here: initHeadView creates mapView, which initMap needs.
		// mapView.onCreate must run before the map is drawn, and parseKmlFile fills the lists that
		// showMap reads.
		if (!MyGlobal.isStringNull(sKmlFileName)) {
			initHeadView(1);
			initMap();
			if (mapView!=null) {
				mapView.onCreate(savedInstanceState);
			}
			if (btnViewMap!=null) {
				btnViewMap.setOnClickListener(listener);
			}
			parseKmlFile(sKmlFileName);
			showMap();
		} else {
			initHeadView(0);
		}
	}


	/**
	 * Type 1 inflates the header with the map, its image overlay and the view-map button. Type 0
	 * has none of these, so mapView, imgMap, fyMap and btnViewMap stay null, which is why later
	 * code checks them. Any other type inflates nothing.
	 */
	private void initHeadView(int type) {
		if (type==1) {
			lyMapView = LayoutInflater.from(this).inflate(R.layout.headerview_article, null);
			fyMap = (FrameLayout) lyMapView.findViewById(R.id.ly_article_map);
			imgMap = (ImageView) lyMapView.findViewById(R.id.img_view_article);
			mapView = (MapView) lyMapView.findViewById(R.id.maps_view_article);
			headImg = (ImageView) lyMapView.findViewById(R.id.img_hv_article_header);
			tvTitle = (TextView) lyMapView.findViewById(R.id.tv_hv_article_title);
			tvDate = (TextView) lyMapView.findViewById(R.id.tv_hv_article_create_time);
			tvFollowCount = (TextView) lyMapView.findViewById(R.id.tv_hv_article_follow_count);
			lyRoute = (LinearLayout) lyMapView.findViewById(R.id.ly_article_view_map_data);
			tvMilegage = (TextView) lyMapView.findViewById(R.id.tv_hv_article_milegage);
			tvDuration = (TextView) lyMapView.findViewById(R.id.tv_hv_article_duration);
			tvTopSpeed = (TextView) lyMapView.findViewById(R.id.tv_hv_article_top_speed);
			tvAvgSpeed = (TextView) lyMapView.findViewById(R.id.tv_hv_article_avg_speed);
			tvAltitude = (TextView) lyMapView.findViewById(R.id.tv_hv_article_altitude);
			btnViewMap = (Button) lyMapView.findViewById(R.id.btn_article_view_map);
		}else if (type==0) {
			lyMapView = LayoutInflater.from(this).inflate(R.layout.headerview_article1, null);
			headImg = (ImageView) lyMapView.findViewById(R.id.img_hv_article_header1);
			tvTitle = (TextView) lyMapView.findViewById(R.id.tv_hv_article_title1);
			tvDate = (TextView) lyMapView.findViewById(R.id.tv_hv_article_create_time1);
			tvFollowCount = (TextView) lyMapView.findViewById(R.id.tv_hv_article_follow_count1);
			lyRoute = (LinearLayout) lyMapView.findViewById(R.id.ly_article_view_map_data1);
			tvMilegage = (TextView) lyMapView.findViewById(R.id.tv_hv_article_milegage1);
			tvDuration = (TextView) lyMapView.findViewById(R.id.tv_hv_article_duration1);
			tvTopSpeed = (TextView) lyMapView.findViewById(R.id.tv_hv_article_top_speed1);
			tvAvgSpeed = (TextView) lyMapView.findViewById(R.id.tv_hv_article_avg_speed1);
			tvAltitude = (TextView) lyMapView.findViewById(R.id.tv_hv_article_altitude1);
		}
	}

	/**
	 * Takes the AMap from the header's MapView once, turns off zoom buttons and scroll gestures so
	 * the map stays fixed on the track, and prepares the camera builder that showMap uses.
	 */
	private void initMap() {
		if (aMap == null) {
			if (mapView != null) {
				aMap = mapView.getMap();
			}
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(false);
			mUiSettings.setScrollGesturesEnabled(false);
		}
		if (aMap != null) {
			// Bearing and tilt are fixed at 0; only zoom and target change when showMap builds a
			// position from this builder.
			locBuilder = new CameraPosition.Builder().zoom(mapLevel).bearing(0).tilt(0);
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					mapLevel = position.zoom;
				}
				@Override
				public void onCameraChangeFinish(CameraPosition cameraPosition) {
				}
			});	// 监听地图状态改变
		}
	}

	private void initList() {
		handler1 = new Handler();
		list_data = new ArrayList<Map<String, Object>>();
		adapter = new MyBaseAdapter();
		if (lyMapView!=null) {
			// Passing null data and false makes the header unselectable, so list positions for
			// clicks start after it.
			listview.addHeaderView(lyMapView, null, false);
		}
		// All entries arrive in one batch from update, so paging is turned off.
		listview.setPullLoadEnable(false);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Each scroll state change asks for a new map screenshot, which then replaces the
				// live map in the header.
				doScreen();
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}


	/**
	 * INVISIBLE rather than GONE keeps the header's size the same when switching between the live
	 * map and its screenshot image.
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
	 * The screenshot arrives asynchronously through the listener. Only a non-null bitmap is kept,
	 * and it is then shown in place of the map.
	 */
	private void doScreen() {
		if (aMap != null) {
			aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {
				@Override
				public void onMapScreenShot(Bitmap bitmap) {
					if (bitmap != null) {
						hasScreenGetted = true;
						mBitmap = bitmap;
						showMap(false);		// show the screenshot in place of the map
					}
				}
			});
		}
	}

	/**
	 *  Fills the header view with the loaded ride data
	 */
	private void setHeaderView() {
		// is_route is set to "1" only when update found a record, so the stats row is hidden when
		// no record was loaded.
		if (MyGlobal.isStringNull(is_route) || is_route.equals("0")) {		// hide route view event
			hideRouteView();
		}
		if (headImg!=null) {
			if (!MyGlobal.isStringNull(avatar)) {
				imgDownloader.download(avatar, headImg);
			} else {
				headImg.setImageResource(R.drawable.default_header);
			}
		}
		tvTitle.setText(title);
		if (tvFollowCount!=null) {
			// Offline records have no followers, so a fixed zero count is shown.
			tvFollowCount.setText("0人收藏");
		}
		if (!MyGlobal.isStringNull(createTime)) {
			// createTime holds the record's createtime as a decimal string, so it is parsed back
			// to a long before formatting.
			String time = new Tool().get_publish_Time(Long.parseLong(createTime));
			if(!MyGlobal.isStringNull(time)) {
				tvDate.setText(time);
			}
		}
		if (tvMilegage!=null && milegage!=null) {
			// If parsing fails, the raw string is kept and still shown with "km" appended.
			try {
				float fmileage = Float.valueOf(milegage);
				milegage = df2.format(fmileage);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String sMileage = milegage+"km";
			tvMilegage.setText(sMileage);
		}
		if (tvDuration!=null && duration!=null && !duration.equals("")) {
			// Duration is in seconds: "3725.6" is truncated to 3725, multiplied by 1000 into
			// milliseconds, and formatted as "01:02:05".
			float duration1 = Float.valueOf(duration);
			Long lTime = (long) ((int) duration1);
			String sDuration = millisTimeToDotFormat(lTime * 1000, false, false);
			tvDuration.setText(sDuration);
		}
		if (tvTopSpeed!=null && top_speed!=null) {
			try {
				float ftopspeed = Float.valueOf(top_speed);
				top_speed = df2.format(ftopspeed);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String sTopSpeed = top_speed + "km/h";
			tvTopSpeed.setText(sTopSpeed);
		}
		if (tvAvgSpeed!=null && avg_speed!=null) {
			try {
				float favgspeed = Float.valueOf(avg_speed);
				avg_speed = df2.format(favgspeed);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String sAvgSpeed = avg_speed + "km/h";
			tvAvgSpeed.setText(sAvgSpeed);
		}

		if (tvAltitude!=null && altitude!=null) {
			// altitude already holds "min~max" from update, so this shows the range followed by
			// "m".
			String sAltitude = altitude + "m";
			tvAltitude.setText(sAltitude);
		}
	}
	/**
	 * 隐藏骑行路线数据界面
	 */
	private void hideRouteView() {
		if (lyRoute!=null)
			lyRoute.setVisibility(View.GONE);
	}

	/**
	 * 获取数据
	 */
	private void update() {
		// Runs on the worker thread. It reads the record with the given id and its diary entries
		// into fields, and does not touch any views.
		int iRecId = -1;
		if (!MyGlobal.isStringNull(recId) && MyGlobal.isNumeric(recId)) {
			iRecId = Integer.valueOf(recId);
		}
		if (iRecId!=-1) {
			// The record store is created on demand if the application has not built it yet.
			if (app.rideRec == null) {
				app.initRideRec();
			}
			RecDataUtils.RideData rdata = app.rideRec.getRideData(iRecId);
			if (rdata!= null) {
				milegage = String.valueOf(rdata.mileage);
				duration = String.valueOf(rdata.duration);
				top_speed =  String.valueOf(rdata.maxspeed);
				avg_speed = String.valueOf(rdata.avgspeed);
				altitude = rdata.minaltitude + "~" + rdata.maxaltitude;
				// Marks the record as having route data, so setHeaderView keeps the stats row
				// visible.
				is_route = "1";
				avatar = null;
				title = rdata.title;
				createTime = String.valueOf(rdata.createtime);
				postCount = "0";
				// This replaces the KML name from the intent; the view-map button passes it on.
				// The header map was already drawn from the extra.
				sKmlFileName = rdata.kml;
				// A JSON array of diary entries for this record, which parserJsonData turns into
				// list.
				String sSectitons = app.rideRec.getTracks(iRecId);
				if (!MyGlobal.isStringNull(sSectitons)) {
					parserJsonData(sSectitons);
				}
			}
		}

	}

	/**
	 * Every element needs createtime, id and status; getTracks leaves out an empty content,
	 * thumbpath or imgpath, which read as "". A missing key throws JSONException, which ends the
	 * loop. Items already added stay in list.
	 */
	public void parserJsonData(String sectionData) {
		if (list == null)
			list = new ArrayList<Map<String, Object>>();
		else
			list.clear();
		try {
			JSONArray jsonArray = new JSONArray(sectionData);
			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject item = jsonArray.getJSONObject(i);
				// Entry times are stored as a long and shown through Tool.get_publish_Time.
				Long create_time = item.getLong("createtime");
				map.put("id", item.getString("id"));
				map.put("status", item.getString("status"));
				map.put("diary_time", new Tool().get_publish_Time(create_time));
				map.put("diary_content", item.optString("content"));
				String imgUrl = item.optString("thumbpath");
				map.put("diary_pic", imgUrl);
				if (i == 0) {
					// The first entry's thumbnail becomes the share image.
					shareImg = imgUrl;
				}
				String imgUrlBig = item.optString("imgpath");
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
	 * Splits a millisecond count into day, hour, minute and second parts and zero-pads each below
	 * 10. For example, 3725000 ms gives 0 days, 1 hour, 2 minutes and 5 seconds, so the result is
	 * "01:02:05" without the day and millisecond parts.
	 */
	private static String millisTimeToDotFormat(long ms, boolean needDay,
			boolean needMills) {
		long sec = 1000;
		long min = sec * 60;
		long hour = min * 60;
		long day = hour * 24;

		long days = ms / day;
		long hours = (ms - days * day) / hour;
		long mins = (ms - days * day - hours * hour) / min;
		long secs = (ms - days * day - hours * hour - mins * min) / sec;
		long millis = ms - days * day - hours * hour - mins * min - secs * sec;

		String strDay = days < 10 ? "0" + days : "" + days;
		String strHour = hours < 10 ? "0" + hours : "" + hours;
		String strMin = mins < 10 ? "0" + mins : "" + mins;
		String strSec = secs < 10 ? "0" + secs : "" + secs;
		String strMills = millis < 100 ? "0" + millis : "" + millis;
		String tmpForDay = needDay ? strDay + ":" : "";

		String s = needMills ? "." + strMills : "";
		return tmpForDay + strHour + ":" + strMin + ":" + strSec + s;
	}

	/**
	 * Rebuilds listTrackHistory and listMarkersHistory from the named KML file through
	 * app.getXkml. The previous contents are cleared first, so a second call replaces the data
	 * instead of adding to it.
	 */
	public void parseKmlFile(String kmlFile) {
		if (listMarkersHistory==null) {
			listMarkersHistory = new ArrayList<MarkerOptions>();
		}
		listMarkersHistory.clear();
		
		if (listTrackHistory==null) {
			listTrackHistory = new ArrayList<LatLng>();
		}
		listTrackHistory.clear();

		if (app != null) {
			XKml xkml = app.getXkml(); 
			if (xkml!=null) {
				String sKmlOpened = kmlFile;
				if (sKmlOpened!=null) {
					String sTrack = null;
					try {
						// If GetTrack throws, sTrack stays null and the track is left empty, but
						// interest points are still read.
						sTrack = xkml.GetTrack(sKmlOpened);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (sTrack!=null && !sTrack.equals("")) {
						// The track is a space-separated list of "lon,lat,alt" tuples, which is
						// the KML coordinate order, so index 1 is latitude and index 0 is
						// longitude.
						String[] sarrTrack = sTrack.split(" ");
						for (int i = 0; i < sarrTrack.length; i++) {
							try {
								String sCoordinate = sarrTrack[i];
								String[] sarrPointCoordinate = sCoordinate.split(",");
								// Tuples that do not have exactly three parts are skipped.
								if (sarrPointCoordinate.length ==3) {
									String sPointLat = sarrPointCoordinate[1];
									String sPointLon = sarrPointCoordinate[0];
									String sPointAlt = sarrPointCoordinate[2];
									sPointLat = fixString(sPointLat);
									sPointLon = fixString(sPointLon);
									sPointAlt = fixString(sPointAlt);
									// A bad number, or a part with no digit (where fixString calls
									// substring(-1)), throws and is caught below, so only that
									// point is dropped.
									listTrackHistory.add(new LatLng(Double.parseDouble(sPointLat),Double.parseDouble(sPointLon)));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}

					String sMarks = xkml.GetInterestPoints(sKmlOpened);
					if (sMarks!=null && !sMarks.equals("")) {
						getResources().getDrawable(R.drawable.ic_mark_blue);
						// Interest points come as bracketed groups. For example,
						// "[120.1,30.2,5:Name:Desc]" splits on "]", loses its "[" through
						// substring(1), and then splits on ":" into the coordinate, name and
						// description.
						String[] sTemp = sMarks.split("]");
						for (int i = 0; i < sTemp.length; i++) {
							String sPointInf = sTemp[i].substring(1);
							String[] sarrCoordinates = sPointInf.split(":");
							// A name or description that contains ":" gives more than three parts,
							// so that point is skipped.
							if (sarrCoordinates.length==3) {
								String sCoordinate = sarrCoordinates[0];
								String sPointName = sarrCoordinates[1];
								String sPointDescription = sarrCoordinates[2];
								String[] sarrPointCoordinates = sCoordinate.split(",");
								if(sarrPointCoordinates.length == 3) {
									String sPointLat = sarrPointCoordinates[1];
									String sPointLon = sarrPointCoordinates[0];
									String sPointAlt = sarrPointCoordinates[2];
									sPointLat = fixString(sPointLat);
									sPointLon = fixString(sPointLon);
									sPointAlt = fixString(sPointAlt);
									// The coordinate is in the same lon,lat,alt order as the
									// track, so it is swapped into LatLng's latitude-first order.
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
	 * Drops everything before the first digit but a minus sign, e.g. "\t120.1" becomes "120.1". A string that
	 * already starts with a digit is returned unchanged.
	 */
	private String fixString(String s) {
		String sFixed = null;
		int nFirstNum = getFirstNum(s);
		if(nFirstNum > 0 && s.charAt(nFirstNum - 1) == '-')
			nFirstNum--;
		if (nFirstNum==0) {
			sFixed = s;
		} else {
			sFixed = s.substring(nFirstNum);
		}
		return sFixed;
	}

	/**
	 * Returns the index of the first ASCII digit in s, or -1 if s is null, empty or has no digit.
	 */
	private int getFirstNum(String s){
		int nFirstNum = -1;
		if (s==null || s.length()==0) {
			return nFirstNum;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = (char)s.charAt(i);
			if (c>=48 && c<=57) {
				nFirstNum = i;
				break;
			}
		}
		return nFirstNum;
	}

	/**
	 * Redraws the whole map from the parsed lists. The camera is centred on the first interest
	 * point, or on the first track point if there are none, at the current zoom level. If both
	 * lists are empty, the camera does not move.
	 */
	private void showMap() {
		if (aMap!=null) {
			aMap.clear();
			gpCenter = null;
			if (listMarkersHistory.size()>0) {
				int size = listMarkersHistory.size();
				gpCenter = listMarkersHistory.get(0).getPosition();
				for (int i = 0; i < size; i++) {
					LatLng marker = new LatLng(listMarkersHistory.get(i).getPosition().latitude, listMarkersHistory.get(i).getPosition().longitude);
					// Only the position is taken from each parsed option; every marker added here
					// gets the fixed title "my position".
					aMap.addMarker(new MarkerOptions().position(marker)
							.title("my position")
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_blue))
							.draggable(true)
							);
				}
			}
			if (listTrackHistory.size()>0) {
				if (gpCenter==null) {
					gpCenter = listTrackHistory.get(0);
				}
				// A polyline needs at least two points, so a single track point only sets the
				// centre.
				if (listTrackHistory.size()>1) {
					drawLine(listTrackHistory);
				}
			} else {
				listTrackHistory.size();
			}
			if (gpCenter != null) {
				CameraPosition currPosition = locBuilder.zoom(mapLevel).target(gpCenter).build();
				CameraUpdate update_came = CameraUpdateFactory.newCameraPosition(currPosition);
				aMap.moveCamera(update_came); // 移动地图
			}
		}
	}

	/**
	 * Keeps at most one track line on the map by removing the earlier one before adding the new
	 * polyline.
	 */
	private void drawLine(ArrayList<LatLng> arrPoints) {
		int size = arrPoints.size();
		if (size>=2) {
			if (trackLineHistory!=null) {
				trackLineHistory.remove();		// 吧原来的线条删除
				trackLineHistory = null;
			}
			lineOptionsHistory = new PolylineOptions();
			lineOptionsHistory.width(10);
			// ARGB opaque blue, drawn 10 pixels wide.
			lineOptionsHistory.color(0xff0000ff);
			for (int i = 0; i < size; i++) {
				lineOptionsHistory.add(arrPoints.get(i));
			}
			if (trackLineHistory==null) {
				trackLineHistory = aMap.addPolyline(lineOptionsHistory);
			}

		}
	}


	//----------------------------------------------------------
	//----------------------------------------------------------
	// For Adapter

	class MyBaseAdapter extends BaseAdapter {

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

		/**
		 * A single holder field shared across getView calls; it is reassigned on every call before
		 * use.
		 */
		private ViewHolder mHolder = null;

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_diary_list, null);
				mHolder = new ViewHolder();
				mHolder.imgPic = (ImageView) convertView.findViewById(R.id.img_adapter_diary_pic);
				// Each photo cell gets the size worked out in reMeasureView, and CENTER_CROP fills
				// that 3:2 box.
				mHolder.imgPic.getLayoutParams().height = gridItemHeigh;
				mHolder.imgPic.getLayoutParams().width = gridItemWidth;
				mHolder.imgPic.setAdjustViewBounds(true);
				mHolder.imgPic.setScaleType(ImageView.ScaleType.CENTER_CROP);

				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			TextView tv_track_diary_time = (TextView) convertView.findViewById(R.id.tv_adapter_diary_time);
			TextView tv_track_diary_content = (TextView) convertView.findViewById(R.id.tv_adapter_diary_content);

			// parserJsonData stores every value as a String, with "" for a missing thumbnail or
			// content, so toString does not hit null for these keys.
			String url = list_data.get(position).get("diary_pic").toString();
			if (mHolder.imgPic!=null && !MyGlobal.isStringNull(url)) {
				imgDownloader.download(url, mHolder.imgPic);
			}
			tv_track_diary_time.setText(list_data.get(position).get("diary_time").toString());
			tv_track_diary_content.setText(list_data.get(position).get("diary_content").toString());
			// The listener is set again on each bind, so a recycled view opens the large image of
			// the row it currently shows.
			mHolder.imgPic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String articleIMGbig = list_data.get(position).get("big_pic").toString();
					if (!MyGlobal.isStringNull(articleIMGbig)) {
						Intent intent = new Intent(OfflineDiaryActivity.this, ImageShower.class);
						intent.putExtra("url", articleIMGbig);
						// Marks the path as a local file for ImageShower.
						intent.putExtra("is_local", true);
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgPic = null;
		}
	}

	//----------------------------------------------------------
	//----------------------------------------------------------
	/**
	 *  Listener
	 */
	private class MyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			if (v==btnRetrun) {				// 返回
				finish();
			} else if (v==btnViewMap) {		// 查看地图
				Intent intent = new Intent(OfflineDiaryActivity.this, TrackMapActivity.class);
				if (!MyGlobal.isStringNull(sKmlFileName)) {
					intent.putExtra("kml", sKmlFileName);
				}
				intent.putExtra("title", "我的轨迹");
				// "0" tells TrackMapActivity that this is a recorded ride and not a live one.
				intent.putExtra("is_living", "0");
				startActivity(intent);
			} else if (v==btnRecycle) {
				tryRecycleDiary();
			}
		}
	}

	/** 获取数据 */
	class MyRunnable implements Runnable {

		@Override
		public void run() {
			update();
			handler.sendEmptyMessage(1);
		}

	}

	/**
	 * Handler
	 */
	Handler handler = new Handler() {
		// Runs on the main thread after update has finished, so the fields it reads are already
		// filled.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			setHeaderView();

			// list_data is replaced only when entries were parsed; otherwise the list shows just
			// the header.
			if (list != null && list.size() > 0) {
				if (adapter == null) {
					adapter = new MyBaseAdapter();
				}

				if (list_data == null) {
					list_data = new ArrayList<Map<String, Object>>();
				}
				if (list_data != null) {
					list_data.clear();
					list_data.addAll(list);
				}
			}
			// Attaching the adapter here, after the header view was added in initList, keeps the
			// header above the entries.
			listview.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			if (mDialog!=null) {
				mDialog.setVisibility(View.GONE);
			}
		}

	};


	public void setComment(String post_count) {
		postCount = post_count;
	}

	//----------------------------------------------------------
	/**
	 * 回收骑行日志
	 */

	private void tryRecycleDiary() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示！");
		builder.setMessage("确定删除该条骑行记录吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				recycleDiary();
			}
		});
		// A null listener simply dismisses the dialog, so nothing is deleted.
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private void recycleDiary() {
		// The progress dialog stays up until handlerRecycle dismisses it after the worker
		// finishes.
		mdialog = ProgressDialog.show(this,"","删除中...",true);
		Thread thread = new Thread(new RecycleRunnable());
		thread.start();
	}

	private void recyclediary() {
		recycleOk = false;
		// Deleting needs a numeric id other than "-1"; otherwise recycleOk stays false and the
		// user sees the failure toast.
		if (!MyGlobal.isStringNull(recId) && !recId.equals("-1") && MyGlobal.isNumeric(recId)) {
			int iRecId = Integer.valueOf(recId);
			if (app.rideRec == null) {
				app.initRideRec();
			}
			if (app.rideRec != null) {
				// The diary tracks are removed before the ride record itself. recycleOk becomes
				// true once both calls return, because their results are not checked here.
				app.rideRec.removeTracks(iRecId);
				app.rideRec.deleteRideRec(iRecId);
				recycleOk = true;
			}
		}
	}

	class RecycleRunnable implements Runnable {
		@Override
		public void run() {
			recyclediary();
			handlerRecycle.sendEmptyMessage(1);
		}
	}
	@SuppressLint("HandlerLeak")
	Handler handlerRecycle = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mdialog!=null) {
				mdialog.dismiss();
			}
			if (recycleOk) {
				// RESULT_OK lets the calling screen know the record is gone.
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(OfflineDiaryActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			}
		}

	};


	/**
	 *  系统回调方法
	 */
	@Override
	protected void onDestroy() {
		// The map SDK's MapView must receive the activity's lifecycle calls; the screenshot bitmap
		// is released here too, since nothing else holds it after the activity ends.
		if (mapView != null) {
			mapView.onDestroy();
		}
		if (MyGlobal.isBitmapEnable(mBitmap)) {
			mBitmap.recycle();
		}
		super.onDestroy();
	}

	protected void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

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

}
