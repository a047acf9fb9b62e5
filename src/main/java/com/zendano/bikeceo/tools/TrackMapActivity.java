/*
 * Shows a recorded ride on an AMap map, with its track line, start and end markers and interest
 * points, and on a live screen also the rider's and the broadcast's positions. The KML path comes
 * from the intent, or a URL is downloaded to temp.kml and the handler then runs the same steps.
 * parseKmlFile reads the file through the app's XKml into listTrackHistory and listMarkersHistory.
 * showMap clears the map, draws those lists and centres the camera. showPoints adds the live
 * markers afterwards. initMap must have set aMap and locBuilder before either drawing method runs,
 * and the map fragment's lifecycle calls are forwarded from the activity's.
 */
package com.zendano.bikeceo.tools;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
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
import com.zendano.bikeceo.common.DownloadFile;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.live.LiveDetailsActivity;

import java.io.File;
import java.util.ArrayList;

public class TrackMapActivity extends BaseFramentActivity{
	BikeCeoApp app = null;
	private String sKmlUrl = null;//轨迹文件的url
	private String sKmlName = null;//轨迹文件名
	private Button btnReturn = null;
	private TextView tvTitle = null;
	private boolean bTraffic = true;
	private boolean bStateLite= true;
	private SupportMapFragment mapManager = null;
	private LinearLayout lyMap = null;
	private AMap aMap;
	private Polyline trackLineHistory = null;
	private CameraPosition.Builder locBuilder = null;
	/**
	 * Starts at 15 and follows the user's zooming through the camera listener, so redraws keep the
	 * current zoom.
	 */
	private float mapLevel = 15;
	private LatLng currPoint = null;//表示现在的地点
	private LatLng livePoint = null;//表示直播地点
	private Marker mylocMaker = null;
	private Marker livelocMaker = null;
	private UiSettings mUiSettings = null;
	private PolylineOptions lineOptions = null;
	private PolylineOptions lineOptionsHistory = null;
	private Marker markerStart = null;
	private Marker markerEnd = null;
	/**
	 * Filled by parseKmlFile in file order; index 0 becomes the start marker and the last index
	 * the end marker.
	 */
	private ArrayList<LatLng>listTrackHistory = new ArrayList<LatLng>();
	/**
	 * Holds options rather than markers, so showMap can redraw the points after aMap.clear.
	 */
	private ArrayList<MarkerOptions>listMarkersHistory = new ArrayList<MarkerOptions>();
	private ArrayList<Marker>listMarkers = new ArrayList<Marker>();
	private Handler mHandler = null;
	private String sTempKml = null;
	private LatLng gpCenter = null;
	/**
	 * Only the value "1" marks a live screen and triggers showPoints.
	 */
	private String is_living = "0";
	private String sTitle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_map);
		// 获取文件名
		sKmlName = getIntent().getStringExtra("kml");
		sKmlUrl = getIntent().getStringExtra("url");
		is_living = getIntent().getStringExtra("is_living");
		sTitle = getIntent().getStringExtra("title");
		if (MyGlobal.isStringNull(sTitle)){
			sTitle = "地图";
		}
		app = (BikeCeoApp) getApplication();
		
		if (!MyGlobal.isStringNull(sKmlUrl)){
			// The download starts before initMap, but its handler was created on the UI thread, so
			// any message is handled only after onCreate has returned and the map is set up.
			downLoadKml();
		}
		
		initView();//配置View
		initMap();//配置MapView
		
		//创建地图的UI类
		if(mapManager!=null){
			mapManager.onCreate(savedInstanceState);
		}
		
		// 初始化地图信息   
		if (!MyGlobal.isStringNull(sKmlName)){
			// Only exact "\r\n" pairs are stripped from the path before it is passed to XKml.
			if (sKmlName.contains("\r\n")){
				sKmlName = sKmlName.replaceAll("\r\n", "");
			}
			parseKmlFile();
			showMap();
		}
		
		// Runs after showMap, because showMap's aMap.clear would otherwise remove the live
		// markers.
		if ((is_living!=null) && (is_living.equals("1"))){
			showPoints();
		}
	}
	
	private void downLoadKml() {
		mHandler = null;
		mHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			super.handleMessage(msg);
    			// Only a message with what 1 is acted on; it switches sKmlName to the downloaded
    			// file and repeats the parse, draw and live-marker steps from onCreate.
    			if(msg.what == 1) {
    				sKmlName = sTempKml;
    				if (sKmlName != null){
    					parseKmlFile();
    	    			showMap();
    	    			if ((is_living!=null) && (is_living.equals("1"))){
    	    				showPoints();
    	    			}
    				}
    			}
    		}
    	};
		if (mHandler != null){
			String tempPath = app.getAppDir() + "/data/temp";
			File file = new File(tempPath);
			// mkdir creates only the final folder, so appDir/data must already exist for the save
			// path to be usable.
			if(!file.exists()){
				file.mkdir();
			}
			// Every download writes to the same temp.kml, replacing the previous file.
			sTempKml = tempPath + "/temp.kml";
			
			DownloadFile downloader = new DownloadFile(sKmlUrl, sTempKml, mHandler);
			downloader.startDownload();//开始下载
		}
	}

	//配置控件
	private void initView(){
		tvTitle = (TextView)findViewById(R.id.tv_track_map_title);
		btnReturn = (Button) findViewById(R.id.btn_track_map_return);
		
		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);
		
		if (tvTitle != null){
			if (!MyGlobal.isStringNull(sTitle)){
				tvTitle.setText(sTitle);
			}
		}
	}
	//配置地图
	private void initMap(){
		if (aMap ==null){
			if(mapManager==null){
				// The fragment is looked up only once; later calls reuse mapManager.
				mapManager = (SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.trackMapView);
			}			
			if(mapManager!=null){
				aMap = mapManager.getMap();
			}
			
			mUiSettings = aMap.getUiSettings();
			mUiSettings.setZoomControlsEnabled(false);
		}
		// 配置地图View
		if (aMap != null){
			// 定位View配置
			locBuilder = new CameraPosition.Builder().zoom(mapLevel).bearing(0).tilt(0);
			// 地图层级变更
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
				@Override
				public void onCameraChangeFinish(CameraPosition position) {
				}
				@Override
				public void onCameraChange(CameraPosition position) {
					// Stores each new zoom so that showMap and showPoints reuse it through
					// locBuilder.
					mapLevel = position.zoom;
				}
			});
		}
	}
	
	// 初始化Overlay图层
	private void initOverlays(){
		
	}
	
	// 解析Kml文件
	public void parseKmlFile(){
		
		if (listMarkersHistory == null){
			listMarkersHistory = new ArrayList<MarkerOptions>();
		}
		// Both lists are emptied before any early return, so a second parse replaces the first
		// result rather than appending to it.
		listMarkersHistory.clear();
		
		if (listTrackHistory == null){
			listTrackHistory = new ArrayList<LatLng>();
		}
		listTrackHistory.clear();
		
		if (app == null){
			return;
		}
		
		XKml xkml = app.getXkml();
		if (xkml == null){
			return;
		}
		
		String sKmlOpened = sKmlName;
		if (sKmlOpened == null){
			return;
		}
		
		String sTrack = null;
        try {
        	// An exception here leaves sTrack null, so the track stays empty while interest points
        	// are still read.
        	sTrack = xkml.GetTrack(sKmlOpened);//点的分布
		} catch (Exception e) {
			e.printStackTrace();
		}
        if (sTrack != null && !sTrack.equals("")){
        	String[] sarrTrack = null;
        	MyGlobal.writeTxt(sTrack);
        	// The track is parsed as space-separated "lon,lat,alt" triples; for example
        	// "116.4,39.9,50" becomes LatLng(39.9, 116.4).
        	sarrTrack = sTrack.split(" ");
    		for (int i=0;i<sarrTrack.length;i++){
    			try{
    				String sCoordinate = sarrTrack[i];//获取点的坐标
    				if (MyGlobal.isStringNull(sCoordinate)){
    					continue;
    				}
        		
    				String[] sarrPointCoordinate = sCoordinate.split(",");
    				// Entries without exactly three comma-separated parts are skipped.
    				if (sarrPointCoordinate == null || sarrPointCoordinate.length != 3){
    					continue;
    				}
    				String sPointLat = fixString(sarrPointCoordinate[1]);//获取纬度
    				String sPointLon = fixString(sarrPointCoordinate[0]);//获取经度
    				String sPointAlt = fixString(sarrPointCoordinate[2]);//获取高度

    				// A value that fails to parse throws NumberFormatException, which the catch
    				// below absorbs, so only that point is dropped.
    				listTrackHistory.add(new LatLng(Double.parseDouble(sPointLat), Double.parseDouble(sPointLon)));
    			}catch(Exception ex){
    				ex.printStackTrace();
    			}
    		}
        }
		String sMarks = xkml.GetInterestPoints(sKmlOpened);//获取点
		if (sMarks != null && !sMarks.equals("")){
			getResources().getDrawable(R.drawable.ic_mark_blue);
			// Each ']'-ended segment loses its first character and must then split on ':' into
			// coordinates, name and image.
			String[] sTemp= sMarks.split("]");
			
			//按]分段，逐段解析兴趣点
			for(int i=0;i<sTemp.length;i++){
				try{
				String sPointInf = sTemp[i].substring(1);//跳过第一个字符
				String[] sarrCoordinates = sPointInf.split(":");
				
				// A name or image field that contains ':' gives more than three parts, so that
				// point is skipped.
				if (sarrCoordinates.length != 3){
					continue;
				}
				
				String sCoordinate = sarrCoordinates[0];
				String sPointName = sarrCoordinates[1];
				String sPointImage = sarrCoordinates[2];
				
				String[] sarrPointCoordinates = sCoordinate.split(",");
				if (sarrPointCoordinates.length != 3){
					continue;
				}
				
				String sPointLat = fixString(sarrPointCoordinates[1]);
				String sPointLon = fixString(sarrPointCoordinates[0]);
				String sPointAlt = fixString(sarrPointCoordinates[2]);

				LatLng point = new LatLng(Double.parseDouble(sPointLat), Double.parseDouble(sPointLon));
				
				MarkerOptions maker_option = new MarkerOptions();
				maker_option.position(point);
				maker_option.title(sPointName);
				// Every point gets the blue icon; sPointImage does not affect the marker.
				maker_option.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_blue));
				maker_option.draggable(true);
				
				listMarkersHistory.add(maker_option);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	// 修复字符串
	private String fixString(String s){
		// Drops everything before the first digit but a minus sign, for example " 39.9" becomes "39.9". A string
		// that already starts with a digit is returned as is.
		int nFirstNum = getFirstNum(s);
		if(nFirstNum > 0 && s.charAt(nFirstNum - 1) == '-')
			nFirstNum--;
		String sFixed = "";
		// getFirstNum returns -1 for null, empty or digit-free input; the else branch then throws,
		// and the caller's catch skips that point.
		if (nFirstNum == 0){
			sFixed = s;
		}else{
			sFixed = s.substring(nFirstNum);
		}
		
		return sFixed;
	}
	
	// 获取字符串首个数字的位置
	private int getFirstNum(String s){
		// -1 means no digit was found, including for null or empty input.
		int nFirstNum = -1;
		
		if (null == s || s.length() == 0) {
			return nFirstNum;
		}
		
		for (int i=0;i<s.length();i++){
			char c = s.charAt(i);
			// Only ASCII digits count; for "lat=39.9" the index is 4, so fixString returns "39.9".
			if (c >= '0' && c <= '9'){
				nFirstNum = i;
				break;
			}
		}
		
		return nFirstNum;
	}
	
	// 获取坐标点标识
	private void showPoints(){
		
		if (aMap == null){
			return;
		}
		
		// Positions are read from the static LiveDetailsActivity.instance; when it is null the
		// fields keep their earlier values, which are null at first, and nothing is drawn.
		if (LiveDetailsActivity.instance != null){
			currPoint = LiveDetailsActivity.instance.currPoint;//表示当前位置和直播地址
			livePoint = LiveDetailsActivity.instance.livePoint;
		}
		
        if ((currPoint != null) || (livePoint != null)){
        	// 显示当前位置和直播地址
            if (currPoint != null){
            	mylocMaker = aMap.addMarker(new MarkerOptions().
        			position(currPoint).
        			title("my position").
        			icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_blue)).draggable(true));
            }
            
            if (livePoint != null){
            	livelocMaker = aMap.addMarker(new MarkerOptions().
            			position(livePoint).
            			title("live position").
            			icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_red)).draggable(true));
            }
            
	        // 若直播地址为空则显示当前位置，否则显示直播地址
        	LatLng centerPoint;
        	if (livePoint == null){
        		centerPoint = currPoint;
        	}else{
        		centerPoint = livePoint;
        	}
            
            if (centerPoint != null){
            	// 更新地图View
    	        CameraPosition currPosition = locBuilder.zoom(mapLevel).target(centerPoint).build(); //地图缩放
    	        CameraUpdate update_came = CameraUpdateFactory.newCameraPosition(currPosition);
    	        aMap.moveCamera(update_came);
            }
        }
	}
	
	private void showMap(){
		// The references are cleared so that a later call does not remove markers twice.
		if (markerStart != null){
			markerStart.remove();//去掉地图上的点
			markerStart = null;
		}
		if (markerEnd != null){
			markerEnd.remove();
			markerEnd = null;
		}
		// This also removes the polyline and any live markers. Callers on a live screen call
		// showPoints after showMap so those markers are drawn again.
		aMap.clear();//清除地图上所有东西
		
		int size;
		// Reset so that a file with no points leaves the camera where it is.
		gpCenter = null;
		
		// The camera centres on the first interest point, falling back to the first track point.
		// Markers are rebuilt from position and title, with a fixed icon.
		if (listMarkersHistory.size() > 0){
			size = listMarkersHistory.size();
			
			gpCenter = listMarkersHistory.get(0).getPosition();
			
			for (int i=0; i<size; i++){
				LatLng marker = new LatLng(listMarkersHistory.get(i).getPosition().latitude,
						listMarkersHistory.get(i).getPosition().longitude);//位置
				aMap.addMarker(new MarkerOptions().
						position(marker).
						title(listMarkersHistory.get(i).getTitle()).
						icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_blue)).
						draggable(true));
			}
		}
			
		if (listTrackHistory.size() > 0){
			if (gpCenter == null){
				gpCenter = listTrackHistory.get(0);
			}
			
			// A one-point track only sets the centre; the line and the start and end markers need
			// at least two points, matching drawLine's own check.
			if (listTrackHistory.size() > 1){
				
				LatLng start = listTrackHistory.get(0);//第一个点
				LatLng end = listTrackHistory.get(listTrackHistory.size() - 1);//最后一个点
	            drawLine(listTrackHistory);//循环绘制直线
	            if (start != null){
	            	markerStart = aMap.addMarker(new MarkerOptions().
	            		position(start).
	            		title("start").
	            		icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start)).
	            		draggable(true));
	            }
	            
	            if (end != null){
	            	markerEnd = aMap.addMarker(new MarkerOptions().
	            		position(end).
	            		title("end").
	            		icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_end)).
	            		draggable(true));
	            }
			}
			
		}
		
        if (gpCenter != null){
	        // 更新地图View
	        CameraPosition currPosition = locBuilder.zoom(mapLevel).target(gpCenter).build();//地图缩放
	        CameraUpdate update_came = CameraUpdateFactory.newCameraPosition(currPosition);
	        //更新地点和地图大小
	        aMap.moveCamera(update_came);
        }
	}
	
	// 根据点列表绘制路线
	private void drawLine(ArrayList<LatLng> arrPoints){
		int size = arrPoints.size();
		if (size < 2){
			return;
		}
		
		// Removes the previous line, so repeated calls leave one track line at most.
		if (trackLineHistory != null){
			trackLineHistory.remove();
			trackLineHistory = null;
		}
		
		// Fresh options are built each time, so points from an earlier track are not carried over.
		lineOptionsHistory = new PolylineOptions();
		lineOptionsHistory.width(10);//线的宽度
		lineOptionsHistory.color(Color.BLUE);//线的颜色
		
		for (int i=0; i<size;i++){
			lineOptionsHistory.add(arrPoints.get(i));
		}
		
		// Always true after the removal above, so each call with two or more points adds one
		// polyline.
		if (trackLineHistory == null){
			trackLineHistory = aMap.addPolyline(lineOptionsHistory);//画一个直线到地图上
		}
	}
	
	protected void onPause() {
		// Forwards the lifecycle to the map fragment, whose map view needs these calls.
		if(mapManager!=null){
			mapManager.onPause();
		}
		super.onPause();
	}
	protected void onResume() {
        if(mapManager!=null){
        	mapManager.onResume();
        }
        super.onResume();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mapManager!=null){
			mapManager.onLowMemory();
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(mapManager!=null){
			mapManager.onSaveInstanceState(outState);
		}
	}
	@Override
	protected void onDestroy() {
		if(mapManager!=null){
			mapManager.onDestroy();
			// Nulled so that later lifecycle calls skip the destroyed fragment.
			mapManager = null;
		}
		sKmlName = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen, and every key is then passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class MyListener implements View.OnClickListener{
        @Override  
        public void onClick(View v) {
            // Only the return button is handled; other views passed to this listener do nothing.
            if (v == btnReturn){
            	finish();
            }
        }
	}
}
