/*
 * Shows nearby riders as tappable markers on an AMap map. In mode 0 the camera centres on the
 * app's last location, and the first finished camera change calls update(). That starts MyRunnable
 * on a new thread, which runs getFriends. getFriends fetches JSON from My_API, articleJson parses
 * it into list, and handler message 1 makes updateUI draw the markers on the thread that built the
 * activity. In mode 1 a JSON string passed in the intent is parsed and drawn at once, with no
 * network call. Fields shared across these steps are list, list_data, locCenter, lastUid and
 * switchGender.
 */
package com.zendano.bikeceo.fleet;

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
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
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
import com.zendano.R;
import com.zendano.bikeceo.BaseFramentActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.live.LiveDetailsActivity;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.AsyncImageLoader;
import com.zendano.toolpackage.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetActivity extends BaseFramentActivity implements AMap.OnMarkerClickListener{
	
	/**
	 * Supplies locLast (the last known location), the logged-in uid and the version setup used by
	 * MyRunnable.
	 */
	private BikeCeoApp app=null;
	
	/**
	 * Found by id in initMap, and the activity forwards its lifecycle calls to it.
	 */
	private SupportMapFragment mapManager = null;
	private AsyncImageLoader imageLoader=new AsyncImageLoader();
	
	private AMap aMap=null;
	/**
	 * The own-position marker; locMyPosition removes the old one before adding a new one.
	 */
	private Marker mylocMaker=null;
	private Marker livelocMaker = null;
	/**
	 * Built in initMap with bearing 0 and tilt 0, then reused with a new zoom and target each time
	 * the camera moves.
	 */
	private CameraPosition.Builder locBuilder=null;
	/**
	 * Kept current by onCameraChange, so a redraw moves the camera without losing the user's zoom.
	 */
	private float mapLevel=15;
	public LatLng currPoint = null;
	/**
	 * Position of row 0 in the last drawing; it is set only when that row has coordinates.
	 */
	public LatLng livePoint=null;
	
	private UiSettings mUiSettings = null;
	
	/**
	 * Read from the intent, or -1 when the extra is absent. Mode 0 searches nearby riders and mode
	 * 1 shows the riders passed in "friends". Any other value sets up neither mode.
	 */
	private int type=0;
	private Article_API api=new Article_API();
	private My_API api0=new My_API();
	/**
	 * Holds the rows parsed by articleJson; updateUI copies them into list_data before drawing.
	 */
	private List<Map<String, Object>> list=null;
	private List<Map<String, Object>> list_data=null;
	private ProgressDialog mdialog=null;
	private String friends=null;
	private Button btnReturn=null,btnSwitch=null;
	private Button btnRefresh;
	/**
	 * Centre of the nearby search. A long press sets it; otherwise getFriends fills it once from
	 * app.locLast and keeps it.
	 */
	private LatLng locCenter=null;
	/**
	 * Makes only the first finished camera change start a fetch automatically.
	 */
	private boolean isUpdateFriendsInit=true;
	/**
	 * Set to 1, 0 or -1 by the man, woman and unknown popup buttons, and passed to
	 * getNearbyFriends on the next fetch.
	 */
	private int switchGender=-1;
	/**
	 * fuid of the last drawn row, sent with the next request; a long press clears it.
	 */
	private String lastUid=null;
	
	private View popView=null;
	private PopupWindow pWindow=null;
	/**
	 * Replaced by the screen density in mode 0 before initPopWindow. The popup is then 200*density
	 * pixels tall, e.g. 200*3 = 600.
	 */
	private float density =1.5f;
	private Button btnMan,btnWoMan,btnUnknown;
	private boolean isUpdateMore=false;
	
	/**
	 * getFriends sends only 0 (no location), 1 (rows parsed) and 3 (empty response). Code 3 does
	 * nothing beyond dismissing the dialog.
	 */
	Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed first, so each message ends the progress dialog opened by update().
			if(mdialog!=null){
				mdialog.dismiss();
			}
			if(msg.what==0){
				Toast.makeText(FleetActivity.this, "未获取定位信息,请检查网络和GPS", Toast.LENGTH_LONG).show();
			}else if(msg.what==1){
				updateUI();
			}else if (msg.what==3) {
			}else {
				//更新失败.
				Toast.makeText(FleetActivity.this, "周边无好友信息", Toast.LENGTH_LONG).show();
			}
		}

		
	};
	/**
	 * Copies list into list_data and adds one marker per row, then moves the camera to livePoint.
	 * An empty list returns before anything is drawn, so the map stays as update() cleared it.
	 */
	private void updateUI(){
		if(list==null || list.size()<=0) return;
		
		if(list_data==null) list_data=new ArrayList<Map<String,Object>>();
		if(list_data!=null){
			list_data.clear();
			list_data.addAll(list);
		}
		LatLng maker=null;
		int size=list_data.size();
		for (int i = 0; i < size; i++) {
			// Every key read here is put by articleJson, with optional ones defaulted, so the
			// toString calls find values for rows built there.
			String lat=list_data.get(i).get("latitude").toString();
			String lon=list_data.get(i).get("longitude").toString();
			String status=list_data.get(i).get("ride_status").toString();
			String title=list_data.get(i).get("title").toString();
			String url=list_data.get(i).get("head").toString();
			String username=list_data.get(i).get("user_name").toString();
			String uid=list_data.get(i).get("fuid").toString();
			String is_activity=list_data.get(i).get("is_activity").toString();
			// A row with a blank coordinate is skipped and gets no marker.
			if(MyGlobal.isStringNull(lat) || MyGlobal.isStringNull(lon)) continue;
			
			// Coordinates arrive as strings, e.g. "31.2" and "121.4", and are parsed to doubles
			// here.
			maker=new LatLng(Double.valueOf(lat), Double.valueOf(lon));
			if(i==0) livePoint= maker;
			
			markUser(maker, status, title, username, url, uid, is_activity);
		}
		if(livePoint!=null){
			CameraPosition currPosition = locBuilder.zoom(mapLevel).target(livePoint)
					.build();
			CameraUpdate update_came = CameraUpdateFactory
					.newCameraPosition(currPosition);
			// moveCamera jumps with no animation, unlike the 1000 ms animation in locMyPosition.
			aMap.moveCamera(update_came);
			Log.d("#######@", "fleet update1");
			
		}
		
	}
	
	/**
	 * Maps the row state to fstatus. ride_status "1" with is_activity "1" gives "1", ride_status
	 * "1" otherwise gives "2", and anything else gives "0". For example status "1" with
	 * is_activity "0" gives "2", which onMarkerClick turns into a live-room visit with is_activity
	 * "0".
	 */
	private void markUser(LatLng marker,String status,String title,String userName,String imgUrl,String uid,String is_activity){
		String fstatus="0";
		if(status.equals("1")){
			if(is_activity.equals("1")){
				fstatus="1";
			}else{
				fstatus="2";
			}
		}
		try {
			// The marker's title carries the uid and its snippet carries fstatus; onMarkerClick
			// reads both back. The icon view keeps its marker, so a late avatar can redraw it.
			View icon = getView(imgUrl, status,title,userName);
			Marker friend = aMap.addMarker(new MarkerOptions()
			.position(marker)
			.title(uid)
			.snippet(fstatus)
			.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(icon)))
			.draggable(true));
			icon.setTag(friend);
		} catch (OutOfMemoryError e) {
			// If rendering the icon runs out of memory, this rider simply gets no marker and the
			// loop goes on.
			System.gc();
		}
	}
	
	/**
	 * Each button stores its choice in switchGender and closes the popup. The choice is used on
	 * the next refresh or long press, not immediately.
	 */
	private void initPopWindow(){
		popView=View.inflate(this, R.layout.pop_select_gender, null);
		pWindow=new PopupWindow(popView,LayoutParams.WRAP_CONTENT, (int)(200*density));
		// A background drawable is set so that outside touches, enabled below, can dismiss the
		// popup.
		pWindow.setBackgroundDrawable(new BitmapDrawable());
		pWindow.setFocusable(true);
		pWindow.setOutsideTouchable(true);
		pWindow.update();
		if(popView!=null){
			btnMan=(Button)popView.findViewById(R.id.btn_pop_gender_man);
			btnWoMan=(Button)popView.findViewById(R.id.btn_pop_gender_woman);
			btnUnknown=(Button)popView.findViewById(R.id.btn_pop_gender_unknown);
			btnMan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchGender=1;
					if(pWindow!=null && pWindow.isShowing()) pWindow.dismiss();
				}
			});
			btnWoMan.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchGender=0;
					if(pWindow!=null && pWindow.isShowing()) pWindow.dismiss();
				}
			});
			btnUnknown.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchGender=-1;
					if(pWindow!=null && pWindow.isShowing()) pWindow.dismiss();
				}
			});
		}
	}

	private float getDensity(){
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}
	/*
	 * 如果 type==1,获取传递过来的骑友的数据,则不进行数据获取,
	 * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fleet);
		app=(BikeCeoApp)getApplication();
		
		init();
		
		if (mapManager!=null) {
			mapManager.onCreate(savedInstanceState);
		}
		

	}
	
	/**
	 * initView must run before the buttons are used, and initMap before locMyPosition or updateUI,
	 * because those need aMap and locBuilder.
	 */
	private void init(){
		type=getIntent().getIntExtra("type", -1);
		friends=getIntent().getStringExtra("friends");
		
		initView();

		initMap();
		if (type==0) {
			locMyPosition();
		}
		
		if(type==0){
			density =getDensity();
			btnRefresh.setVisibility(View.VISIBLE);
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(new Tool().isConnection(getApplicationContext())){
						update();
					}else{
						Toast.makeText(FleetActivity.this, "无网络请检查网络", Toast.LENGTH_LONG).show();
					}
				}
			});
			btnSwitch.setVisibility(View.VISIBLE);
			// Highlights the current gender choice in rgb(105,191,206) after resetColor whitens
			// all three, then drops the popup below the switch button.
			btnSwitch.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v1) {
					resetColor();
					
					if(switchGender==-1){
						btnUnknown.setTextColor(Color.rgb(105, 191, 206));
					}else if(switchGender==0){
						btnWoMan.setTextColor(Color.rgb(105, 191, 206));
					}else if(switchGender==1){
						btnMan.setTextColor(Color.rgb(105, 191, 206));
					}
					pWindow.showAsDropDown(v1);
				}
			});
			initPopWindow();
		}else if (type==1 && !MyGlobal.isStringNull(friends) && !friends.equals("false")) {
			btnReturn.setVisibility(View.VISIBLE);
			// Parsing and drawing run synchronously here, with no network call or progress dialog.
			articleJson(friends);
			updateUI();
			btnReturn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	private void resetColor() {
		btnMan.setTextColor(Color.WHITE);
		btnWoMan.setTextColor(Color.WHITE);
		btnUnknown.setTextColor(Color.WHITE);
	}

	/**
	 * Does nothing until app.locLast exists. It animates to that point over 1000 ms and replaces
	 * the own-position marker.
	 */
	private void locMyPosition() {
		//已经定位成功,直接显示地图.
		AMapLocation loc=app.locLast;//获取上次的定位信息
		if(aMap!=null && loc!=null){
			LatLng curr=new LatLng(loc.getLatitude(),loc.getLongitude());
			CameraPosition currPosition = locBuilder.zoom(mapLevel).target(curr)
					.build();
			CameraUpdate update_came = CameraUpdateFactory
					.newCameraPosition(currPosition);
			
			if(mylocMaker!=null) mylocMaker.remove();
			
			aMap.animateCamera(update_came, 1000, null);
	
			LatLng my_location = new LatLng(loc.getLatitude(), loc.getLongitude());
			mylocMaker = aMap.addMarker(new MarkerOptions().position(my_location)
					.title("my position")
					.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.ic_mark_loc))
					.draggable(true));
		}
	}
	private void initView(){
		btnReturn=(Button)findViewById(R.id.btn_friend_map_return);
		btnSwitch=(Button)findViewById(R.id.btn_fleet_gender_switch);
		btnRefresh=(Button)findViewById(R.id.btn_friend_map_refresh);
	}
	
	/**
	 * Runs only while aMap is null. If the fragment or its map is missing, aMap and locBuilder
	 * stay null and no listeners are set.
	 */
	private void initMap(){
		if (aMap == null) {
			if(mapManager==null){
				mapManager=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.friendsMapView);
			}
			if(mapManager!=null){
				aMap=mapManager.getMap();
			}
			if (aMap != null){
				locBuilder = new CameraPosition.Builder().zoom(mapLevel)
						.bearing(0).tilt(0);
				aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
					
					@Override
					public void onCameraChange(CameraPosition position) {
						mapLevel=position.zoom;
					}
					
					@Override
					public void onCameraChangeFinish(CameraPosition cameraPosition) {
						// In mode 0 the first finished camera change, such as the end of
						// locMyPosition's animation, starts the first fetch. The flag is cleared
						// even when there is no network.
						if(type==0 && isUpdateFriendsInit){
							if(new Tool().isConnection(getApplicationContext())){
								update();
							}else{
								Toast.makeText(FleetActivity.this, "无网络请检查网络", Toast.LENGTH_LONG).show();
							}
							isUpdateFriendsInit=false;
						}
					}
				});
				mUiSettings=aMap.getUiSettings();
				aMap.setOnMarkerClickListener(this);
				aMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener() {
					
					@Override
					public void onMapLongClick(LatLng loc) {
						// Mode 1 shows a fixed list, so a long press is ignored.
						if(type==1) return;
						
						  locCenter=loc;
						  if(locCenter!=null){
							//清空数据
							  if(list_data!=null && list_data.size()>0){
								  // Clearing the rows and lastUid makes the request for the new
								  // centre start without a previous uid.
								  list_data.clear();
							  }  
							  if(!MyGlobal.isStringNull(lastUid)){
								  lastUid=null;
							  }
							if(new Tool().isConnection(getApplicationContext())){
								  update();
							}else{
								Toast.makeText(FleetActivity.this, "无网络请检查网络", Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			}
		}
	}
	
	/**
	 * Each lifecycle call is forwarded to the map fragment, pausing before super and resuming
	 * after it.
	 */
	@Override
	protected void onPause() {
		if(mapManager!=null) mapManager.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		if(mapManager!=null) mapManager.onResume();
		super.onResume();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapManager!=null) {
			mapManager.onLowMemory();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(aMap!=null && mapManager!=null)  mapManager.onDestroy();
		super.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each call clears the map and starts a new thread. The dialog stays until the handler
	 * receives a message.
	 */
	private void update() {
		// 线程中执行相关网络操作
		releaseResource();
		mdialog = ProgressDialog.show(FleetActivity.this,"","加载中...", true);
		Thread thread=new Thread(new MyRunnable());
		thread.start();
	}
	
	private void releaseResource() {
		// aMap.clear removes every marker, including the own-position one, which update() does not
		// re-add.
		aMap.clear();
	}
	
	class MyRunnable implements Runnable{

		@Override
		public void run() {
			// Version setup runs here on the background thread, before the first request.
			if(!app.isVersionSetted){
				app.setVersion(false);
			}
			getFriends();
		}
	}
	
	/**
	 * Runs on the background thread. Every path either sends a handler message or leaves response
	 * null, which leads to message 3.
	 */
	private void getFriends(){
		String response=null;
		try {
			if(locCenter==null){
				AMapLocation currLoc=app.locLast;
				if(currLoc!=null){
					locCenter=new LatLng(currLoc.getLatitude(), currLoc.getLongitude());
				}else {
					handler.sendEmptyMessage(0);
					return;
				}
			}
			if(list_data!=null && list_data.size()>0){
				// lastUid changes only when at least two rows were drawn. With 5 rows it becomes
				// row 4's fuid; with 1 row it keeps its old value.
				int lastPosition=list_data.size()-1;
				if(lastPosition>0){
					lastUid=list_data.get(lastPosition).get("fuid").toString();
				}
			}
			// Cleared here, so updateUI later refills it from the new list.
			if(list_data!=null) list_data.clear();
			
			if(locCenter!=null){
				// Longitude goes before latitude in this call.
				response=api0.getNearbyFriends(locCenter.longitude, locCenter.latitude, switchGender,
						0, -1, lastUid);
			}else {
				handler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			// A failing request leaves response null, so it ends in message 3.
			e.printStackTrace();
		}
		if (!MyGlobal.isStringNull(response)) {
			articleJson(response);
			handler.sendEmptyMessage(1);
		} else {
			handler.sendEmptyMessage(3);
		}
	}
	
	/**
	 * Refills the shared list from a JSON array. uid becomes fuid and avatar becomes head, and
	 * optional keys default to "" (is_activity to "0"). If a row lacks a required key, getString
	 * throws, the loop stops and only the earlier rows stay in list.
	 */
	private void articleJson(String response){
		if(list==null) list=new ArrayList<Map<String,Object>>();
		JSONArray jsonArray=null;
		list.clear();
		try {
			jsonArray=new JSONArray(response);
			JSONObject jo=null;
			for (int i = 0; i < jsonArray.length(); i++) {
				jo=jsonArray.getJSONObject(i);
				Map<String, Object> map=new HashMap<String,Object>();
				map.put("fuid", jo.getString("uid"));
				map.put("head", jo.getString("avatar"));
				map.put("user_name",jo.getString("user_name"));
				map.put("longitude",jo.getString("longitude"));
				map.put("latitude",jo.getString("latitude"));
				if(jo.has("is_activity")){
					map.put("is_activity", jo.getString("is_activity"));
				}else{
					map.put("is_activity", "0");
				}
				if(jo.has("ride_status")){
				   map.put("ride_status", jo.getString("ride_status"));
				}else{
					 map.put("ride_status", "");
				}
				if(jo.has("ride_live_id")){ //直播id 
				   map.put("ride_live_id", jo.getString("ride_live_id"));
				}else{
					 map.put("ride_live_id", "");
				}
				if(jo.has("lastride")){  //直播的时间
					   map.put("lastride", jo.getString("lastride"));
					}else{
						 map.put("lastride", "");
					}
				if(jo.has("title")){
				   map.put("title", jo.getString("title"));
				}else{
					 map.put("title", "");
				}
				if(jo.has("aid")){
				   map.put("aid", jo.getString("aid"));
				}else{
					 map.put("aid","");
				}
				list.add(map);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Inflates the marker's view and adds a red "riding" label when status is "1". The avatar
	 * loads asynchronously, so the first marker icon may not show it yet.
	 */
	public View getView(String imgUrl,String status,String title,String username){
		View view = getLayoutInflater().inflate(R.layout.custom_info_window, null);
		ImageView imgHeader=(ImageView)view.findViewById(R.id.img_friend_header);
		TextView tvUserName=(TextView)view.findViewById(R.id.tv_friend_username);
		if(!MyGlobal.isStringNull(status)){
			if(status.equals("1")){
				TextView tvUserState=(TextView)view.findViewById(R.id.tv_friend_status);
				tvUserState.setVisibility(View.VISIBLE);
				tvUserState.setTextColor(Color.RED);
				tvUserState.setText("骑行中...");
			}
		}
		tvUserName.setText(username);
		if(!MyGlobal.isStringNull(imgUrl)){
			 imageLoader.downloadDrawableFromURL(imgUrl, imgHeader,
					new AsyncImageLoader.ImageDownloadCallBack() {

						@Override
						public void downloaded(String imgURL, Bitmap downloadedDrawable,
								ImageView imageView) {

							if (MyGlobal.isBitmapEnable(downloadedDrawable)) {
								Log.d("@@@@@@",downloadedDrawable+"513 "+downloadedDrawable.isRecycled());
								try {
									imageView.setImageBitmap(downloadedDrawable);
									// A marker made before the avatar arrived gets its icon again.
									View icon = imageView.getRootView();
									if (icon.getTag() instanceof Marker) {
										// Dropping the old cache makes getViewBitmap render the
										// view again with the avatar instead of returning the
										// stale bitmap.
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
	 * Measures with UNSPECIFIED so the view takes its wanted size, lays it out at the origin and
	 * returns its drawing cache as the bitmap.
	 */
	public static Bitmap getViewBitmap(View view) {
	    view.measure(
	            View.MeasureSpec.makeMeasureSpec(0,
	                    View.MeasureSpec.UNSPECIFIED),
	            View.MeasureSpec.makeMeasureSpec(0,
	                    View.MeasureSpec.UNSPECIFIED));
	    view.layout(0, 0, view.getMeasuredWidth(),
	            view.getMeasuredHeight());
	    view.buildDrawingCache();
	    Bitmap bitmap = view.getDrawingCache();
	    return bitmap;
	}

	/**
	 * Reads the uid from the marker title and the fstatus from its snippet. In mode 1 each tap
	 * opens the rider's home page tab 2 once logged in. In mode 0, "1" and "2" open the live room
	 * with is_activity "1" or "0", and "0" opens the home page behind the same login check. The
	 * own-position marker has no snippet, so tapping it does nothing in mode 0. Returning false
	 * lets the map's default marker handling run too.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		
		String uid=marker.getTitle();
		if(!MyGlobal.isStringNull(uid)){
			if(type==1){
				if(MyGlobal.isStringNull(app.getUid())){
					go_to_login(true);
				}else {
					Intent intent=new Intent(FleetActivity.this,HomePage.class);
					intent.putExtra("fuid", uid);
					intent.putExtra("tab", 2);
					startActivity(intent);
				}
			}else {
				String state=marker.getSnippet();
				if(!MyGlobal.isStringNull(state)){
					if(state.equals("1")){ //骑行中
						//进入直播室
						Intent intent=new Intent(FleetActivity.this,LiveDetailsActivity.class);
						intent.putExtra("live_uid", uid);
						intent.putExtra("is_activity", "1");
						startActivity(intent);
					}else if(state.equals("2")){
						//在活动中,但是不在骑行
						Intent intent=new Intent(FleetActivity.this,LiveDetailsActivity.class);
						intent.putExtra("live_uid", uid);
						intent.putExtra("is_activity", "0");
						startActivity(intent);
					}else if(state.equals("0")){
						if(MyGlobal.isStringNull(app.getUid())){
							go_to_login(false);
						}else{
							Intent intent=new Intent(FleetActivity.this,HomePage.class);
							intent.putExtra("fuid", uid);
							intent.putExtra("tab", 2);
							startActivity(intent);
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Asks the user to log in. Confirming goes to BicycleTravelActivity's login page when that
	 * instance exists. With isLive true it also finishes this screen and any LiveDetailsActivity
	 * instance. Cancel only closes the dialog.
	 */
	public void go_to_login(final boolean isLive){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);   
        builder.setTitle("提示！");   
        builder.setMessage("你尚未登录！现在登录!");   
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,
								int which) {
				if(BicycleTravelActivity.instance!=null){
					BicycleTravelActivity.instance.jump2LoginPage();
					if(isLive){
						finish();
						if(LiveDetailsActivity.instance!=null) LiveDetailsActivity.instance.finish();
					}
				}
			}
		});   
        builder.setNegativeButton("取消",null); 
        builder.show();
	}
	
}
