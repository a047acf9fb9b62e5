/*
 * Shows a riding map built on an AMap fragment. It centres a location marker on the app's GPS fix,
 * or on the last known fix when there is none, and draws a blue planned route from the app's route
 * KML with its start, end and interest markers. While the riding state is 1 it also draws a red
 * live track and red markers from the current ride's KML. Other code triggers refreshes through
 * the static mapHander, which onResume builds and onPause clears along with every overlay. At
 * creation, background threads read settings that decide the wake lock and download an activity
 * KML, which is then drawn as the route.
 */
package com.zendano.bikeceo.tools;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.zendano.R;
import com.zendano.bikeceo.BaseFramentActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.mine.MyLogin;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MyMapActivity extends BaseFramentActivity {
	/**
	 * Content provider queried by MyRunnable; the "value" column of every row lands in data.
	 */
	private static final String CONTENT_URI_SET = "content://com.zendano.dal.MyContentProvider/myset";
	
	public  static final double EARTH_MEAN_RADIUS_KM = 6371.009;
    public  static final double DEGREES_TO_RADIANS = Math.PI / 180.0;
    public  static final double RADIANS_TO_DEGREES = 180.0 / Math.PI;
	/**
	 * Diameter rather than radius, because the haversine distance is 2R·atan2(√h, √(1−h)) and
	 * doubleVal folds the 2 into this constant.
	 */
	private static final double EARTH_MEAN_DIAMETER = EARTH_MEAN_RADIUS_KM * 2;
	
	BikeCeoApp app = null;
	
	private ContentResolver contentResolver;
	/**
	 * Last great-circle distance in kilometres written by doubleVal.
	 */
	private double jili;
	private TextView Speed;	
	
	/**
	 * Static, so the zoom the user last settled on carries over to new instances of the activity
	 * in the same process. The camera listener keeps it current and locMyPosition reuses it on
	 * every recentre.
	 */
	private static float mapLevel = 18f;
	
	private LatLng currPoint = null;

	
	private boolean can_traffic = true;
	private boolean can_ws = true;
	
	/**
	 * Filled by MyRunnable on a worker thread and read by handler on the main thread once message
	 * 1 arrives; index 9 holds the power strategy.
	 */
	private ArrayList<Integer> data = new ArrayList<Integer>();
	/**
	 * A value of 1 lets the screen sleep; any other value makes handler create and acquire a
	 * bright-screen wake lock.
	 */
	private  int TYPE = 1;				//耗电策略

	private PowerManager pm = null;
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * One decimal place and at least one integer digit, so 12.34 shows as "12.3" and 0.5 as "0.5".
	 */
	private DecimalFormat df2 =  new DecimalFormat("###0.0");  
	
	private SupportMapFragment mapManager = null;
	private LinearLayout lyMap = null;
	private AMap aMap = null;
	private Marker mylocMaker = null;
	private Polyline trackLine = null;
	private Polyline trackLineHistory = null;
	private CameraPosition.Builder locBuilder = null;
	private LocationSource.OnLocationChangedListener mListener = null;
	private UiSettings mUiSettings = null;
	private PolylineOptions lineOptions = null;
	private PolylineOptions lineOptionsHistory = null;
	/**
	 * History lists are parse buffers for the route KML; showRouteKml empties them after drawing.
	 */
	private ArrayList<LatLng> listTrackHistory = new ArrayList<LatLng>();
	private ArrayList<MarkerOptions> listMarkersHistory = new ArrayList<MarkerOptions>();
	/**
	 * Live Marker handles for the current ride, kept so updateCurrent can remove the previous
	 * batch before adding a new one.
	 */
	private ArrayList<Marker> listMarkers = new ArrayList<Marker>();
	/**
	 * Parse buffers for the current ride's KML, refilled on each updateCurrent and cleared once
	 * drawn.
	 */
	public ArrayList<LatLng> listTackPoints = null ;
	public ArrayList<MarkerOptions> listMarkersNow = null;
	private Handler mLocHander = null;
	
	/**
	 * Static entry point for position updates from elsewhere; null between onPause and the next
	 * onResume, so callers must check it before sendMsg.
	 */
	public static MapHandler mapHander = null;
	private String kmlFilePath = null;
	private Button btnPlanRoute = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymap);
		// init must run before the thread starts, because MyRunnable uses the contentResolver that
		// initView assigns.
		init();
		Thread thread = new Thread(new MyRunnable());
		thread.start();
		getAcitivityKml();
		if (this.mapManager != null){
			// Forwarded because the map fragment's lifecycle calls are made by hand throughout
			// this activity.
			this.mapManager.onCreate(savedInstanceState);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("onResume","onResume");
		// The lock exists only after handler chose a non-1 strategy; it is released in onPause and
		// taken again here.
		if (mWakeLock != null){
			mWakeLock.acquire();
			Log.i("mWakeLock.isHeld()",mWakeLock.isHeld() + "");
		}
		if (this.mapManager != null){
			this.mapManager.onResume();
		}
		// Rebuilt on each resume because onPause nulls both handler references.
		initHandler();
		if (app.getRidingState() == 1){
			// update0 clears the whole map first, so the route has to be drawn after it; reversing
			// these calls would wipe the route.
			update0();
		}
		showRouteKml();
		locMyPosition(false);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.i("onPause","onPause");
		if (mWakeLock != null){
			if (mWakeLock.isHeld())
				mWakeLock.release();
			Log.i("mWakeLock.isHeld()",mWakeLock.isHeld() + "");
		}
		// Drops the static handler and every overlay while the activity is hidden.
		removeOverlays();
		if (this.mapManager != null){
			this.mapManager.onPause();
		}
		Speed.setText("时速:0.0Km/h");
	}

	@Override
	protected void onDestroy(){
		if (this.mapManager != null){
			this.mapManager.onDestroy();
			this.mapManager = null;
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory(){
		super.onLowMemory();
		if (this.mapManager != null){
			this.mapManager.onLowMemory();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.mapManager != null){
			this.mapManager.onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Lists and views are set up only when the Application object is available.
	 */
	private void init() {
		app = (BikeCeoApp)getApplication();
		if (app != null){
			resetList();
			initView();
			initMap();
		}
	}
	
	/**
	 * Clears listMarkersHistory and sets listTrackHistory to null; parseKmlFileOld recreates a
	 * null list before filling it.
	 */
	private void resetList(){
		if (listTrackHistory != null){
			listMarkersHistory.clear();
			listTrackHistory = null;
		}
		if (listTrackHistory != null){
			listTrackHistory.clear();
			listTrackHistory = null;
		}
	}
	
	private void initView() {
		contentResolver = this.getContentResolver();
		Speed = (TextView)findViewById(R.id.map_speed);
		lyMap = (LinearLayout)findViewById(R.id.ly_my_map);
		btnPlanRoute = (Button)findViewById(R.id.btn_data_plan_route);
		btnPlanRoute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createKml();
			}
		});
	}
	
	private void createKml(){
		Intent intent = new Intent(this, RoutePlanActivity.class);
		// Request code 1 is the one onActivityResult checks for a planned route.
		this.startActivityForResult(intent, 1);
	}
	
	private void initMap() {
		// Looks the fragment up once and then hides the zoom buttons and shows the compass.
		if (aMap == null){
			if (mapManager == null){
				mapManager = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_my);
			}
			if (mapManager != null){
				aMap = mapManager.getMap();
			}
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(false);
			mUiSettings.setCompassEnabled(true);
		}
		if (aMap != null) {
			// Bearing and tilt stay 0, so each recentre straightens the map; zoom and target are
			// replaced on every use.
			locBuilder = new CameraPosition.Builder().zoom(mapLevel).bearing(0).tilt(0);
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener(){
				@Override
				public void onCameraChange(CameraPosition position) {
					// Fires for every camera move, including user pinches, so the next recentre
					// keeps the user's zoom.
					mapLevel = position.zoom;
				}
				@Override
				public void onCameraChangeFinish(CameraPosition cameraPosition) {
				}});
		}
		initOverlays();
	}

	private void initOverlays(){
		
	}
	
	private void initHandler(){
		// Created in onResume on the main thread, so updatePosition runs there; the message's what
		// value is ignored.
		mLocHander = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				updatePosition();
			}
		};
		if (mLocHander != null){
			mapHander = new MapHandler(mLocHander);
		}
	}
	
	/**
	 * aMap.clear removes every overlay, including the route and the location marker, before the
	 * live track is redrawn.
	 */
	private void update0(){
		aMap.clear();
		updateCurrent();
	}
	
	/**
	 * Parses the ride KML, swaps the old red markers for new ones and redraws the red line when at
	 * least two points exist. The parse buffers are emptied after drawing.
	 */
	private void updateCurrent() {
		this.parseCurrKmlFile();
		for (int i=0; i<listMarkers.size(); i++){
			listMarkers.get(i).remove();
		}
		listMarkers.clear();
		// 添加标记
		if (listMarkersNow.size() > 0){
			int size = listMarkersNow.size();
			for (int i=0; i<size; i++){
				LatLng marker = new LatLng(listMarkersNow.get(i).getPosition().latitude, 
						listMarkersNow.get(i).getPosition().longitude);
				listMarkers.add(aMap.addMarker(new MarkerOptions().position(marker)
						.title("my position")
						.icon(BitmapDescriptorFactory.
								fromResource(R.drawable.ic_mark_red)).draggable(true)));
			}
			listMarkersNow.clear();
		}
		
		if (listTackPoints.size() > 1){ //绘制运动轨迹线
			drawLine(listTackPoints, 1);
			listTackPoints.clear();
		}
	}
	
	/**
	 * Parses the route KML and draws a blue line with start and end markers at its first and last
	 * points, plus blue interest markers. These markers are not kept in a list, so only aMap.clear
	 * removes them.
	 */
	private void showRouteKml(){
		parseKmlFileOld();
		if (listTrackHistory.size() > 1){ //绘制运动轨迹线
			drawLine(listTrackHistory, 0);
			LatLng start = listTrackHistory.get(0);
			LatLng end = listTrackHistory.get((listTrackHistory.size()-1));
			if (start !=null){
				aMap.addMarker(new MarkerOptions().position(start)
						.title("start")
						.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_marker_start)).draggable(true));
			}
			if (end !=null){
				aMap.addMarker(new MarkerOptions().position(end)
						.title("end")
						.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_marker_end)).draggable(true));
			}
			listTrackHistory.clear();
		}
		if (listMarkersHistory.size() > 0){
			// 添加标记
			int size = listMarkersHistory.size();
			for (int i=0; i<size; i++){
				LatLng marker = new LatLng(listMarkersHistory.get(i).getPosition().latitude, 
						listMarkersHistory.get(i).getPosition().longitude);
				aMap.addMarker(new MarkerOptions().position(marker)
						.title("my position")
						.icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_mark_blue)).draggable(true));
			}
			listMarkersHistory.clear();
		}
	}
	
	/**
	 * File path is app dir + "/data/kml/" + the ride log's KML name for the current uid + ".kml".
	 * A track is space-separated "lon,lat,alt" tuples, for example "116.39,39.90,50
	 * 116.40,39.91,52" gives LatLng(39.90,116.39) and LatLng(39.91,116.40). Tuples without exactly
	 * three fields are skipped, and a bad number drops only its own point.
	 */
	private void parseCurrKmlFile(){
		if (listMarkersNow == null){
			listMarkersNow = new ArrayList<MarkerOptions>();
		}
		listMarkersNow.clear();
		if (listTackPoints == null){
			listTackPoints = new ArrayList<LatLng>();
		}
		listTackPoints.clear();
		if (app != null){
			XKml xkml = app.getXkml();
			if (xkml != null){
				String sKmlOpened = app.getAppDir() + "/data/kml/" + app.rideLog.getKmlName(app.getUid()) + ".kml";
				//轨迹
				if (sKmlOpened != null){
					String sTrack = null;
					try { 
						sTrack = xkml.GetTrack(sKmlOpened);
					}
					catch (Exception ex) { 
						ex.printStackTrace();
					}
					if (sTrack != null && !sTrack.equals("")){
						String[] sarrTrack = sTrack.split(" ");
						for (int i=0; i<sarrTrack.length; i++){
							try{
								String sCoordinate = sarrTrack[i];
								String[] sarrPointCoordinate = sCoordinate.split(",");
								if (sarrPointCoordinate.length == 3){
									String sPointLat = fixString(sarrPointCoordinate[1]);
									String sPointLon = fixString(sarrPointCoordinate[0]);
									String sPointAlt = fixString(sarrPointCoordinate[2]);
									listTackPoints.add(new LatLng(Double.parseDouble(sPointLat), Double.parseDouble(sPointLon)));
								}
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
					//兴趣点
					String sMarks = xkml.GetInterestPoints(sKmlOpened);
					if (sMarks != null && !sMarks.equals("")){
						// Entries end with "]" and lose their first character.
						// "[116.39,39.90,0:Gate:x]" becomes "116.39,39.90,0:Gate:x", which splits
						// on ":" into coordinates, name "Gate" and a tail. A name containing ":"
						// yields more than three parts and the entry is skipped.
						String[] sTemp = sMarks.split("]");
						for (int i=0; i<sTemp.length; i++){
							try{
							String sPointInf = sTemp[i].substring(1);
							String[] sarrCoordinates = sPointInf.split(":");
							if (sarrCoordinates.length == 3){
								String sCoordinate = sarrCoordinates[0];
								String sPointName = sarrCoordinates[1];
								String sPointTail = sarrCoordinates[2];
								String[] sarrPointCoordinates = sCoordinate.split(",");
								if (sarrPointCoordinates.length == 3){
									String sPointLat = fixString(sarrPointCoordinates[1]);
									String sPointLon = fixString(sarrPointCoordinates[0]);
									String sPointAlt = fixString(sarrPointCoordinates[2]);
									LatLng point = new LatLng(Double.parseDouble(sPointLat), Double.parseDouble(sPointLon));
									MarkerOptions maker_option = new MarkerOptions();
									   maker_option.position(point);
									   maker_option.title(sPointName);
									   maker_option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_red));
									   maker_option.draggable(true);
									  listMarkersNow.add(maker_option);
								}
							}
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Triggered by a MapHandler message; recentres first, then redraws the live track only while
	 * riding.
	 */
	private void updatePosition(){
		locMyPosition(true);
		if (app.getRidingState() == 1){
			updateCurrent();
		}
	}
	
	/**
	 * Prefers app.locGPS and falls back to app.locLast, doing nothing if both are null. The camera
	 * jumps without animation at the kept zoom, the single location marker is replaced, and the
	 * speed label shows the static DataActivity.speed.
	 */
	private void locMyPosition(boolean bOnlyGps) {
		AMapLocation loc = null;
		loc = app.locGPS;
		if (loc == null){
			loc = app.locLast;
		}
		if (aMap != null && loc!= null){
			Log.d("map_tag", "MAP定位信息更新"+loc.getLatitude());
			currPoint = new LatLng(loc.getLatitude(), loc.getLongitude());
			CameraPosition currPosition =locBuilder.zoom(mapLevel).target(currPoint).build();
			CameraUpdate update_came = CameraUpdateFactory.newCameraPosition(currPosition);
			aMap.moveCamera(update_came);
			if (null != mylocMaker) {
				mylocMaker.remove();
			}
			LatLng my_location = new LatLng(loc.getLatitude(), loc.getLongitude());
			mylocMaker = aMap.addMarker(new MarkerOptions().position(my_location)
					.title("my position")
					.icon(BitmapDescriptorFactory
					.fromResource(R.drawable.ic_mark_loc))
							.draggable(true));
			Speed.setText("时速："+ df2.format(DataActivity.speed) + "Km/h");
		}
	}
	
	/**
	 * Type 0 draws the blue route into trackLineHistory and type 1 the red live track into
	 * trackLine. The previous polyline of the same type is removed first, so at most one of each
	 * stays on the map. Fewer than two points, or any other type, draws nothing.
	 */
	private void drawLine(ArrayList<LatLng> arrPoints, int type){
		int size = arrPoints.size();
		if (size >= 2){
			if (type == 0){ //绘制历史轨迹
				if (trackLineHistory != null){
					trackLineHistory.remove();
					trackLineHistory = null;
				}
				lineOptionsHistory = new PolylineOptions(); 
				lineOptionsHistory.width(10); 
				lineOptionsHistory.color(Color.BLUE); 
				for (int i=0; i<size; i++){
					lineOptionsHistory.add(arrPoints.get(i));
				}
				trackLineHistory = aMap.addPolyline(lineOptionsHistory);
			}
			else if (type == 1){ //绘制实时轨迹
				if (trackLine != null){
					trackLine.remove();
					trackLine = null;
				}
				lineOptions = new PolylineOptions(); 
				lineOptions.width(10); 
				lineOptions.color(Color.RED); 
				for (int i=0; i<size; i++){
					lineOptions.add(arrPoints.get(i));
				}
				trackLine = aMap.addPolyline(lineOptions);
			}
		}
	}
	
	/**
	 * 释放资源
	 */
	private void removeOverlays(){
		// Nulling the static handler first means sendMsg from other code cannot reach this
		// instance while its overlays are torn down.
		mapHander = null;
		mLocHander = null;
		if (listMarkers != null && listMarkers.size()>0){
			for (int i=0; i<listMarkers.size(); i++){
				listMarkers.get(i).remove();
			}
		}
		if (listTrackHistory != null && listTrackHistory.size() > 0){
			listTrackHistory.clear();
		}
		if (listMarkersHistory != null && listMarkersHistory.size() > 0){
			listMarkersHistory.clear();
		}
		if (mylocMaker != null){
			mylocMaker.remove();
			mylocMaker = null;
		}
		if (trackLine != null){
			trackLine.remove();
			trackLine = null;
		}
		if (trackLineHistory != null){
			trackLineHistory.remove();
			trackLineHistory = null;
		}
		lineOptions = null;
		lineOptionsHistory = null;
		if (aMap != null){
			// Also removes the route's start, end and interest markers, which no list tracks.
			aMap.clear();
		}
		
	}
	
	/**
	 * Wraps the location Handler so other code can request a position refresh; sendMsg does
	 * nothing once the wrapped handler is null.
	 */
	public class MapHandler {
		private Handler mHandler = null;
		
		public MapHandler(Handler handler){
			mHandler = handler;
		}
		public void sendMsg(int what){
			if (mHandler != null){
				mHandler.sendEmptyMessage(what);
			}
		}
	}

	
	/**
	 * Haversine distance stored in jili. Despite the parameter names, all four arguments are
	 * degrees and are converted here. Example: (0,0) to (0,1) gives diffY ≈ −0.017453, hsinY ≈
	 * −0.0087265, h ≈ 7.615e-5, atan2 ≈ 0.0087266, times 12742.018 ≈ 111.2 km.
	 */
	public void doubleVal(double latCenterRad,double lonCenterRad ,double latVals ,double lonVals)
	{
	        double latRad = latVals *DEGREES_TO_RADIANS;
	        double lonRad = lonVals *DEGREES_TO_RADIANS;
	        double diffX = latCenterRad *DEGREES_TO_RADIANS - latRad;
	        double diffY = lonCenterRad *DEGREES_TO_RADIANS - lonRad;
	        double hsinX = Math.sin(diffX * 0.5);
	        double hsinY = Math.sin(diffY * 0.5);
	        double h = hsinX * hsinX + (Math.cos(latCenterRad *DEGREES_TO_RADIANS) * Math.cos(latRad) * hsinY * hsinY);
	        jili = (EARTH_MEAN_DIAMETER * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h)));	            
	}
	
	
	/**
	 * Runs off the main thread. Any query failure is swallowed, and message 1 is still sent, so
	 * handler always runs, possibly with data empty.
	 */
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			try {
				Uri uri = Uri.parse(CONTENT_URI_SET);
				Cursor cursor = contentResolver.query(uri, new String[]{"id","name","value"}, null, null, null);
				while(cursor.moveToNext()) {
					int value = cursor.getInt(cursor.getColumnIndex("value"));
					data.add(value);}
				cursor.close();
			} catch (Exception e) {
			}
			handler.sendEmptyMessage(1);	
		}
	}
	
	/**
	 * Created during field initialisation on the main thread, so the wake lock is made there. With
	 * data non-empty, TYPE comes from the tenth value (index 9). Otherwise it keeps its default of
	 * 1.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if ( data.size() != 0){
				TYPE = data.get(9);
			}
			if (TYPE == 1){
			}else{
				pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A bright-screen lock keeps the display on while the map is shown;
				// ON_AFTER_RELEASE keeps it lit a little longer after release.
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "State");
				mWakeLock.acquire();
				Log.i("onccc",mWakeLock.isHeld()+"");
				}
		      }
		};
    
	/**
	 * Same parsing as parseCurrKmlFile, but reads the path from app.getRouteKml() and fills the
	 * history lists with blue markers. A null or empty path leaves both lists empty, so
	 * showRouteKml draws nothing.
	 */
	public void parseKmlFileOld(){
		if (listMarkersHistory == null){
			listMarkersHistory = new ArrayList<MarkerOptions>();
		}
		listMarkersHistory.clear();
		if (listTrackHistory == null){
			listTrackHistory = new ArrayList<LatLng>();
		}
		listTrackHistory.clear();
		if (app != null){
			XKml xkml = app.getXkml();
			if (xkml != null){
				String sKmlOpened = app.getRouteKml();
				if (!MyGlobal.isStringNull(sKmlOpened)){
					//轨迹
					String sTrack = null;
					try { 
						sTrack = xkml.GetTrack(sKmlOpened);
					}
					catch (Exception ex) { 
						ex.printStackTrace();
					}
					if (sTrack != null && !sTrack.equals("")){
						String[] sarrTrack = sTrack.split(" ");
						for (int i=0; i<sarrTrack.length; i++){
							try{
								String sCoordinate = sarrTrack[i];
								String[] sarrPointCoordinate = sCoordinate.split(",");
								if (sarrPointCoordinate.length == 3){
									String sPointLat = fixString(sarrPointCoordinate[1]);
									String sPointLon = fixString(sarrPointCoordinate[0]);
									String sPointAlt = fixString(sarrPointCoordinate[2]);
									listTrackHistory.add(new LatLng(Double.parseDouble(sPointLat), Double.parseDouble(sPointLon)));
								}
							}
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
					//兴趣点
					String sMarks = xkml.GetInterestPoints(sKmlOpened);
					if (sMarks != null && !sMarks.equals("")){
						getResources().getDrawable(R.drawable.ic_mark_blue);
						String[] sTemp = sMarks.split("]");
						for (int i=0; i<sTemp.length; i++){
							try{
							String sPointInf = sTemp[i].substring(1);
							String[] sarrCoordinates = sPointInf.split(":");
							if (sarrCoordinates.length == 3){
								String sCoordinate = sarrCoordinates[0];
								String sPointName = sarrCoordinates[1];
								String sPointTail = sarrCoordinates[2];
								String[] sarrPointCoordinates = sCoordinate.split(",");
								if (sarrPointCoordinates.length == 3){
									String sPointLat = fixString(sarrPointCoordinates[1]);
									String sPointLon = fixString(sarrPointCoordinates[0]);
									String sPointAlt = fixString(sarrPointCoordinates[2]);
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
							catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
    
	/**
	 * Drops any characters before the first digit, keeping a minus sign directly before it, so
	 * "\n116.39" becomes "116.39". When there is
	 * no digit, getFirstNum returns -1 and substring(-1) throws. The track and interest point
	 * loops catch this per point.
	 */
	private String fixString(String s){
		int nFirstNum = getFirstNum(s);
		String sFixed = "";
		if (nFirstNum == 0){
			sFixed = s;
		}
		else if (nFirstNum > 0 && s.charAt(nFirstNum - 1) == '-'){
			sFixed = s.substring(nFirstNum - 1);
		}
		else{
			sFixed = s.substring(nFirstNum);
		}
		return sFixed;
	}
	
	/**
	 * Index of the first ASCII digit, or -1 for null, empty or digit-free input.
	 */
	private int getFirstNum(String s){
		int nFirstNum = -1;
		
		if (s == null || s.length() == 0){
			return -1;
		}
		for (int i=0; i<s.length(); i++){
			char c = s.charAt(i);
			if (c >= '0' && c <= '9'){
				nFirstNum = i;
				break;
			}
		}
		return nFirstNum;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        boolean flag = false;  
        // Back, and Home wherever it reaches this method, is consumed and opens the exit dialog;
        // other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {  
        	exit();
            flag = true;  
        } else {  
            flag = super.onKeyDown(keyCode, event);  
        }  
        return flag;  
    }
	
	private void exit(){
		// The dialog is built on the parent activity's context, so this screen is expected to run
		// hosted inside another activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(getParent());
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Sets the login screen's static flag before finishing and asking the app to exit.
				MyLogin.have_StartAmanation = true;
				finish();
				if (app != null){
					app.exitApp();
				}
			}
		});
				
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	private void getAcitivityKml(){
		// The download needs network access, so it runs off the main thread.
		Thread thread = new Thread(new getKmlRunnable());
		thread.start();
	}
	
	class getKmlRunnable implements Runnable{
		@Override
		public void run() {
			// Only a successful fetch posts; handler1 was created on the main thread, so
			// showRouteKml runs there.
			if (getkmlFromUrl()){
				handler1.sendEmptyMessage(0);
			}
		}
	}
	
	Handler handler1 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showRouteKml();
		}
	};
	
	/**
	 * Takes the KML URL from DataActivity, calling getAid once and retrying when it is empty. The
	 * cache name comes from getFileNameFromUrl. An existing cached file is used without
	 * downloading. Otherwise the body is copied in 512-byte chunks with a 5-second connect
	 * timeout. Returns true only when the route path was set on the app.
	 */
	private boolean getkmlFromUrl()
	{
		boolean ret = false;
		if (DataActivity.instance == null){
			return ret;
		}
		String kmlUrl = DataActivity.instance.getActivityKml();
		if (MyGlobal.isStringNull(kmlUrl)){
			DataActivity.instance.getAid();
			kmlUrl = DataActivity.instance.getActivityKml();
		}
		if (MyGlobal.isStringNull(kmlUrl)){
			return ret;
		}
		String kmlName = null;
		try {
			kmlName = getFileNameFromUrl(kmlUrl);
			File imgCacheFile = new File("/mnt/sdcard/BikeCeo/data/cache/imgs/");
			if (!imgCacheFile.exists()) {
				imgCacheFile.mkdirs();
			}
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		String kmlFilePath = "/mnt/sdcard/BikeCeo/data/cache/imgs/" + kmlName;
		if (MyGlobal.isStringNull(kmlFilePath)){
			return ret;
		}
		File kmlFile = new File(kmlFilePath);
		
		if (kmlFile.exists()){
			if (app != null){
				app.SetRouteKml(kmlFilePath);
				ret = true;
			}
			return ret;
		}
		InputStream is = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		try {
			URL url = new URL(kmlUrl);
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				is =  conn.getInputStream();
				File file = new File(kmlFilePath);
				fos = new FileOutputStream(file);
				bis = new BufferedInputStream(is);
				byte[] buffer = new byte[512];
				int len;
				while ((len = bis.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
				}
				fos.close();
				bis.close();
				is.close();
				if (app != null){
					app.SetRouteKml(kmlFilePath);
					ret = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
				closeQuietly(fos);
				// Closing and then deleting the partial file keeps the exists() check above from
				// treating a broken download as cached next time.
				kmlFile.delete();
			} finally {
				closeQuietly(fos);
				closeQuietly(bis);
				closeQuietly(is);
				if (conn != null){
					conn.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Close errors are ignored; the finally block calls this again after the explicit closes, and
	 * a second close of a closed stream has no effect.
	 */
	private static void closeQuietly(Closeable c){
		if (c != null){
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Keeps the text after the fourth '/' from the end and turns its slashes into '_'. For
	 * "x/a/b/c/d.kml" the walk stops at index 1, giving "a_b_c_d.kml". With fewer slashes it stops
	 * at the first one, and with none it returns null.
	 */
	private String getFileNameFromUrl(String url){

		String imgUrl = null;
		int pos = url.length();
		for(int i=0;i<4;i++){
			int prev = url.lastIndexOf("/",pos-1);
			if(prev < 0){
				break;
			}
			pos = prev;
		}
		
		if(pos < url.length()){
			imgUrl = url.substring(pos+1);
		}
		if (imgUrl != null){
			imgUrl = imgUrl.replace("/", "_");
		}
		return imgUrl;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the route planner's request code is handled, and the result code is not checked.
		// onResume runs after this and draws the chosen route.
		if (requestCode == 1 && data != null){
			String kmlName = data.getStringExtra("kml_name");
			if (!MyGlobal.isStringNull(kmlName)){
				String routeKmlPath = app.getAppDir() + "/data/kml/" + kmlName;
				app.SetRouteKml(routeKmlPath);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class MyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
		}
	}		
}
