/*
 * Lets the user mark a start point, waypoints and an end point on an AMap map, plans a route
 * through them on a worker thread, draws it as polylines and writes the track points to a KML file
 * whose name and length go back to the caller. A long press on the map or a tap on a marker makes
 * that marker currMarker, starts a background reverse-geocode that posts its address back through
 * mGeocoderHandler, and opens an info window whose buttons call setPoint or delete the marker. The
 * plan button runs planRoute, whose thread fills routeResult and signals routeHandler, which calls
 * addMarkersLine to draw each step and rebuild lineShapes and routeLength. saveKml writes
 * lineShapes, so a route must be drawn before a file can be produced, and clear resets this shared
 * state. Keyword POI search runs separately and shows its results as a map overlay.
 */
package com.zendano.bikeceo.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.Projection;
import com.amap.api.maps.SupportMapFragment;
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
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.overlay.PoiOverlay;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.zendano.R;
import com.zendano.bikeceo.BaseFramentActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.toolpackage.Tool;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//路线规划界面
public class RoutePlanActivity extends BaseFramentActivity 
								implements PoiSearch.OnPoiSearchListener
{
	/**
	 * Set to this activity in onCreate, giving other classes a static handle to it.
	 */
	public static RoutePlanActivity instance = null ;	/** 本对象实例	  */
	
	BikeCeoApp	app = null ;			/** App引用	  */
	private Button btnReturn = null ;	/** 返回按钮  */
	private Button btnCreateRoute = null ;	/** 创建路线  */
	private Button btnSaveKml = null ;	/** 保存路线 */
	private Button btnMyPos = null ;	/** 定位到我位置 */
	private EditText etSearch = null ;	/** 地点搜索  */
	private Button btnSearch = null ;	/** 地点搜索  */
	
	private LinearLayout lyMap = null ;	/** 地图主界面 */
	private AMap aMap = null ;		/** 地图对象 */
	/**
	 * Camera builder with bearing and tilt fixed at 0, created in initMap; locMyPosition reuses it
	 * and sets zoom and target on each call, so initMap must run first.
	 */
	private CameraPosition.Builder locBuilder = null ;
	/**
	 * Starts at 18 and follows the camera listener, so re-centring keeps whatever zoom the user
	 * last chose.
	 */
	private float mapLevel = 18 ;	/** 地图级别	  */
	/**
	 * Marker for the last known location; locMyPosition replaces it whenever it is called with
	 * true.
	 */
	private Marker	mylocMaker = null ;	/** 我的位置标注 */

	private UiSettings mUiSettings = null ;	/** 地图设置 */
	
	/**
	 * Set by saveKml to the title, a timestamp and ".kml", or reset to null when nothing is
	 * written; the save click treats null as failure and stays open.
	 */
	private String kmlName = null ;	/** 生成的kml文件名 */

	private LatLonPoint startPoint = null ;				/** 起点*/
	private LatLonPoint endPoint = null ;				/** 终点*/
	private Marker	startMarker = null ;		/** 显示起点位置信息窗 */
	private Marker	endMarker = null ;			/** 显示终点位置信息窗 */
	/**
	 * Start and end pair used only for a plan with no waypoints.
	 */
	private Route.FromAndTo fromAndTo = null ;	/** 起点终点信息		  */
	private ProgressDialog progDialog = null ; 	/** dialog  */
	private Projection	proj = null ;					/** 地图投影*/
	/**
	 * Waypoints in the order the user added them; planRoute routes through them in this order.
	 */
	private List<LatLonPoint> listPassby = new ArrayList<LatLonPoint>(); 	/** 途经点*/
	/**
	 * Waypoint markers, added by setPoint at the same time as listPassby, so clear can take them
	 * off the map.
	 */
	private ArrayList<Marker>listMarkersPassby = new ArrayList<Marker>() ;	/** 途经点标注数组*/

	/**
	 * Holds the start point, then every shape point of every drawn step, then the end point;
	 * filled only by addMarkersLine through convertArrList. While it is not empty a route is
	 * shown, the point buttons are blocked and the plan button clears instead.
	 */
	private List<LatLng> lineShapes = new ArrayList<LatLng>() ;				/** 路线关键点集合 */
	/**
	 * Written by the planning thread and read on the UI thread only after routeHandler receives
	 * its message.
	 */
	private List<Route> routeResult = null ;	/** 规划完成的路径 */
	/**
	 * Sum of all step lengths of the drawn route, returned to the caller as "route_len".
	 */
	private int routeLength = 0 ;
	
	private View tvMaodian = null ;						/** 地图中心点旗帜 */
	private LatLng popLatlng = null ;					/** 弹出窗口位置  	*/
	private TextView tvPopAddress = null ;				/** 地址信息		 	*/
	private Button btnPopAddStart = null ;				/** 设为起点			*/
	private Button btnPopAddEnd = null ;				/** 设为终点			*/
	private Button btnPopAddPassby = null ;				/** 设为途经 			*/
	private Button btnPopDel = null ;					/** 删除这个点			*/
	private Geocoder coder = null ;						/** 地址-经纬度信息转换*/
	private String sAddress = null ;					/** 地址信息 */
	/**
	 * Marker whose info window is open; getAddress and the my-location and long-press paths act on
	 * it.
	 */
	private Marker currMarker = null ;					/** 当前位标注	*/
	
	
	private String title = null ;		/** 当前路径名称 */
	/**
	 * One polyline per drawn route step; clear takes each off the map.
	 */
	private List<Polyline> lineTracks = new ArrayList<Polyline>() ;
	private ProgressDialog mdialog = null ;
    /**
     * trySearch resets it to 0 and only that first page is ever requested.
     */
    private int currentPage = 0 ;// 当前页面，从0开始计数
    private PoiSearch.Query query ; // Poi查询条件类
    private PoiSearch poiSearch ; // POI搜索
    private PoiResult poiResult ; // poi返回的结果
    /**
     * Removed before new results are drawn, so only the latest search's markers stay on the map.
     */
    private PoiOverlay poiOverlay ; // 上次搜索的标注
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_route_plan);
		
		app = (BikeCeoApp) this.getApplication();
	
		instance = RoutePlanActivity.this ;
		
		// May be null; saveKml then substitutes a default title.
		title = this.getIntent().getStringExtra("ride_title") ;
		
		initView() ;
		// Must run before locMyPosition, which needs aMap and locBuilder.
		initMap() ;
		
		// Passing true also places the my-location marker and starts its address lookup.
		locMyPosition(true) ;
	}

	/*--------------------------------------------------
	 *			初始化界面
	 ---------------------------------------------------*/
	private void initView()
	{
		tvMaodian = (View) findViewById(R.id.tv_maodian) ;
		
		btnReturn = (Button)findViewById(R.id.btn_route_plan_return) ;
		btnCreateRoute = (Button)findViewById(R.id.btn_create_route) ;
		btnSaveKml = (Button)findViewById(R.id.btn_save_kml) ;
		btnMyPos = (Button)findViewById(R.id.btn_my_position) ;
		etSearch = (EditText) findViewById(R.id.et_route_plan_search) ;
		btnSearch = (Button) findViewById(R.id.btn_route_plan_search) ;
		
		// A single listener serves all five buttons and tells them apart by view identity.
		MyListener l = new MyListener() ;
		btnReturn.setOnClickListener(l);
		btnCreateRoute.setOnClickListener(l);
		btnSaveKml.setOnClickListener(l);
		btnMyPos.setOnClickListener(l);
		btnSearch.setOnClickListener(l) ;
		
		// Used from the worker thread started in getAddress.
		coder = new Geocoder(this);
	}
	
	
	/*-------按键监听---------------------*/
	class MyListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			if( view == btnCreateRoute )
			{
				// Planning needs network requests, so it is refused offline before anything else
				// is checked.
				boolean bNetExist = new Tool().isConnection(getApplicationContext()) ;
				if( !bNetExist )
				{
					Toast.makeText(RoutePlanActivity.this, "无网络连接,请检查网络", Toast.LENGTH_SHORT).show() ;
					return ;
				}
				// A drawn route means the button reads "清除线路", so a press asks to clear; "是"
				// clears and restores the plan label.
				if( lineShapes != null && lineShapes.size() > 0 )
				{
					AlertDialog dialog = new AlertDialog.Builder(RoutePlanActivity.this).create();
		            dialog.setTitle("温馨提示");
		            dialog.setMessage("放弃已经完成的规划?");
		            dialog.setButton("是", new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int which)
		                {
		                	clear() ;
		        			btnCreateRoute.setText("规划") ;
		                }
		            });
		            dialog.setButton2("否", new DialogInterface.OnClickListener() 
		            {
		                public void onClick(DialogInterface dialog, int which) 
		                {
		                   dialog.dismiss();
		                }
		            });
		            dialog.show();
				}
				else
				{
					// No route drawn yet, so the press starts planning.
					planRoute() ;
				}
				
			}
			else if( view == btnReturn )
			{
				finish() ;
			}
			else if( view == btnSaveKml )
			{
				// kmlName is checked after saveKml because saveKml nulls it when there is no route
				// to write or writing a track point fails.
				saveKml() ;
				if( kmlName != null )
				{
					// The caller receives the file name and the summed route length.
					Intent intent = new Intent() ;
					intent.putExtra("kml_name", kmlName) ;
					intent.putExtra("route_len", routeLength) ;
					setResult(RESULT_OK, intent) ;
					finish() ;
				}
			}
			else if( view == btnMyPos )
			{
				locMyPosition(false) ;
			}
			else if( view == btnSearch )
			{
				trySearch() ;
			}
		}
	}
	
	/*--------触屏事件:隐藏信息窗----*/
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Any touch that reaches the activity closes the open info window.
		if( currMarker != null && currMarker.isInfoWindowShown() )
		{
			currMarker.hideInfoWindow() ;
		}
		return super.onTouchEvent(event) ;
	}
	
	/*--------------------------------------------------
	 *			初始化地图
	 ---------------------------------------------------*/
	private void initMap() 
	{
		// Guard so the map, its settings and its listeners are set up once only.
		if (aMap == null) 
		{
			aMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.routeMapView)).getMap();
			mUiSettings = aMap.getUiSettings() ;
			mUiSettings.setZoomControlsEnabled(false) ;	/** 设置不显示缩放按钮	*/
			mUiSettings.setRotateGesturesEnabled(false) ;	/** 禁用地图旋转手势 */
			
			MapClickListener mapClickEvent = new MapClickListener() ;
			aMap.setOnMapClickListener(mapClickEvent);			/** 地图点击事件监听*/
			aMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());	/** 弹出窗口初始化*/
			
			/*--------地图监听------------------*/
			
			/**----------长按增加标签---------------*/
			aMap.setOnMapLongClickListener(new AMap.OnMapLongClickListener(){
				@Override
				public void onMapLongClick(LatLng loc)
				{
					if( currMarker != null && currMarker.isInfoWindowShown() )
					{
						currMarker.hideInfoWindow() ;
					}
					// Each long press adds a draggable blue marker and makes it current before
					// getAddress runs, since getAddress reads currMarker.
					currMarker = aMap.addMarker(new MarkerOptions()
															.position(loc)
													  		.title("nor")
													  		.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_blue))
													  		.draggable(true));
					
					getAddress() ;		/** 获取地址信息  */
                    // Showing the window makes AMap call CustomInfoWindowAdapter.getInfoWindow,
                    // which binds the point buttons to this marker.
                    currMarker.showInfoWindow();
				}
			});
			
			/**-------单击标签事件----------*/
			aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener(){

				@Override
				public boolean onMarkerClick(Marker marker)
				{
					if( currMarker != null && currMarker.isInfoWindowShown() )
					{
						currMarker.hideInfoWindow() ;
					}
					// The tapped marker becomes current before getAddress reads it.
					currMarker = marker ;
					getAddress() ;			/** 获取地址信息  */
					marker.showInfoWindow() ;
					// Returning false leaves the map's default marker-click handling in place.
					return false ;
				}
				
			});
		}
		
		if( aMap != null )
		{
			proj = aMap.getProjection() ;
			locBuilder = new CameraPosition.Builder().zoom(mapLevel) .bearing(0).tilt(0) ;
			
			/*---------监听地图级别-------------------*/
			aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener()
			{
				@Override
				public void onCameraChangeFinish(CameraPosition arg0)
				{
					
				}
				
				@Override
				public void onCameraChange(CameraPosition position)
				{
					// Remembered so locMyPosition and addMarkersLine move the camera at the user's
					// zoom.
					mapLevel = position.zoom ;
				}
			});
		}
	}
	
	/**----------------------------------
	 *			定位到我的位置
	 -----------------------------------*/
	private void locMyPosition( boolean bUpdateMarker )
	{
		// Last location kept by the application; when it is null or the map is missing, nothing
		// moves and no marker is placed.
		AMapLocation loc = app.locLast ;
		
		if( aMap != null && loc != null )
		{
			LatLng curr = new LatLng(loc.getLatitude(), loc.getLongitude()) ;
			
			CameraPosition currPosition = locBuilder.zoom(mapLevel).target(curr).build() ;
			CameraUpdate update_came = CameraUpdateFactory.newCameraPosition(currPosition);
			aMap.moveCamera(update_came);
			
			if( bUpdateMarker )
			{
				// The old marker is removed first, so only one my-location marker exists.
				if (mylocMaker != null)
				{
				   mylocMaker.remove();
				}
				
				LatLng my_location = new LatLng(loc.getLatitude(), loc.getLongitude());
				mylocMaker = aMap.addMarker(new MarkerOptions()
												.position(my_location)
										 		.title("my position")
										 		.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mark_loc))
										 		.draggable(true));
				// Made current so the address lookup and the info window both refer to it.
				currMarker = mylocMaker ;
				getAddress() ;
				mylocMaker.showInfoWindow() ;
			}
		}
	}
	
	
	
	//--------------------------------------------
	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}

	/*--------------------------------------------------
	 *			设置起点---终点
	 ---------------------------------------------------*/
	public void setPoint( Marker marker , int type )
	{
		// type 0 sets the start, 1 appends a waypoint and 2 sets the end; any other value only
		// hides the info window. For example, type 0 on marker A while B is the start removes B
		// from the map and makes A the start, while type 0 on A when A is already the start
		// removes nothing and just resets its icon.
		LatLng loc = null ;
		
		if( marker != null )
		{
			loc = marker.getPosition() ;
			if( loc != null )
			{
				LatLonPoint currPoint = new LatLonPoint(loc.latitude , loc.longitude) ;
				if( type == 0 )	/** 开始点 */
				{
					// A different earlier start marker is removed and destroyed so the map never
					// shows two start points.
					if( startPoint != null && startMarker != null && startMarker != marker )
					{
						startMarker.remove() ;
						startMarker.destroy() ;
						startPoint = null ;
					}
					startPoint = currPoint ;
					startMarker = marker ;
					
					try {
						marker.setIcon( BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_start) ) ;
					} catch (OutOfMemoryError e)  {
						e.printStackTrace() ;
					} catch( Exception e ) {
						e.printStackTrace() ;
					}
					marker.setTitle("start") ;
				}
				else if( type == 1 )	/** 途经点*/
				{
					if( listPassby == null )
					{
						listPassby = new ArrayList<LatLonPoint>() ;
					}
					// Appended at the end, so the order of taps decides the order the route visits
					// waypoints.
					listPassby.add(currPoint)  ;
					marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_way));
					marker.setTitle("passby") ;
					
					if( marker != null )
					{
						listMarkersPassby.add(marker)  ;
					}
				}
				else if( type == 2 )	/**终点 */
				{
					// Same replacement rule as the start marker, applied to the end marker.
					if( endPoint != null && endMarker != null && endMarker != marker )
					{
						endMarker.remove() ;
						endMarker.destroy() ;
						endPoint = null ;
					}
					endPoint = currPoint ;
					endMarker = marker ;
					marker.setIcon( BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_end) ) ;
					marker.setTitle("end") ;
				}
				marker.hideInfoWindow() ;	/** 取消弹出窗口	*/
			}
		}
	}
	
	/*--------------------------------------------------
	 *			清除已规划的路线及标注
	 ---------------------------------------------------*/
	private void clear()
	{
		// Returns every piece of planning state to its empty form: result legs, start and end
		// markers, waypoints and their markers, drawn polylines, key points and length.
		if( routeResult != null && routeResult.size() > 0 )
		{
			routeResult.clear() ;
			routeResult = null ;
		}
		if( startMarker != null )
		{
			startMarker.remove() ;
			startMarker.destroy() ;
			startMarker = null ;
		}
		if( endMarker != null )
		{
			endMarker.remove() ;
			endMarker.destroy() ;
			endMarker = null ;
		}
		startPoint = null ;
		endPoint = null ;
		if( lineShapes != null && lineShapes.size() > 0 )
		{
			lineShapes.clear() ;
		}
		if( listMarkersPassby != null )
		{
			int size = listMarkersPassby.size() ;
			for( int i = 0 ; i < size ; i ++ )
			{
				Marker temp = listMarkersPassby.get(i) ;
				if( temp != null )
				{
					temp.remove() ;
					temp.destroy() ;
				}
			}
			listMarkersPassby.clear() ;
		}
		if( listPassby != null && listPassby.size() > 0 )
		{
			listPassby.clear() ;
		}
		if( lineTracks != null )
		{
			// Each polyline is taken off the map before the list is emptied.
			int size = lineTracks.size() ;
			for( int i = 0 ; i < size ; i ++ )
			{
				lineTracks.get(i).remove() ;
			}
			lineTracks.clear() ;
		}
		routeLength = 0 ;
	}
	
	
	/*--------------------------------------------------
	*				地图点击事件
	---------------------------------------------------*/
	class MapClickListener implements AMap.OnMapClickListener
	{
		@Override
		public void onMapClick(LatLng loc)
		{
			// A plain map tap closes the open info window, like a touch on the activity.
			if( currMarker != null && currMarker.isInfoWindowShown() )
			{
				currMarker.hideInfoWindow() ;
			}
		}
	}
	
	
	/*--------------------------------------------------
	 *				弹出窗口设置
	 ---------------------------------------------------*/
	class CustomInfoWindowAdapter implements AMap.InfoWindowAdapter
	{
		/**
		 * Separate from the activity's currMarker; render sets it to the marker being displayed,
		 * and the point buttons act on this one.
		 */
		private Marker currMarker = null ;
	    /**
	     * One inflated view is reused for every marker's info window.
	     */
	    private final View mWindow = getLayoutInflater().inflate(R.layout.pop_route, null);

	    @Override
	    public View getInfoWindow(Marker marker)
	    {
	    	// Each time a window is shown, render rebinds the activity's popup fields and
	    	// listeners to this marker.
	    	render(marker, mWindow);
	        return mWindow;
	    }
	    
	    private void render( Marker marker, View view)
	    {
	    	currMarker = marker ;
	    	// Stored in the activity field so mGeocoderHandler can write the address into the open
	    	// window.
	    	tvPopAddress = (TextView) view.findViewById(R.id.tv_point_msg);
	    	btnPopAddStart = (Button) view.findViewById(R.id.btn_pop_start_point) ;
	    	btnPopAddEnd = (Button) view.findViewById(R.id.btn_pop_finish_point) ;
	    	btnPopAddPassby = (Button) view.findViewById(R.id.btn_pop_passby_point) ;
	    	btnPopDel = (Button) view.findViewById(R.id.btn_pop_del_point) ;
	    	
	    	setListener() ;
	    }
	    
	    /*-----------弹出窗口界面监听---------------*/
	    private void setListener()
	    {
	    	btnPopAddStart.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					// Points cannot change while a route is drawn; the user must clear first.
					if( lineShapes != null && lineShapes.size() > 0 )
					{
						Toast.makeText(RoutePlanActivity.this, "请点击清除线路,再进行新的规划", Toast.LENGTH_SHORT).show() ;
					}
					else
					{
						setPoint(currMarker , 0) ;
					}
				}
	    	});
	    	
	    	btnPopAddEnd.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					if( lineShapes != null && lineShapes.size() > 0 )
					{
						Toast.makeText(RoutePlanActivity.this, "请点击清除线路,再进行新的规划", Toast.LENGTH_SHORT).show() ;
					}
					else
					{
						setPoint(currMarker , 2) ;
					}
				}
	    	});
	    	
	    	btnPopAddPassby.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					if( lineShapes != null && lineShapes.size() > 0 )
					{
						Toast.makeText(RoutePlanActivity.this, "请点击清除线路,再进行新的规划", Toast.LENGTH_SHORT).show() ;
					}
					else
					{
						// Adds the marker as the next waypoint at the end of the list.
						setPoint(currMarker , 1) ;
					}
				}
	    	});
	    	
	    	
	    	/*------------删除这个点------------------*/
	    	btnPopDel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view)
				{
					if( currMarker != null )
					{
						// The marker is checked against start, then end, and otherwise treated as
						// a possible waypoint.
						if( currMarker.equals(startMarker) )	/** 查找是否为 起点*/
						{
							startMarker = null ;
							startPoint = null ;
						}
						else if( currMarker.equals(endMarker) )
						{
							endMarker = null ;	/** 查找是否为终点	*/
							endPoint = null ;
						}
						else 
						{
							// A waypoint is looked up by a point built from the marker's position
							// and removed together with its marker.
							LatLng currLoc = currMarker.getPosition() ;	/** 查找是否为途经点*/
							if( currLoc == null )
							{
								return ;
							}
							LatLonPoint curr = new LatLonPoint( currLoc.latitude , currLoc.longitude ) ;
							if( listPassby.contains(curr) )
							{
								listPassby.remove(curr) ;
							}
							listMarkersPassby.remove(currMarker) ;
						}
						if( lineShapes != null && lineShapes.size() > 0 )
						{
							if( lineShapes.contains(currMarker) )		/** 从关键点集合中删除 */
							{
								lineShapes.remove(currMarker) ;
							}
						}
						if( currMarker != null )
						{
							// Destroying the marker ends it, and the adapter stops referring to
							// it.
							currMarker.destroy() ;		/** 使标注对象失效 */
							currMarker = null ;
						}
					}
				}
	    	});
	    }


		@Override
		public View getInfoContents(Marker marker)
		{
			// getInfoWindow supplies the whole window, so no separate contents view is needed.
			return null;
		}
	}
	
	
	/*--------------------------------------------------
	 *				路线规划
	 ---------------------------------------------------*/
	private void planRoute()
	{
		// Both endpoints are required; waypoints are optional.
		if( startPoint == null || endPoint == null )
		{
			Toast.makeText(this, "请设定起点和终点", Toast.LENGTH_SHORT).show() ;
			return ;
		}
		// The dialog is not cancelable, so planning cannot start again while the worker thread
		// runs. routeHandler dismisses it when the thread finishes.
		progDialog = ProgressDialog.show(this, null, "路线规划中", true,false);
		
		// An empty list is ensured so the waypoint branch can append legs to it.
		if( routeResult == null )
		{
			routeResult = new ArrayList<Route>() ;
		}
		
		if( routeResult != null )
		{
			if( routeResult.size() > 0 )
			{
				routeResult.clear() ;
			}
			
			fromAndTo = new Route.FromAndTo( startPoint , endPoint ) ;
            Thread thread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                	try 
                	{ 
						/*----多点路线规划-------*/
                		if( listPassby != null && listPassby.size() > 0 )
                		{
                			/** 按每两个点进行路线规划   */
                			int size = listPassby.size() ;
                			// The route is built leg by leg: start to the first waypoint, each
                			// pair of consecutive waypoints, then the last waypoint to the end.
                			// With waypoints W0 and W1 that makes three requests, start to W0, W0
                			// to W1 and W1 to end, and their routes are appended in that order.
                			Route.FromAndTo fromAndTo1 =new Route.FromAndTo(startPoint , listPassby.get(0) );
    						List<Route> result = Route.calculateRoute(RoutePlanActivity.this , fromAndTo1, 23);
    						for( int j = 0 ; j < result.size() ; j ++ )
    						{
    							routeResult.add(result.get(j)) ;
    						}
                			for( int i = 0 ; i < size - 1 ; i ++ )
                			{
                				// The same FromAndTo object is reused by overwriting its endpoints
                				// for each middle leg.
                				fromAndTo1.mFrom = listPassby.get(i) ;
                				fromAndTo1.mTo = listPassby.get(i+1) ;
                				result = Route.calculateRoute(RoutePlanActivity.this , fromAndTo1, 23);
                				for( int j = 0 ; j < result.size() ; j ++ )
                				{
                					routeResult.add(result.get(j)) ;
                				}
                			}
                			fromAndTo1.mFrom = listPassby.get(size - 1) ;
                			fromAndTo1.mTo = endPoint ;
            				result = Route.calculateRoute(RoutePlanActivity.this , fromAndTo1, 23);
            				for( int j = 0 ; j < result.size() ; j ++ )
            				{
            					routeResult.add(result.get(j)) ;
            				}
                		}
                		else
                		{
                			// Without waypoints a single request for the whole trip replaces the
                			// list.
                			routeResult = Route.calculateRoute(RoutePlanActivity.this , fromAndTo, 23);
                		}
					} 
                	catch (Exception e) 
                	{
                		if( routeResult != null ) routeResult.clear() ;
					}  
                	
                	// On any exception the legs already collected are discarded. Success or
                	// failure is decided only by whether routeResult holds any route.
                	if( routeResult != null && routeResult.size() > 0 )
                	{
                		// Posting through the Handler moves drawing back onto the UI thread.
                		routeHandler.sendEmptyMessage(1) ;
                	}
                	else 
                	{
                		routeHandler.sendEmptyMessage(0) ;
                	}
                }
            });
            thread.start() ;
		}
	}
	
	/**
	 * Created on the UI thread, so handleMessage runs there: 1 draws the route, 0 shows a failure
	 * toast, and the progress dialog closes in both cases.
	 */
	private Handler routeHandler = new Handler(){
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			
			if( msg.what == 0 )
			{
				Toast.makeText(RoutePlanActivity.this, "规划失败", Toast.LENGTH_SHORT).show() ;
			}
			else if( msg.what == 1 )
			{
				addMarkersLine() ;
			}
			
			if( progDialog != null )
			{
				progDialog.dismiss();
			}
		};
	};
	
	/*--------绘制路线--------------*/
	public void addMarkersLine() 
	{
		if( aMap != null )
		{
			// Key points are rebuilt from scratch for each drawn route.
			lineShapes.clear() ;
			if( lineTracks != null && lineTracks.size() > 0 )
			{
				lineTracks.clear() ;
			}
			
			// planRoute already checked that startPoint and endPoint are set.
			LatLng start = new LatLng(startPoint.getLatitude(), startPoint.getLongitude()) ;
			LatLng end = new LatLng(endPoint.getLatitude(), endPoint.getLongitude()) ;
			
			lineShapes.add(start) ;
			
			// The camera jumps to the start point at the current zoom.
			aMap.moveCamera( CameraUpdateFactory.newLatLngZoom(start , mapLevel) ) ;
			
			
			routeLength = 0 ;
			int size = routeResult.size() ;
			for( int j = 0 ; j < size ; j ++ )
			{
				Route route = routeResult.get(j);
				int stepCount = route.getStepCount() ;
				if( stepCount >= 1 )
				{
					for( int i = 0 ; i < stepCount ; i ++ )
					{
						// Each step becomes its own polyline; convertArrList also appends the
						// step's points to lineShapes as it converts them.
						Polyline lineTrack = aMap.addPolyline(new PolylineOptions().
									 			addAll(convertArrList(route.getStep(i).getShapes()))
									 			.color(Color.argb(180, 54, 114, 227)).width(10));
						lineTracks.add(lineTrack) ;
						// Lengths add across all legs; steps of 120, 80 and 300 give a routeLength
						// of 500.
						routeLength += route.getStep(i).getLength() ;
					}
				}
			}
			// The end point closes the key-point list, so lineShapes reads start, steps in order,
			// end.
			lineShapes.add(end) ;
			
			if (lineShapes != null && lineShapes.size() > 0)
		    {
				// The plan button now acts as the clear button.
				btnCreateRoute.setText("清除线路") ;
            }
		}
	}

	
	/** 转换坐标点,同时追加到路线关键点集合 */
	private ArrayList<LatLng> convertArrList(LatLonPoint[] shapes) 
	{
		// Returns the points for one polyline and, as a side effect, appends them to lineShapes,
		// which addMarkersLine relies on.
		ArrayList<LatLng> lineShapes1 = new ArrayList<LatLng>();
		for (LatLonPoint point : shapes) 
		{
			LatLng latLngTemp = SearchPointConvert(point);
			lineShapes1.add(latLngTemp);
			lineShapes.add(latLngTemp) ;
		}
			
		return lineShapes1;
	}
	
	//将一段路线的坐标点加入路线关键点集合
	private void getStepPoints(LatLonPoint[] shapes) 
	{
		// Appends one step's points to lineShapes without returning them.
		for (LatLonPoint point : shapes) 
		{
			LatLng latLngTemp = SearchPointConvert(point);
			lineShapes.add(latLngTemp);
		}
	}
	
	
	private LatLng SearchPointConvert(LatLonPoint latLonPoint) 
	{
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}
	
	
	/*-------------------保存KLM文件----------*/
	private void saveKml()
	{
		if( MyGlobal.isStringNull(title) )
		{
			title = "自建线路" ;
		}
		// The name is the title followed by a yyyyMMdd_HHmm timestamp, so two saves of the same
		// title in the same minute get the same name.
		kmlName = new StringBuilder(String.valueOf(title)).append(getCurrTime()).append(".kml").toString() ;
		String kmlPath = new StringBuilder(String.valueOf(app.getAppDir())).append("/data/kml").toString() ;
		File filePath = new File( kmlPath ) ;
		// The kml folder under the app directory is created on first use.
		if( !filePath.exists() )
		{
			filePath.mkdirs() ;
		}
		String kml = new StringBuilder(String.valueOf(app.getAppDir())).append("/data/kml/").append(kmlName).toString() ;
		int size = lineShapes.size() ;
		// A file is created only when there is at least one track point. Otherwise nothing is
		// written and no name is returned.
		if( size >= 1 && app != null && app.getXkml() != null )
		{
			// A file is created only when the application provides a KML writer.
			app.getXkml().CreateFile(kml, "track", "track of bikeceo") ;
		}
		else
		{
			kmlName = null ;
			return ;
		}
		for( int i = 0 ; i < size ; i ++ )
		{
			LatLng loc = lineShapes.get(i) ;
			
			// KML order is longitude, latitude, altitude; a point at latitude 30.5 and longitude
			// 114.3 is written as "114.3,30.5,0.0".
			String sCoordinate = new StringBuilder(String.valueOf(loc.longitude)).append(",")
					.append(loc.latitude).append(",").append("0.0").toString() ;
			int ret = app.getXkml().AddTrack(kml, sCoordinate) ;
			// A nonzero return stops writing, and the null name keeps the activity open.
			if( ret != 0 )
			{
				kmlName = null ;
				return ;
			}
		}
	}
	
	/*--------------------------------------------------
	 *			获取系统当前时间
	 ---------------------------------------------------*/
	private String getCurrTime()
	{
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmm"); 
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间 
		String nowTime = formatter.format(curDate); 
		return nowTime ;
	}
	
	/*--------获取位置地址信息---------*/
	private void getAddress()
	{
		// Cleared so the previous marker's address cannot show in this marker's window.
		sAddress = null ;
		// Captured so the result can be checked against currMarker once the lookup ends.
		final Marker marker = currMarker ;
        Thread thread = new Thread(new Runnable(){
			@Override
			public void run()
			{
				try 
				{
					LatLng loc = marker.getPosition() ;
					if( loc != null )
					{
						// Up to three results are requested, and only the first is used; an empty
						// list makes get(0) throw, which reaches the catch and shows the
						// unknown-address text.
						List<Address> address = coder.getFromLocation(loc.latitude, loc.longitude, 3) ;
						if( address != null )
						{
							Address addr = address.get(0);
							final String s = new StringBuilder(String.valueOf(addr.getAddressLine(0)))
									.append(addr.getAddressLine(1)).append(addr.getAddressLine(2)).toString() ;
							// The result is posted to the UI thread so sAddress and the view are
							// changed only there.
							mGeocoderHandler.post(new Runnable(){
								@Override
								public void run()
								{
									// A lookup that finishes after the user moved to another
									// marker is dropped instead of overwriting that marker's
									// address.
									if( marker == currMarker )
									{
										sAddress = s ;
										mGeocoderHandler.sendEmptyMessage(1) ;
									}
								}
							});
						}
					}
				} 
				catch( Exception e )
				{
					mGeocoderHandler.sendEmptyMessage(0) ;
				}
			}
		});
		thread.start() ;
	}
	
	/**
	 * Created on the UI thread: 0 shows "未知地址" and 1 shows sAddress when it is not empty.
	 */
	Handler mGeocoderHandler = new Handler(){
		public void handleMessage(Message msg) 
		{
			if( msg.what == 0 )
			{
				sAddress = null ;
				if( tvPopAddress != null )
				{
					tvPopAddress.setText("未知地址") ;
				}
			}
			else if( msg.what == 1 )
			{
				if( tvPopAddress != null && !MyGlobal.isStringNull(sAddress) )
				{
					tvPopAddress.setText(sAddress) ;
				}
			}
		};
	};
	
	
	/*--------------------------------------------------
	 *						地点搜索
	 ---------------------------------------------------*/
	private void trySearch()
	{
		if( etSearch != null )
		{
			String sSearchKey = etSearch.getText().toString() ;
			// An empty keyword shows a toast and sends no request.
			if( MyGlobal.isStringNull(sSearchKey) )
			{
				Toast.makeText(this, "查询关键词不能为空", Toast.LENGTH_SHORT).show() ;
			}
			else
			{
				mdialog = ProgressDialog.show(this, "", "搜索中...", true) ;
				currentPage = 0 ;
				// Keyword only; city and category are left empty.
				query = new PoiSearch.Query(sSearchKey, "", "");// 第一个参数表示所要搜索的地址，第二个参数代表城市类别，第三个为空字符串
				query.setPageSize(10);// 设置每页最多返回多少条poiitem
                query.setPageNum(currentPage);// 设置查第一页
                poiSearch = new PoiSearch(this, query);
                poiSearch.setOnPoiSearchListener(this);
                // Asynchronous; the result arrives in onPoiSearched, which closes mdialog.
                poiSearch.searchPOIAsyn();
			}
		}
	}
	
    @Override
    public void onPoiItemDetailSearched(PoiItemDetail arg0, int arg1)
    {
    }

    /*--------处理查询结果------*/
    @Override
    public void onPoiSearched(PoiResult result, int rCode)
    {
    	if( mdialog != null && mdialog.isShowing() )
    	{
    		mdialog.dismiss() ;
    	}
    	// A code of 0 is handled as success here; any other code only shows the no-result toast.
    	if( rCode == 0 )	// 查询成功
    	{
    		if( result != null && result.getQuery() != null )
    		{
    			// Each search replaces query, so a result from an older query is ignored without
    			// any toast.
    			if (result.getQuery().equals(query))
    			{ // 是否是同一条
                    poiResult = result;
    				List<PoiItem> poiItems = poiResult.getPois(); // 取得第一页的poiitem数据，页数从数字0开始
    				if( poiItems != null && poiItems.size() > 0 )
    				{
    					 // The previous overlay comes off before the new one is added and the
    					 // camera zooms to fit it.
    					 if (poiOverlay != null) poiOverlay.removeFromMap();
    					 poiOverlay = new PoiOverlay(aMap, poiItems);// 添加图标至地图中
    					 poiOverlay.addToMap();
    					 poiOverlay.zoomToSpan();
    				}
    				else
    				{
    					Toast.makeText(this, "未查询到结果", Toast.LENGTH_SHORT).show() ;
    				}
    			}
    		}
    		else 
    		{
    			Toast.makeText(this, "未查询到结果", Toast.LENGTH_SHORT).show() ;
			}
    	}
    	else
    	{
    		Toast.makeText(this, "未查询到结果", Toast.LENGTH_SHORT).show() ;
    	}
    }	
}
