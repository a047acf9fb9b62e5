/*
 * Shows nearby people or shops around a map point on an AMap map, with a pull-to-refresh list
 * under it. Worker threads call My_API for the active tab (type 0 people, type 1 shops) and parse
 * the JSON into list or list1. They then post to handlerList, whose main-thread handler copies
 * that batch into list_data, the list the adapter and markers read. Tapping a row places one
 * avatar marker and flies the camera to it; tapping a marker opens a live or profile screen for
 * people, or fills the shared info window with a shop's text or a geocoded address. The window's
 * button plans a route on another thread from the my-position marker to the chosen marker and
 * draws each step as a red polyline.
 */
package com.zendano.bikeceo.fleet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.geocoder.Geocoder;
import com.amap.api.search.route.Route;
import com.baidu.mobstat.StatService;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.live.LiveDetailsActivity;
import com.zendano.bikeceo.mine.SendPrivateMsgActivity;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.AsyncImageLoader;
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

/**
 * The activity is its own marker-click listener; initMap registers it on the map.
 */
public class NearbyActivity extends BaseActivity implements AMap.OnMarkerClickListener {
	
	/**
	 * Supplies the cached last fix (locLast), the login uid and the version flag checked before
	 * each request.
	 */
	private BikeCeoApp app = null;
	
	/**
	 * Loads marker avatars; its callback redraws the marker icon once the image arrives.
	 */
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	
	private MapView mapView = null;
	private AMap aMap = null;
	
	/**
	 * Marker for the cached last fix, replaced on each locMyPosition call; it is the route start,
	 * and goHere refuses to route while it is null.
	 */
	private Marker mylocMaker = null;
	/**
	 * Marker most recently added by markUser or markUser1; setLiveMarker removes it before adding
	 * a new one, so row taps leave only one chosen marker.
	 */
	private Marker livelocMaker = null;
	/**
	 * Shared camera builder with bearing and tilt fixed at 0; each user sets zoom and target
	 * before build(). It stays null when the map could not be obtained.
	 */
	private CameraPosition.Builder locBuilder = null;
	
	/**
	 * The long literal 15l is widened to 15.0f. The camera listener overwrites it with the user's
	 * zoom, so most moves keep that zoom, while setLiveMarker resets it to 15.
	 */
	private float mapLevel = 15l;
	
	public LatLng currPoint = null;
	/**
	 * Target of the last camera jump to a user: a tapped row's point, or the first row marked by
	 * updateUI.
	 */
	public LatLng livePoint = null;
	private UiSettings mUiSettings = null;
	
	private Article_API api = new Article_API();
	private My_API api0 = new My_API();
	
	/**
	 * Parsed people rows; a load-more page is appended, any other response replaces them.
	 */
	private List<Map<String, Object>> list = null;
	/**
	 * Parsed shop rows, kept under the same append-or-replace rule as list.
	 */
	private List<Map<String, Object>> list1= null;
	
	/**
	 * Rows shown by the list and read by setLiveMarker; updateUI0 refills it on the main thread
	 * from list or list1, so it mirrors the active tab.
	 */
	private List<Map<String, Object>> list_data = null;
	
	private int scrolledX = 0;// 横向滚动条距离左边的距离
	private int scrolledY = 0;// 纵向滚动条距离顶部的距离
	
	private int scrolledX1 = 0;// 横向滚动条距离左边的距离
	private int scrolledY1 = 0;// 纵向滚动条距离顶部的距离
	
	private ImageDownloader imgDownloader = new ImageDownloader();
	/**
	 * Progress dialog shared by long-press loads, route planning and update(); each handler
	 * dismisses whichever one is current.
	 */
	private ProgressDialog mdialog = null;
	
	private Button btnReturn = null;
	
	private Button btnSwitch = null;
	
	private Button btnMyLoc = null;
	
	private Button btnFriends = null;
	private Button btnMotors = null;
	private TextView tvFriends = null;
	private TextView tvMotors = null;
	private TextView tvFriendsSelect = null;
	private TextView tvMotorsSelect = null;
	
	private FrameLayout fyList = null;
	private Button btnSwitchFullScreen = null;
	private XListView xlstView = null;
	private ProgressBar pbarLoading = null;
	
	private LatLng locCenter = null;
	
	/**
	 * Gender filter sent with people requests: 1 from btnMan, 0 from btnWoMan, -1 from btnUnknown
	 * and at start.
	 */
	private int switchGender = -1;
	
	/**
	 * Per-tab paging keys: the fuid of the last row shown, sent only while loading more and reset
	 * to null otherwise.
	 */
	private String lastUid0 = null;
	private String lastUid1 = null;
	
	private int type = 0;//0:同好，好友 1:商家渠道
	
	/**
	 * A long press resets both flags so each tab refetches around the new center; refreshFriends
	 * resets only the people flag.
	 */
	private boolean isDataGetted = false;//同好是否获取过数据
	private boolean isDataGetted1 = false;//商家是否获取过数据
	
	/**
	 * Main-thread handler used only to delay the pull actions by 2000 ms.
	 */
	private Handler handler2 = null;
	private MyBaseAdapter adapter = null;
	
	private TextView tvAddress = null;
	private Button btnGoHere = null;
	
	private View popView = null;
	private PopupWindow pWindow = null;
	
	/**
	 * Screen density for sizing the popup; 1.5 until init reads the real value, which it does
	 * before initPopWindow.
	 */
	private float density = 1.5f;
	
	private Button btnMan = null;
	private Button btnWoMan = null;
	private Button btnUnknown = null;
	
	/**
	 * True while a load-more for that tab is pending: the parser appends instead of clearing, and
	 * setAdapter notifies instead of rebinding. updateUI0 clears it once the batch is shown.
	 */
	private boolean isUpdateMore0 = false;
	private boolean isUpdateMore1 = false;
	
	/**
	 * Set on every tab switch and cleared only by a list row tap, so marker taps do nothing
	 * between a switch and the next row tap.
	 */
	private boolean isTabChanging = false;
	
	/**
	 * Geocoded text written by the geocoder thread and shown by mGeocoderHandler.
	 */
	private String sAddress = null;
	
	/**
	 * Marker chosen from the list by setLiveMarker: the route end and the point getAddress
	 * geocodes. The info-window adapter has its own field with this name, which these methods do
	 * not read.
	 */
	private Marker currMarker = null;
	
	/**
	 * Built in init and used off the main thread by getAddress.
	 */
	Geocoder coder = null;
	
	// 规划路线相关
	private Route.FromAndTo fromAndTo = null;
	/**
	 * Filled by the planning thread and set back to null by clear().
	 */
	private List<Route> routeResult = null;

	/**
	 * Points of the drawn route in order, starting at the my-position marker, through the step
	 * shapes, ending at the chosen marker.
	 */
	private List<LatLng> lineShapes = new ArrayList<LatLng>();
	
	// 线轨迹
	private List<Polyline> lineTracks = new ArrayList<Polyline>();
	
	/**
	 * Message codes: 0 shows the no-location toast, 1 marks every row through updateUI, 3 only
	 * dismisses the dialog, any other value reports that no friends are nearby.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mdialog != null) mdialog.dismiss();
			if(msg.what == 0){
				Toast.makeText(NearbyActivity.this, "未获取定位信息,请检查网络和GPS", Toast.LENGTH_LONG).show();
			}else if(msg.what == 1){
				updateUI();
			}else if(msg.what == 3){
				
			}else{
				Toast.makeText(NearbyActivity.this, "周边无好友信息", Toast.LENGTH_LONG).show();
			}
		};
	};
	
	/**
	 * Receives every list fetch result; it always hides the dialog and loading bar, then 0 reports
	 * no location, 1 shows the batch through updateUI0, and 3 (empty or failed response) does
	 * nothing more.
	 */
	Handler handlerList = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mdialog != null) mdialog.dismiss();
			if(pbarLoading != null) pbarLoading.setVisibility(View.GONE);
			if(msg.what == 0){
				Toast.makeText(NearbyActivity.this, "未获取定位信息,请检查网络和GPS", Toast.LENGTH_LONG).show();
			}else if(msg.what == 1){
				updateUI0();
			}
		};
	};
	
	// 获取地址回调
	Handler mGeocoderHandler = new Handler(){
		// 0 follows a geocoding exception and shows an unknown-address text; 1 shows sAddress only
		// when it is non-empty, otherwise the window keeps its previous text.
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				sAddress = null;
				if(tvAddress != null) tvAddress.setText("未知地址");
			}else if(msg.what == 1){
				if(tvAddress != null && !MyGlobal.isStringNull(sAddress)){
					tvAddress.setText(sAddress);
				}
			}
		};
	};
	
	/**
	 * 1 means the thread got at least one route; currMarker must still be set, since its info
	 * window is hidden after drawing.
	 */
	private Handler routeHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mdialog != null) mdialog.dismiss();
			if(msg.what == 0){
				Toast.makeText(NearbyActivity.this, "获取线路失败", Toast.LENGTH_SHORT).show();
			}else if(msg.what == 1){
				addMarkersLine();
				
				currMarker.hideInfoWindow();
			}
		};
	};

	/**
	 * Draws every route in routeResult, one red polyline (alpha 180, width 10) per step, and
	 * records the drawn points in lineShapes. Polylines from an earlier route were already taken
	 * off the map by clear() in planRoute, so here the list is only emptied.
	 */
	public void addMarkersLine() {
		if(aMap == null) return;
		
		lineShapes.clear();
		if(lineTracks != null && lineTracks.size() > 0){
			lineTracks.clear();
		}
		LatLng start = mylocMaker.getPosition();
		LatLng end = currMarker.getPosition();
		
		lineShapes.add(start);
		
		// The camera jumps to the start point at the current zoom; it is not fitted to the whole
		// route.
		aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, mapLevel));
		
		int size0 = routeResult.size();
		for(int j=0;j<size0;j++){
			Route route = routeResult.get(j);
			final int size = route.getStepCount();
			// A route with no steps adds no polyline.
			if(size >= 1){
				for(int i=0;i<size;i++){
					Polyline lineTrack = aMap.addPolyline((new PolylineOptions())
							.addAll(convertArrList(route.getStep(i)
									.getShapes())).color(Color.argb(180, 255, 0, 0))
							.width(10));
					lineTracks.add(lineTrack);
					convertArrList(route.getStep(i).getShapes());
				}
			}
		}
		
		lineShapes.add(end);
		
	}

	/**
	 * Converts one step's search points into map points, returning them and also appending them to
	 * the shared lineShapes.
	 */
	private ArrayList<LatLng> convertArrList(LatLonPoint[] shapes) {
		ArrayList<LatLng> lineShapes1 = new ArrayList<LatLng>();      
		for (LatLonPoint point : shapes) {
			LatLng latLngTemp = SearchPointConvert(point) ;
			lineShapes1.add(latLngTemp);
			lineShapes.add(latLngTemp);
		}
		return lineShapes1;
	}
	
	private LatLng SearchPointConvert(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(),
				latLonPoint.getLongitude());
	}

	/**
	 * Takes every route polyline off the map and empties the route state; runs before each route
	 * plan and on each tab switch.
	 */
	private void clear() {
		if (routeResult != null && routeResult.size() > 0) {
			routeResult.clear();
			routeResult = null;
		}
		if(lineShapes != null && lineShapes.size() > 0) lineShapes.clear();
		int size = lineTracks.size();
		if(size > 0){
			for(int i=0;i<size;i++){
				lineTracks.get(i).remove();
			}
			lineTracks.clear();
		}
	}

	/**
	 * Runs on the main thread from handlerList and copies the active tab's parsed rows into
	 * list_data. A null or empty batch leaves list_data untouched, and getCurrData has already
	 * emptied it on a tab switch. Being synchronized, it cannot overlap the fetch threads' read of
	 * the last row.
	 */
	private synchronized void updateUI0(){
		if(pbarLoading != null) pbarLoading.setVisibility(View.GONE);
		
		if(type == 0){
			if(list != null && list.size() > 0){
				if(list_data == null) list_data = new ArrayList<Map<String,Object>>();
				if(list_data != null){				
					list_data.clear();
					list_data.addAll(list);
					setAdapter();
					
					// Cleared only after setAdapter has used it, so the next pull or tab switch
					// rebinds unless load-more sets it again.
					isUpdateMore0 = false;
				}
			}
		}else{
			if(list1 != null && list1.size() > 0){
				if(list_data == null) list_data = new ArrayList<Map<String,Object>>();
				if(list_data != null){				
					list_data.clear();
					list_data.addAll(list1);
					setAdapter();
					
					isUpdateMore1 = false;
				}
			}
		}		
	}
	
	/**
	 * A fresh batch rebinds the adapter, which shows the list from the top; a load-more batch only
	 * notifies, so the list keeps its scroll position.
	 */
	public void setAdapter() {
		if(adapter == null) adapter = new MyBaseAdapter();
		if(xlstView != null){
			if(type == 0){
				if(!isUpdateMore0){
					xlstView.setAdapter(adapter);						
				}else{
					adapter.notifyDataSetChanged();
					
				}
			}else if(type == 1){
				if(!isUpdateMore1){
					xlstView.setAdapter(adapter);						
				}else{
					adapter.notifyDataSetChanged();
					
				}
			}
		}
	}

	/**
	 * Places one marker for row i of list_data and animates the camera to it over 1000 ms. Both
	 * parsers always add the keys read here except the coordinates; a shop row without them
	 * returns before the old marker is removed.
	 */
	private void setLiveMarker(int i) {
		if(i >= 0){
			String lat = list_data.get(i).get("latitude") == null ? null : list_data.get(i).get("latitude").toString();
			String lon = list_data.get(i).get("longitude") == null ? null : list_data.get(i).get("longitude").toString();
			
			String status = list_data.get(i).get("ride_status").toString();
			String title = list_data.get(i).get("title").toString();
			
			String url = list_data.get(i).get("head").toString();
			String username = list_data.get(i).get("user_name").toString();
			
			String uid = list_data.get(i).get("fuid").toString();
			
			String is_activity = list_data.get(i).get("is_activity").toString();
			
			String is_monitor = list_data.get(i).get("is_monitor").toString();
			
			String pointMsg = list_data.get(i).get("msg").toString();
			
			if(MyGlobal.isStringNull(lat) || MyGlobal.isStringNull(lon)) return;
			LatLng latlngPoint = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
			
			if(livelocMaker != null){
				livelocMaker.remove();
				livelocMaker = null;
			}
			
			livePoint = latlngPoint;
			
			// Shop rows (is_monitor "1") get a marker titled with their contact text; people rows
			// carry uid and click state as title and snippet.
			if(!MyGlobal.isStringNull(is_monitor) && is_monitor.equals("1")){
				markUser1(latlngPoint, status, title, username, url, uid, pointMsg);
			}else{
				markUser(latlngPoint, status, title, username, url, uid, is_activity);
			}
			
			 if (livelocMaker != null) {
                 livelocMaker.hideInfoWindow();
             }
			 // If drawing the icon ran out of memory, livelocMaker is null here, so currMarker
			 // becomes null too.
			 currMarker = livelocMaker;
			mapLevel = 15l;
			 CameraPosition currPosition = locBuilder.zoom(mapLevel).target(livePoint)
						.build();
				CameraUpdate update_came = CameraUpdateFactory
						.newCameraPosition(currPosition);
				aMap.animateCamera(update_came, 1000, null);
		}
	}
	/**
	 * Marks every row of list at once, then moves the camera without animation to livePoint: the
	 * first row's point if it has coordinates, else any earlier livePoint.
	 */
	private synchronized void updateUI(){
		if(list != null && list.size() > 0){
			if(list_data == null) list_data = new ArrayList<Map<String,Object>>();
			if(list_data != null){				
				list_data.clear();
				list_data.addAll(list);
			}
			int size = list_data.size();
			for(int i=0;i<size;i++){
				String lat = list_data.get(i).get("latitude").toString();
				String lon = list_data.get(i).get("longitude").toString();
				
				String status = list_data.get(i).get("ride_status").toString();
				String title = list_data.get(i).get("title").toString();
				
				String url = list_data.get(i).get("head").toString();
				String username = list_data.get(i).get("user_name").toString();
				
				String uid = list_data.get(i).get("fuid").toString();
				
				String is_activity = list_data.get(i).get("is_activity").toString();
				
				// A row without coordinates is skipped and gets no marker.
				if(MyGlobal.isStringNull(lat) || MyGlobal.isStringNull(lon)) continue;
				LatLng maker = new LatLng(Double.valueOf(lat), Double.valueOf(lon));
				if(i == 0 ) livePoint = maker;
				markUser(maker, status, title, username, url, uid, is_activity);
			}
			if(livePoint != null){
				 CameraPosition currPosition = locBuilder.zoom(mapLevel).target(livePoint)
							.build();
					CameraUpdate update_came = CameraUpdateFactory
							.newCameraPosition(currPosition);
					aMap.moveCamera(update_came);
				Log.d("#######@", "fleet update1");
			}
		}
	}
	/**
	 * Touches that reach the activity close the chosen marker's info window.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (currMarker != null && currMarker.isInfoWindowShown()) {
			currMarker.hideInfoWindow();
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * The snippet encodes the click action: ride_status "1" with is_activity "1" gives "1",
	 * ride_status "1" otherwise gives "2", any other status gives "0". For example, ride_status
	 * "1" and is_activity "0" give "2", which opens the live screen with is_activity "0". An
	 * OutOfMemoryError while drawing skips the marker.
	 */
	private void markUser(LatLng marker, String status, String title, String userName, String imgUrl, String uid, String is_activity){
		String fstatus = "0";
		if(status.equals("1")){
			if(is_activity.equals("1")){
				fstatus = "1";
			}else{
				fstatus = "2";
			}
		}
		try {
			// livelocMaker is overwritten on every call, so after updateUI's loop it refers only
			// to the last marker added.
			// The icon view keeps its marker, so a late avatar can redraw it.
			View icon = getView(imgUrl, status, title, userName);
			livelocMaker = aMap.addMarker(new MarkerOptions().position(marker)
					.title(uid)
					.snippet(fstatus)
					.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(icon)))
					.draggable(true));
			icon.setTag(livelocMaker);
			
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}
	/**
	 * Shop marker with no snippet; its title carries the contact text that onMarkerClick hands to
	 * getAddress.
	 */
	private void markUser1(LatLng marker, String status, String title, String userName, String imgUrl, String uid, String shopMsg){
		try {
			View icon = getView(imgUrl, status, title, userName);
			livelocMaker = aMap.addMarker(new MarkerOptions().position(marker)
					.title(shopMsg)
					.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(icon)))
					.draggable(true));
			icon.setTag(livelocMaker);
			
			
		} catch (OutOfMemoryError e) {
			System.gc();
		}
	}
	/**
	 * Builds the gender popup, WRAP_CONTENT wide and 200 dp tall through density. Each choice
	 * stores the filter and, only on the people tab, refetches from the first page.
	 */
	private void initPopWindow() {
		popView = View.inflate(this, R.layout.pop_select_gender, null);
		pWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, (int)(200.0f*density));
		// The empty background drawable is what lets an outside touch dismiss the focusable popup.
		pWindow.setBackgroundDrawable(new BitmapDrawable());
		pWindow.setFocusable(true);
		pWindow.setOutsideTouchable(true);
		pWindow.update();
		if(popView != null){
			btnMan = (Button)popView.findViewById(R.id.btn_pop_gender_man);
			btnWoMan = (Button)popView.findViewById(R.id.btn_pop_gender_woman);
			btnUnknown = (Button)popView.findViewById(R.id.btn_pop_gender_unknown);
			
			btnMan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchGender = 1;
					if(pWindow != null && pWindow.isShowing()) pWindow.dismiss();
					if(type == 0) refreshFriends();
				}
			});
			
			btnWoMan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchGender = 0;
					if(pWindow != null && pWindow.isShowing()) pWindow.dismiss();
					if(type == 0) refreshFriends();
				}
			});
			
			btnUnknown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switchGender = -1;
					if(pWindow != null && pWindow.isShowing()) pWindow.dismiss();
					if(type == 0) refreshFriends();
				}
			});
		}
	}

	/**
	 * Reads the display's density factor, such as 1.5 or 2.0, used to turn dp into pixels.
	 */
	private float getDensity(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}
	
	/**
	 * The MapView gets its lifecycle calls from this activity: onCreate here, then onPause,
	 * onResume, onLowMemory and onDestroy below.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		
		app = (BikeCeoApp)getApplication();
		init();
		if(mapView != null) mapView.onCreate(savedInstanceState);
	}

	/**
	 * The order matters: views (and mapView) before the map, the map and locBuilder before
	 * locMyPosition uses them, density before the popup, and the first fetch last.
	 */
	private void init() {
		imgDownloader.setMode(ImageDownloader.Mode.CORRECT);
		initView();
		initMap();
		
		coder = new Geocoder(this);
		
		locMyPosition();
		
		density = getDensity();
		initPopWindow();
		
		getCurrData();
	}

	/**
	 * Whites out all three popup buttons before the current choice is highlighted.
	 */
	private void resetColor() {
		btnMan.setTextColor(Color.WHITE);
		btnWoMan.setTextColor(Color.WHITE);
		btnUnknown.setTextColor(Color.WHITE);
	}

	/**
	 * Uses the app's cached fix, not a new request. Without a map or a fix it does nothing,
	 * leaving mylocMaker unchanged. Otherwise it animates to the fix at the current zoom and
	 * replaces the my-position marker.
	 */
	private void locMyPosition() {
		AMapLocation loc = app.locLast;
		if(aMap != null && loc != null){
			LatLng curr = new LatLng(loc.getLatitude(), loc.getLongitude());
			
			 CameraPosition currPosition = locBuilder.zoom(mapLevel).target(curr)
						.build();
				CameraUpdate update_came = CameraUpdateFactory
						.newCameraPosition(currPosition);
				if(mylocMaker != null) mylocMaker.remove();
				aMap.animateCamera(update_came, 1000, null);
			
			LatLng my_location = new LatLng(loc.getLatitude(), loc.getLongitude());
			
			mylocMaker = aMap.addMarker(new MarkerOptions().position(my_location).title("my position")
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_loc)).draggable(true));
			
		}
	}

	/**
	 * Looks up every widget, sets up the list, then wires the button listeners.
	 */
	private void initView() {
		btnSwitch = (Button)findViewById(R.id.btn_fleet_gender_switch);
		btnReturn = (Button)findViewById(R.id.btn_nearby_return);
		btnMyLoc = (Button)findViewById(R.id.btn_my_position);
		btnFriends = (Button)findViewById(R.id.btn_nearby_friends);
		btnMotors = (Button)findViewById(R.id.btn_nearby_motors);
		tvFriends = (TextView)findViewById(R.id.tv_nearby_friends);
		tvMotors = (TextView)findViewById(R.id.tv_nearby_motors);
		tvFriendsSelect = (TextView)findViewById(R.id.tv_select_nearby_friends);
		tvMotorsSelect = (TextView)findViewById(R.id.tv_select_nearby_motors);
		mapView = (MapView)findViewById(R.id.nearbyMapView);
		fyList = (FrameLayout)findViewById(R.id.fy_nearby_list);
		btnSwitchFullScreen = (Button)findViewById(R.id.btn_nearby_switch);
		xlstView = (XListView)findViewById(R.id.xlst_nearby);
		initList();
		pbarLoading = (ProgressBar)findViewById(R.id.pbar_nearby_loading);
		
		btnSwitch.setVisibility(View.VISIBLE);
		
		// Highlights the current filter in the accent color before showing the popup below the
		// button.
		btnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetColor();
				if(switchGender == -1){
					btnUnknown.setTextColor(Color.rgb(105, 191, 206));
				}else if(switchGender == 0){
					btnWoMan.setTextColor(Color.rgb(105, 191, 206));
				}else if(switchGender == 1){
					btnMan.setTextColor(Color.rgb(105, 191, 206));
				}
				pWindow.showAsDropDown(view);
			}
		});
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		// Tab taps are ignored while the list panel is hidden. getCurrData runs before clear(), so
		// the route lines disappear after the new load has started.
		btnFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fyList.getVisibility() == View.GONE) return;
				if(type != 0){
					resetTabs();
					type = 0;
					isTabChanging = true;
					if(tvFriends != null) tvFriends.setTextColor(Color.rgb(0, 0, 0));
					if(tvFriendsSelect != null) tvFriendsSelect.setVisibility(View.VISIBLE);
					getCurrData();
					clear();
				}
			}
		});
		
		// Mirrors the people tab handler for the shop tab (type 1).
		btnMotors.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fyList.getVisibility() == View.GONE) return;
				if(type != 1){
					resetTabs();
					type = 1;
					isTabChanging = true;
					
					if(tvMotors != null) tvMotors.setTextColor(Color.rgb(0, 0, 0));
					if(tvMotorsSelect != null) tvMotorsSelect.setVisibility(View.VISIBLE);
					getCurrData();
					clear();
				}
			}
		});
		
		// Re-centers on the cached fix and redraws the my-position marker.
		btnMyLoc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locMyPosition();
			}
		});
		
		btnSwitchFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchFullScreen();
			}
		});
	}
	/**
	 * Toggles the list panel; the button image shows what the next tap will do.
	 */
	private void switchFullScreen() {
		if (fyList.getVisibility() == View.GONE) {
			fyList.setVisibility(View.VISIBLE);
			btnSwitchFullScreen.setBackgroundResource(R.drawable.hidden);
		} else {
			fyList.setVisibility(View.GONE) ;
			btnSwitchFullScreen.setBackgroundResource(R.drawable.show);
		}
	}
	
	/**
	 * Runs its setup only once, because aMap stays set after the first success.
	 */
	private void initMap() {
		if(aMap == null){
			if(mapView != null) aMap = mapView.getMap();
			if(aMap != null){		
				locBuilder = new CameraPosition.Builder().zoom(mapLevel).bearing(0)
						.tilt(0);
				
				aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
					@Override
					public void onCameraChangeFinish(CameraPosition position) {
						
					}
					
					@Override
					public void onCameraChange(CameraPosition position) {
						// Keeps mapLevel equal to the user's zoom while the camera moves.
						mapLevel = position.zoom;
					}
				});
				
				mUiSettings = aMap.getUiSettings();
				// 去除控制
				mUiSettings.setZoomControlsEnabled(false);
				
				// All markers share the one custom info window.
				aMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
				
				aMap.setOnMarkerClickListener(NearbyActivity.this);
				
				// Makes the pressed point the search center for both tabs: the list is emptied and
				// shown, both fetched flags drop, and the active tab loads behind a dialog.
				// Without a network the center still changes, but nothing loads.
				aMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {
					@Override
					public void onMapLongClick(LatLng loc) {
						locCenter = loc;
						if(locCenter != null){
							if(list_data != null && list_data.size() > 0){ list_data.clear(); setAdapter(); }
							if(fyList.getVisibility() == View.GONE){
								fyList.setVisibility(View.VISIBLE);
								btnSwitchFullScreen.setBackgroundResource(R.drawable.hidden);
							}
							if(new Tool().isConnection(getApplicationContext())){
								mdialog = ProgressDialog.show(NearbyActivity.this, "", "加载中...", true);
								isDataGetted = false;
								isDataGetted1 = false;
								getData();
							}else{
								Toast.makeText(NearbyActivity.this, "无网络请检查网络", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * StatService counts the page visit alongside the map's pause and resume.
	 */
	@Override
	protected void onPause() {
		if(mapView != null) mapView.onPause();
		StatService.onPause(this);
		super.onPause();
	}
	@Override
	protected void onResume() {
		if(mapView != null) mapView.onResume();
		StatService.onResume(this);
		super.onResume();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if(mapView != null) mapView.onLowMemory();
	}
	@Override
	protected void onDestroy() {
		if(mapView != null) mapView.onDestroy();
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Removes every overlay from the map, my-position marker and route lines included, then loads
	 * people on a new thread behind a dialog.
	 */
	private void update() {
		releaseResource();
		mdialog = ProgressDialog.show(this, "", "加载中...", true);
		MyRunnable r = new MyRunnable();
		Thread t = new Thread(r);
		t.start();
	}
	
	private void releaseResource(){
		aMap.clear();
	}

	/**
	 * Runs app.setVersion(false) if the version is not yet set, then fetches people.
	 */
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			if (!app.isVersionSetted) {
				app.setVersion(false);
			}
			getFriends();
		}
	}
	
	/**
	 * Parses a people response into list. uid, avatar, user_name, longitude and latitude are
	 * required; the optional fields default to "0" or "". A missing required field throws and ends
	 * parsing, but rows already added stay. msg "" and is_monitor "0" make setLiveMarker treat
	 * these rows as people.
	 */
	private synchronized void articleJson(String response){
		if(list == null) list = new ArrayList<Map<String,Object>>();
		if(!isUpdateMore0) list.clear();
		try {
			JSONArray jsonArray = new JSONArray(response);
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fuid", jsonObject.getString("uid"));
				map.put("head", jsonObject.getString("avatar"));
				map.put("user_name", jsonObject.getString("user_name"));
				map.put("longitude", jsonObject.getString("longitude"));
				map.put("latitude", jsonObject.getString("latitude"));
				
				if(jsonObject.has("is_activity")){
					map.put("is_activity", jsonObject.getString("is_activity"));
				}else{
					map.put("is_activity", "0");
				}
				
				if(jsonObject.has("ride_status")){
					map.put("ride_status", jsonObject.getString("ride_status"));
				}else{
					map.put("ride_status", "");
				}
				if(jsonObject.has("ride_live_id")){
					map.put("ride_live_id", jsonObject.getString("ride_live_id"));
				}else{
					map.put("ride_live_id", "");
				}
				
				if(jsonObject.has("lastride")){
					map.put("lastride", jsonObject.getString("lastride"));
				}else{
					map.put("lastride", "");
				}
				
				if(jsonObject.has("title")){
					map.put("title", jsonObject.getString("title"));
				}else{
					map.put("title", "");
				}
				
				if(jsonObject.has("aid")){
					map.put("aid", jsonObject.getString("aid"));
				}else{
					map.put("aid", "");
				}
				
				map.put("msg", "");				
				
				map.put("is_monitor", "0");
				
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses shops into list1, putting shop_id, logo and shop_name under the same keys people use,
	 * so the adapter reads both alike. Coordinates are optional; a row without them gets no
	 * marker.
	 */
	private synchronized void articleJson1(String response){
		if(list1 == null) list1 = new ArrayList<Map<String,Object>>();
		if(!isUpdateMore1) list1.clear();
		try {
			JSONArray jsonArray = new JSONArray(response);
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("fuid", jsonObject.getString("shop_id"));
				map.put("head", jsonObject.getString("logo"));
				map.put("user_name", jsonObject.getString("shop_name"));
				
				if(jsonObject.has("longitude")){
					map.put("longitude", jsonObject.getString("longitude"));
				}
				if(jsonObject.has("latitude")){
					map.put("latitude", jsonObject.getString("latitude"));
				}
				
				// Example: address "A" and tel "1" give "地址:A\n电话:1". Tel and mobile are joined
				// with no separator. When none of the three is present the result is "", and
				// getAddress then geocodes instead.
				String msg = "";
				if(jsonObject.has("address")){
					String address = jsonObject.getString("address");
					if(!MyGlobal.isStringNull(address)){
						msg += "地址:";
						msg += address;
						msg += "\n";
					}
				}
				if(jsonObject.has("tel")){
					String tel = jsonObject.getString("tel");
					if(!MyGlobal.isStringNull(tel)){
						msg += "电话:";
						msg += tel;
					}
				}
				if(jsonObject.has("mobile")){
					String mob = jsonObject.getString("mobile");
					if(!MyGlobal.isStringNull(mob)){
						msg += "手机:";
						msg += mob;
					}
				}
				
				map.put("msg", msg);				
				
				map.put("ride_status", "0");
				map.put("title", "");
				map.put("is_activity", "0");
				
				map.put("is_monitor", "1");
				
				list1.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a marker icon view: the username, a red riding label when status is "1", and an
	 * avatar loaded asynchronously into it.
	 */
	public View getView(String imgUrl, String status, String title,String username) {  
        View view = null;  
        
        view = getLayoutInflater().inflate(R.layout.custom_info_window, null);  
        ImageView imgHeader = (ImageView)view.findViewById(R.id.img_friend_header);
        TextView tvUserName = (TextView)view.findViewById(R.id.tv_friend_username);
        if(!MyGlobal.isStringNull(status) && status.equals("1")){
        	TextView tvUserState = (TextView)view.findViewById(R.id.tv_friend_status);
        	tvUserState.setVisibility(View.VISIBLE);
        	tvUserState.setTextColor(Color.RED);
        	tvUserState.setText("骑行中...");
            
        }
        tvUserName.setText(username);
        if(!MyGlobal.isStringNull(imgUrl)){
        		imageLoader.downloadDrawableFromURL(imgUrl, imgHeader, new AsyncImageLoader.ImageDownloadCallBack() {  					
					@Override
					public void downloaded(String imgURL, Bitmap downloadedDrawable,
							ImageView imageView) {
						if(MyGlobal.isBitmapEnable(downloadedDrawable)){
							Log.d("@@@@@@", downloadedDrawable + "513 " + downloadedDrawable.isRecycled());
							try {
								imageView.setImageBitmap(downloadedDrawable);
								// A marker made before the avatar arrived gets its icon again.
								View icon = imageView.getRootView();
								if (icon.getTag() instanceof Marker) {
									icon.destroyDrawingCache();
									((Marker) icon.getTag()).setIcon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(icon)));
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
        }
        return view;  
	}  
 
	/**
	 * Measures at natural size, lays out at 0,0 and returns the view's drawing cache, which the
	 * view still owns. To capture later changes, the cache must be destroyed before calling again,
	 * as the avatar callback does.
	 */
	public static Bitmap getViewBitmap(View addViewContent) {  
      
        addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));  
      
        addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(), addViewContent.getMeasuredHeight());  
        addViewContent.buildDrawingCache();
        Bitmap bitmap = addViewContent.getDrawingCache();  
        
        return bitmap;  
    }
	
	/**
	 * Showing then hiding the info window makes the adapter render it, binding tvAddress and
	 * btnGoHere before use. Shop tab: the title text goes to getAddress and the window stays open.
	 * People tab: snippet "1" or "2" opens the live screen with is_activity "1" or "0"; "0" opens
	 * profile tab 2 when logged in, else the login prompt. Returns false, not consuming the click.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if (marker != null) {
			marker.showInfoWindow();
			marker.hideInfoWindow();
			if(!isTabChanging){
				if(type == 1){
					String shopMsg = marker.getTitle();
					getAddress(shopMsg);
					marker.showInfoWindow();
				}else{
					String uid = marker.getTitle();
					if(!MyGlobal.isStringNull(uid)){
						String state = marker.getSnippet();
						if(!MyGlobal.isStringNull(state)){
							if(state.equals("1")){
								Intent intent = new Intent(this, LiveDetailsActivity.class);
								intent.putExtra("live_uid", uid);
								intent.putExtra("is_activity", "1");
								startActivity(intent);
							}else if(state.equals("2")){
								Intent intent = new Intent(this, LiveDetailsActivity.class);
								intent.putExtra("live_uid", uid);
								intent.putExtra("is_activity", "0");
								startActivity(intent);
							}else if(state.equals("0")){
								if(MyGlobal.isStringNull(app.getUid())){
									go_to_login(false);
								}else{
									Intent intent = new Intent(this, HomePage.class);
									intent.putExtra("fuid", uid);
									intent.putExtra("tab", 2);
									startActivity(intent);
								}
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Login goes through the BicycleTravelActivity instance; if there is none, confirming does
	 * nothing. With isLive true, this screen and any LiveDetailsActivity instance also finish;
	 * this class passes false.
	 */
	public void go_to_login(final boolean isLive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示！");
		builder.setMessage("你尚未登录！现在登录!");
		builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (BicycleTravelActivity.instance != null) {
					BicycleTravelActivity.instance.jump2LoginPage();
					if(isLive){
						finish();					
						if(LiveDetailsActivity.instance != null){
							LiveDetailsActivity.instance.finish();
						}
					}
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	/**
	 * Reuses one inflated window for every marker. render points the activity's tvAddress and
	 * btnGoHere at it, so its text and button belong to the last rendered marker, while the button
	 * routes to the activity's currMarker.
	 */
	class CustomInfoWindowAdapter implements AMap.InfoWindowAdapter{
		
		private Marker currMarker = null;
		private final View mWindow = getLayoutInflater().inflate(
				R.layout.pop_nearby, null);
		
		@Override
		public View getInfoContents(Marker marker) {
			// Returning null here is harmless because getInfoWindow already supplies the whole
			// window.
			return null;
		}
		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}
		
		private void render(Marker marker, View view) {
			currMarker = marker;
			tvAddress = (TextView)view.findViewById(R.id.tv_point_address);
			btnGoHere = (Button)view.findViewById(R.id.btn_pop_go_here);
			setListener();
		}
		private void setListener() {
			btnGoHere.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goHere();
				}
			});
		}
	}

	/**
	 * Greys both tab labels and hides both selection bars before one tab is highlighted.
	 */
	private void resetTabs() {
		if(tvFriends != null) tvFriends.setTextColor(Color.rgb(86, 86, 86));
		if(tvFriendsSelect != null) tvFriendsSelect.setVisibility(View.INVISIBLE);
		if(tvMotors != null) tvMotors.setTextColor(Color.rgb(86, 86, 86));
		if(tvMotorsSelect != null) tvMotorsSelect.setVisibility(View.INVISIBLE);
	}

	/**
	 * Empties the shown list, then either loads the active tab from the server the first time or
	 * replays the cached list or list1 through handlerList.
	 */
	private void getCurrData() {
		if(list_data != null && list_data.size() > 0){
			list_data.clear();
			setAdapter();
		}
		if(type == 0){
			
			if(!isDataGetted){
				pbarLoading.setVisibility(View.VISIBLE);
				getData();
			}else{		
				handlerList.sendEmptyMessage(1);
			}
		}else{
			if(!isDataGetted1){
				pbarLoading.setVisibility(View.VISIBLE);
				getData();
			}else{		
				handlerList.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * Checks the network on the calling thread and fetches on a new one; with no network it only
	 * hides the loading bar and toasts.
	 */
	private void getData() {
		if(new Tool().isConnection(getApplicationContext())){
			RunnableList r = new RunnableList();
			Thread t = new Thread(r);
			t.start();
		}else{
			pbarLoading.setVisibility(View.GONE);
			Toast.makeText(NearbyActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Runs app.setVersion(false) if the version is not yet set, then fetches the active tab.
	 */
	class RunnableList implements Runnable {
		@Override
		public void run() {
			if (!app.isVersionSetted) {
				app.setVersion(false);
			}
			getdata();
		}
	}

	/**
	 * list_data is created here, so it exists before any fetch or adapter call.
	 */
	private void initList() {
		handler2 = new Handler();
		list_data = new ArrayList<Map<String, Object>>();
		xlstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is not a data row; position 1 maps to list_data index 0.
					if(position > 0){
						setLiveMarker(position - 1);
						if(isTabChanging) isTabChanging = false;
					}
			}});
		xlstView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Saves the scroll offsets per tab once scrolling stops (state 0, idle).
				if(scrollState == 0){
					if(type == 0){
						scrolledX = xlstView.getScrollX();// 横向滚动条距离屏幕左边的距离
						scrolledY = xlstView.getScrollY();// 纵向滚动条距离屏幕顶部的距离
					}else if(type == 1){
						scrolledX1 = xlstView.getScrollX();// 横向滚动条距离屏幕左边的距离
						scrolledY1 = xlstView.getScrollY();// 纵向滚动条距离屏幕顶部的距离
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			} 
		});
		
		xlstView.setPullLoadEnable(true);
		xlstView.setXListViewListener(new XListView.IXListViewListener(){
	        @Override
	        public void onRefresh() {
	            // After 2000 ms, reloads the active tab from its first page. onLoad stops the
	            // indicator right after the thread starts, not when the data arrives.
	            handler2.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	if(new Tool().isConnection(getApplicationContext())){
							if(type == 0){
								isUpdateMore0 = false;
								lastUid0 = null;
							}else{
								isUpdateMore1 = false;
								lastUid1 = null;
							}
	        				getData();
	        			}else{
	        				Toast.makeText(NearbyActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
	        			}
	        			onLoad();
	                }
	            }, 2000);
	        }
	        @Override
	        public void onLoadMore() {
	            // After the same delay, marks the tab as loading more so the next page is appended
	            // rather than replacing the list.
	            handler2.postDelayed(new Runnable() {
	                @Override
	                public void run() {
	                	if(new Tool().isConnection(getApplicationContext())){
							if(type == 0){
								isUpdateMore0 = true;
							}else{
								isUpdateMore1 = true;
							}
	        				getData();
	        			}else{
	        				Toast.makeText(NearbyActivity.this, "无网络连接，请检查网络设置！", Toast.LENGTH_SHORT).show();
	        			}
	        			onLoad();
	                }
	            }, 2000);
	        }
	    });
	}
	/**
	 * Stops both pull indicators and stamps the current time as the refresh time.
	 */
	private void onLoad() {
        xlstView.stopRefresh();
        xlstView.stopLoadMore();
        SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String date = format.format(new Date());
        xlstView.setRefreshTime(date); 
    }
	
	/**
	 * Shows the list_data rows; getItem and getItemId return only null and 0, so item lookups go
	 * through list_data by position.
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
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The holder keeps only the avatar view; the other views are looked up on every call.
			if (convertView == null) {
				convertView = (LinearLayout) getLayoutInflater().inflate(R.layout.adapter_nearby_list, null);
				mHolder = new ViewHolder();
				mHolder.imgHeader = (ImageView) convertView.findViewById(R.id.img_adapter_nearby_list_head);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			final TextView tv_username = (TextView) convertView.findViewById(R.id.tv_adapter_nearby_list_name);
			LinearLayout imgMsg = (LinearLayout)convertView.findViewById(R.id.img_nearby_list_msg);
			LinearLayout imgGo = (LinearLayout)convertView.findViewById(R.id.img_nearby_list_go);
			
			// Shop rows hide the message and profile buttons.
			if(type == 1){
				imgMsg.setVisibility(View.GONE);
				imgGo.setVisibility(View.GONE);
			}
			
			if(list_data != null && list_data.size() != 0){
				if (position > list_data.size() - 1)
					return convertView;
				String url = list_data.get(position).get("head").toString();
				// Without an avatar URL, the downloader is called with null and the image cleared,
				// so a recycled row does not keep the previous avatar.
				if(mHolder.imgHeader != null && !MyGlobal.isStringNull(url)) imgDownloader.download(url, mHolder.imgHeader);
				else if(mHolder.imgHeader != null){ imgDownloader.download(null, mHolder.imgHeader); mHolder.imgHeader.setImageDrawable(null); }
				final String userName = list_data.get(position).get("user_name").toString();
				final String fuid = list_data.get(position).get("fuid").toString();
				tv_username.setText(userName);
				imgMsg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NearbyActivity.this, SendPrivateMsgActivity.class);
						intent.putExtra("recv_uid", fuid);
						intent.putExtra("recv_user", userName);
						startActivity(intent);
					}
				});
				imgGo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(NearbyActivity.this, HomePage.class);
						intent.putExtra("fuid", fuid);
						intent.putExtra("tab", 2);
						startActivity(intent);
					}
				});
			}
			return convertView;
		}
		private class ViewHolder {
			public ImageView imgHeader = null;
		}
	}
	
	/**
	 * Runs on a worker thread and picks the request by the active tab.
	 */
	private void getdata() {
		if(type == 0){
			getFriends();
		}else{
			getMotors();
		}
	}
	
	/**
	 * locCenter is taken from the cached fix only while it is null, so later calls keep that
	 * center until a long press moves it. When loading more, the last row's fuid is sent. A null
	 * or empty response, or any exception, sends 3, which only hides the loader.
	 */
	private void getFriends() {
		String response = null;
		try {
			if(locCenter == null){
				AMapLocation currLoc = app.locLast;
				if (currLoc == null){
					handlerList.sendEmptyMessage(0);
					return;
				}else{
					locCenter = new LatLng(currLoc.getLatitude(), currLoc.getLongitude());
				}
			}
			
			// Locks the same monitor as updateUI0, updateUI and the parsers, so this read cannot
			// interleave with them. The key is taken only with at least two rows; ten rows give
			// index 9.
			synchronized (NearbyActivity.this) {
			if (list_data != null && list_data.size() > 0){
				int lastPosition = list_data.size() - 1;
				if(lastPosition > 0) lastUid0 = list_data.get(lastPosition).get("fuid").toString();
			}
			}
			if(!isUpdateMore0) lastUid0 = null;
			
			if(locCenter != null){
				response = api0.getNearbyFriends(locCenter.longitude, locCenter.latitude, switchGender, 0, 10, lastUid0);
			}else{
				handlerList.sendEmptyMessage(0);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		if (!MyGlobal.isStringNull(response)) {
			articleJson(response);
			handlerList.sendEmptyMessage(1);
			// Set only after a non-empty response, so after a failure the next visit to the tab
			// fetches again.
			isDataGetted = true;
		} else {
			handlerList.sendEmptyMessage(3);
		}
	}
	/**
	 * Same flow as getFriends for shops, with no gender filter, paging key lastUid1 and results in
	 * list1.
	 */
	private void getMotors() {
		String response = null;
		try {
			if(locCenter == null){
				AMapLocation currLoc = app.locLast;
				if (currLoc == null){
					handlerList.sendEmptyMessage(0);
					return;
				}else{
					locCenter = new LatLng(currLoc.getLatitude(), currLoc.getLongitude());
				}
			}
			
			synchronized (NearbyActivity.this) {
			if (list_data != null && list_data.size() > 0){
				int lastPosition = list_data.size() - 1;
				if(lastPosition > 0) lastUid1 = list_data.get(lastPosition).get("fuid").toString();
			}
			}
			if(!isUpdateMore1) lastUid1 = null;
			
			if(locCenter != null){
				response = api0.getNearbyMotors(locCenter.longitude, locCenter.latitude, null, 0, 10, lastUid1);
			}else{
				handlerList.sendEmptyMessage(0);
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		if (!MyGlobal.isStringNull(response)) {
			articleJson1(response);
			handlerList.sendEmptyMessage(1);
			isDataGetted1 = true;
		} else {
			handlerList.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Forces the people tab to reload from the first page with the current gender filter.
	 */
	private void refreshFriends() {
		isUpdateMore0 = false;
		isDataGetted = false;
		lastUid0 = null;
		getData();
	}
	
	/**
	 * A non-empty shop text is shown at once. Otherwise the chosen marker's position is geocoded
	 * on a thread, asking for up to 3 results and joining the first result's first three address
	 * lines. An empty result list throws on get(0), which the catch turns into the unknown-address
	 * message; a null list sends nothing.
	 */
	private void getAddress(String msg) {
		if(tvAddress != null){
			String shopMsg = msg;
			if(!MyGlobal.isStringNull(shopMsg)){
				tvAddress.setText(shopMsg);
			}else{
				sAddress = null;
				final Thread thread = new Thread( new Runnable() {
					@Override
					public void run() {
						try {
							LatLng loc = currMarker.getPosition();
							if(loc != null){
								List<Address> address = coder.getFromLocation(loc.latitude, loc.longitude, 3);
								if(address != null){
									Address addr = address.get(0);
									sAddress = "" + addr.getAddressLine(0) + addr.getAddressLine(1) + addr.getAddressLine(2);
									mGeocoderHandler.sendEmptyMessage(1);
								}
							}
						} catch (Exception e) {
							mGeocoderHandler.sendEmptyMessage(0);
						}
					}
				});
				thread.start();
			}
		}
	}
	
	/**
	 * Guards the route start; planRoute also relies on currMarker being set.
	 */
	private void goHere() {
		// The route starts at my position, which is marked only when there was a fix.
		if(mylocMaker == null){
			Toast.makeText(NearbyActivity.this, "未获取定位信息,请检查网络和GPS", Toast.LENGTH_LONG).show();
			return;
		}
		planRoute();
	}
	
	
	
	/**
	 * Clears old lines, shows a cancelable dialog, then computes a route on a thread from the
	 * my-position marker to currMarker, passing 23 as the route mode. If calculateRoute throws,
	 * routeResult stays the empty list made here, so the handler gets 0.
	 */
	private void planRoute() {
		clear();
		mdialog = ProgressDialog.show(NearbyActivity.this, null, "正在获取线路...", true, true);
		if(routeResult == null) routeResult = new ArrayList<Route>();
		if(routeResult != null){
			
			if(routeResult.size() > 0) routeResult.clear();
			
			LatLng start = mylocMaker.getPosition();
			LatLng end = currMarker.getPosition();
			
			fromAndTo = new Route.FromAndTo(new LatLonPoint(start.latitude, start.longitude), new LatLonPoint(end.latitude, end.longitude));
			
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
				
				try {
					routeResult = Route.calculateRoute(NearbyActivity.this,
						fromAndTo, 23);
				} catch (AMapException e) {
				}
						
					if (routeResult != null
							&& routeResult.size() > 0) {
						routeHandler.sendEmptyMessage(1);
					}else{
						routeHandler.sendEmptyMessage(0);
					}
				}
			});
			thread.start();
		}
	}
}
