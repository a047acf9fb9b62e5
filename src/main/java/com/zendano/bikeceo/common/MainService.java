/*
 * Keeps the ride location and upload work alive as a bound Android service. On creation it
 * registers a location listener on the shared BikeCeoApp object and starts three background
 * threads. GPS fixes taken while riding are appended to a per-ride KML file, and the map screen is
 * told what was written. One thread reports the last position and fetches a message count, another
 * calls setVersion until the app reports a version is set, and a third uploads stored ride records
 * while network and a uid exist. All state passes through the app object; the loops stop when
 * onDestroy clears isServiceRunning or the app sets bAppExiting.
 */
package com.zendano.bikeceo.common;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.zendano.bikeceo.tools.MyMapActivity;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;
import com.zendano.toolpackage.Tool;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainService extends Service {

	/**
	 * Upload loops run while uploadTick <= this value, and the tick only grows when a call returns
	 * without throwing, so one pass sends at most four sections.
	 */
	private static int MAX_UPLOAD_TRY = 3; // 上传失败时重复次数
	protected static final String LOC_TAG = "location_tag";
	private static final String WRITE_KML_TAG = "write2kml_tag";
	private static final String RECV_MSG_TAG = "recv_msg_tag";
	protected static final String REPORT_TAG = "report_tag";
	protected static final String REPORT2SERVER_TAG = "report2server_tag";
	/**
	 * Returned from onBind; a client casts it to LocalBinder and calls getService to reach this
	 * instance.
	 */
	private final IBinder mBinder = new LocalBinder(); 
	BikeCeoApp app = null;
	private final int INTERVAL_LOCATION=3;
	private final int INERVAL_LOCATION_IDLE=30;
	
	private Handler mLocationHandler = null;
	private Runnable mLocationRunnable = null;
	private boolean isServiceStartFirst = true; //系统第一次启动前台服务
	private int distance_interval = 1000;
	private int time_interval = 1000*60*3;
	/**
	 * Counts 30-second passes of MyRunnable; it is reset only after an idle-state report, so it
	 * keeps growing during a ride.
	 */
	private int reportTick = 0; // 上传计数
	private Handler mHandler = null;
	private My_API myApi = new My_API();
	private Activity_API activityApi = new Activity_API();
	private float podutotal=0;//定位总距离
	private int poduCountTick = 0;
	/**
	 * Six fixed decimals, e.g. 116.3975 becomes "116.397500".
	 */
	private DecimalFormat df2 = new DecimalFormat("###0.000000");
	public class LocalBinder extends Binder {  
		public MainService getService() {  
			// Return this instance of MainService so clients can call public methods  
			return MainService.this;  
		}  
	}

	private boolean isServiceRunning = false;
	double flag = 0.0;
	
    @Override  
    public void onCreate() {
    	Log.d("main_service cycle", "service oncreate");
       super.onCreate();  
       init();
    }  

    @Override  
    public void onDestroy() {  
        super.onDestroy();  
        // Lets MyRunnable and SynDataRunnable leave their loops at the next check;
        // RunnableCheckVersion does not read this flag.
        isServiceRunning = false;
        if(mLocationHandler!=null&&mLocationRunnable!=null){
        	mLocationHandler.removeCallbacks(mLocationRunnable);  
        }
    }  
    
    @Override
    public void onTrimMemory(int level) {
    	super.onTrimMemory(level);
    }
    
    @Override  
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Log.d("main_service cycle", "service onstartcommand");
        // The system will not recreate the service after killing it unless a new start request
        // arrives; the real work begins in onCreate.
        return Service.START_NOT_STICKY;  
    }  

    @Override  
    public IBinder onBind(Intent intent) {
    	Log.d("main_service cycle", "service onbind");
        return mBinder;  
    }  
    
    @Override  
    public void onRebind(Intent intent) {
    	Log.d("main_service cycle", "service onrebind");
        super.onRebind(intent);  
    }
    
    @Override  
    public void onStart(Intent intent, int startId) {  
    	Log.d("main_service cycle", "service onstart");
        super.onStart(intent, startId);  
    }
    
    @Override  
    public boolean onUnbind(Intent intent) {
    	Log.d("main_service cycle", "service unbind");
        return super.onUnbind(intent);  
    }
  
    /* 
     * 初始化一些变量 
     */  
    private void init() {  
    	// Must be set before initThreads, or both polling loops would exit on their first check;
    	// app must be assigned before initPosition dereferences it.
    	isServiceRunning = true;
    	app = (BikeCeoApp) this.getApplication();
        initPosition();
        initThreads();
    }  
    
    private void initThreads(){
    	// No thread reference is kept, so each thread ends only through its own loop condition.
    	Thread mainThread = new Thread(new MyRunnable());
    	if(mainThread!=null)
    		mainThread.start();
    	
    	Thread checkVerThread = new Thread(new RunnableCheckVersion());
    	
    	if(checkVerThread!=null)
    		checkVerThread.start();
    	
    	Thread synThread = new Thread(new SynDataRunnable());
    	if(synThread!=null)
    		synThread.start();
    	
    }
    
    @Override
    public void onLowMemory() {
    	Log.d("bikeceodebug", "onLowMemory mainservice");
    	super.onLowMemory();
    }
    
    private void initPosition(){	

    	 // The listener is built once per application object; a later service instance reuses it,
    	 // and the listener still calls onLoaction on the instance that created it.
    	 if(app.locListener==null)
    	 {
    		 app.locListener = new AMapLocationListener(){

    			 @Override
    			 public void onLocationChanged(Location location) {
    			 }
    			 @Override
    			 public void onProviderDisabled(String provider) {
    			 }
    			 @Override
    			 public void onProviderEnabled(String provider) {
    			 }
    			 @Override
    			 public void onStatusChanged(String provider, int status, Bundle extras) {
    			 }

    			 @Override
    			 public void onLocationChanged(AMapLocation pos) {
    				 if(pos != null){
    					 String provider = pos.getProvider();
    					// Fixes with no provider are dropped; any other fix becomes locLast for
    					// report2Server, but only "gps" fixes reach the track file.
    					if(MyGlobal.isStringNull(provider)) return;
    					app.locLast = pos;
    					if(provider.equals("gps")){
    						// 外部调用gps定位对象
    						app.locGPS = pos;
    						MyGlobal.writeTxt("定位到Gps"+app.locGPS);
    						// -1 means nothing was written, 0 a track point, 1 a track point plus
    						// an interest point; the map handler only receives 0 or 1.
    						int iOnLocation = -1;
    						if(app.getRidingState()==1){ // 正在骑行
    							iOnLocation = onLoaction(pos);
    						}
    						//通知刷新地图
    						if (MyMapActivity.mapHander != null)
    						{
    							Log.d(LOC_TAG,"tell map view to update position");
    							if(iOnLocation!=-1)
    								MyMapActivity.mapHander.sendMsg(iOnLocation);
    						}
    					}
    				 }
    			 }
    		};
    	}
    	// Location updates are started on every service creation, even when the listener already
    	// existed.
    	if(app!=null){
    		app.startLocation();
    	}
    }
    
    private String getCurrTime(){
		//获取当前时间  
	  	SimpleDateFormat formatter    =   new    SimpleDateFormat    ("yyyy-MM-dd HH:mm:ss");       
	  	Date    curDate    =    new    Date(System.currentTimeMillis());//获取当前时间       
	  	String    nowTime    =    formatter.format(curDate);
	  	return nowTime;
	}

    /**
     * Returns -1 when not riding, on a null fix, without a rideLog, or with an empty KML name;
     * otherwise the file is appDir/data/kml/<name>.kml, created with its header on the first
     * point.
     */
    private int onLoaction(AMapLocation loc){
    	int rt = -1;
    	if(app.getRidingState()!=1){
    		Log.d(WRITE_KML_TAG, "非骑行状态");
    		return rt;
    	}
    	if(loc==null){
    		Log.d(WRITE_KML_TAG, "定位信息为空");
    		return rt;
    	}

    	if(app.rideLog!=null){
			String sKmlName = app.rideLog.getKmlName(app.getUid());
			if(sKmlName==null||sKmlName.equals("")){
				Log.d(WRITE_KML_TAG, "kml文件名为空");
				return rt;
			}
			String kmlPath = null;
			kmlPath = app.getAppDir()+"/data/kml";
			File kmlDir = new File(kmlPath);
			// mkdir creates only the last directory, so appDir/data must already exist.
			if(!kmlDir.exists())
				kmlDir.mkdir();

			String skmlFile = kmlPath+"/"+sKmlName+".kml";
			if(!new File(skmlFile).exists()){
				// 创建kml文件
				app.getXkml().CreateFile(skmlFile, "track", "my track");
			}
			
			String sCoordinate = null;
			if(df2!=null){
				// Coordinates are written longitude first with a fixed altitude, e.g. 116.3975,
				// 39.9087 gives "116.397500,39.908700,0.0".
				sCoordinate = df2.format(loc.getLongitude())+","+df2.format(loc.getLatitude())+","+"0.0";
			}else{
				sCoordinate = loc.getLongitude() + ","+loc.getLatitude()+","+"0.0";
			}
			//实时写入kml文件
			try {
				app.getXkml().AddTrack(skmlFile, sCoordinate);
			} catch (Exception e) {
				e.printStackTrace();
			} 
			rt = 0;
			Log.d(WRITE_KML_TAG, "经度 " + loc.getLongitude() + "纬度 "+ loc.getLatitude());

			//将兴趣点写入KML文件
			if(app.iWritePointFlag==1){//有新的兴趣点
				String sPointName = app.sPointName;
				if(sPointName==null||sPointName.equals("")){
					Log.d(WRITE_KML_TAG, "kml文件名为空");
					return 0;
				}	
				app.getXkml().AddInterestPoint(skmlFile, sCoordinate, sPointName, "");						
				rt = 1;
				//更新标识
				app.iWritePointFlag = 0;
				app.sPointName = "";
			}
    	}
    	return rt;
    }
    /**
     * Sends longitude, latitude and altitude of locLast as strings; it does nothing without a uid
     * or a fix, and errors are only printed.
     */
    private void report2Server(){
    	if(app.getUid()!=null){
    		Log.d("report", "reprot to server");
    		if(app.locLast!=null){
    			AMapLocation loc = app.locLast;
    			String response = null;
        		try {
        			response = myApi.updateMyPosition(app.getUid(),String.valueOf(loc.getLongitude()),String.valueOf(loc.getLatitude()),String.valueOf(loc.getAltitude()));
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		if(response!=null&&!response.equals("")){ 				
        			Log.d("上报定位:","经度 " + loc.getLongitude() + "纬度 "+ loc.getLatitude());
        		}
    		}
    	}
    }
    
    private void reciveMsgFromServer(){
		try {
			String response = myApi.getRemindCounts(app.getUid(), "0");
			if (response != null && !response.equals("")) {
				// A non-numeric reply makes Integer.valueOf throw; the catch below leaves msgCount
				// unchanged.
				app.msgCount = Integer.valueOf(response);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
   	
	}
    
    private void updateLocInterval(){
   		mLocationHandler.post(mLocationRunnable);

    }
    
    private void sleepThread(){
		try{
			Thread.sleep(1000*5L);
		}catch(InterruptedException e){
			e.printStackTrace();
		}
	}
	
    /**
     * Handles at most one ride per call: the newest record for the uid, or else the newest record
     * with no uid, which is first claimed for the current uid. Its unsent tracks go first;
     * otherwise one older record is processed.
     */
    private void tryUploadData(){
    	// 负责完美骑行的断点续传
    	if(app!=null){
    		if(app.rideRec==null)
    			app.initRideRec();
    		if(app.rideRec!=null){
    			int lastRideId = app.rideRec.getLatestRideRecId(app.getUid());
    			if(lastRideId==-1){ // 如果UID为空则产生的记录
    				lastRideId = app.rideRec.getLatestRideRecId(null);
    				if(lastRideId!=-1)
    					app.rideRec.setUidForRec(app.getUid(),lastRideId);
    			}
    			if(lastRideId!=-1&&app.rideRec.hasUnUploadedTrack(lastRideId)){ // 优先上传骑行当时数据
    				uploadRidingData(lastRideId);
    			}else{
    				// 处理历史记录的数据
    				uploadHisotyData();
    			}
    	   		
    		}
    	}
    }
	
	/**
	 * The ride needs a server aid; a missing or "0" aid is requested through startPrivateRide, and
	 * if that fails nothing is sent and the next sync pass tries again.
	 */
	private void uploadRidingData(int recRideId){
		int uploadTick = 0;
		Article_API api = new Article_API();
		
		String aid = app.rideRec.getAid(recRideId);
		if(MyGlobal.isStringNull(aid)||aid.equals("0")){
			// 请求服务器获取id
			aid = startPrivateRide();
			if (!MyGlobal.isStringNull(aid)) {
				// 更新id
				app.rideRec.setAid(aid, recRideId);
			}
		}
		if(!MyGlobal.isStringNull(aid)&&!aid.equals("0")){
			RecDataUtils.TrackData tdata = app.rideRec.getUnUploadedTrack(recRideId);
			while(tdata!=null&&uploadTick<=MAX_UPLOAD_TRY){

				int id = tdata.id;
				// Status 1 is set before sending and 2 only after a numeric, non-"false" reply;
				// success leaves the track row in place.
				app.rideRec.setTrackStatus(1, id);
				try {
					String sid = null;
					
					sid = api.saveLiveSection(null, app.getUid(), aid, tdata.content, tdata.imgpath, tdata.createtime);
					if (!MyGlobal.isStringNull(sid) && !sid.equals("false")
							&& MyGlobal.isNumeric(sid)) {
						//标记成功
						app.rideRec.setTrackStatus(2, id);
					}

					uploadTick++;
				} catch (Exception e) {
					e.printStackTrace();
				}
				//再取一个出来
				tdata = app.rideRec.getUnUploadedTrack(recRideId);
			}
		}
	}
    
    /**
     * Status 2 on a record means its summary is still unsent; once uploadRideData returns an id,
     * the id is stored as the aid and the status drops to 1.
     */
    private void uploadHisotyData(){
		//尝试存储其中之一
		int oldRideId = app.rideRec.getOldRideRecId(app.getUid());
		if(oldRideId==-1){ // 如果UID为空则产生的记录
			oldRideId = app.rideRec.getOldRideRecId(null);
			if(oldRideId!=-1)
				app.rideRec.setUidForRec(app.getUid(),oldRideId);
		}
		if(oldRideId!=-1){
			
			int uploadTick = 0;
			String id = null;
			//先处理公共数据
			if(app.rideRec.getStatus(oldRideId)==2){
				//处理公共的游记数据
				RecDataUtils.RideData rdata = app.rideRec.getRideData(oldRideId);
				if(rdata!=null){
					String live_aid = app.rideRec.getAid(oldRideId);
					 id = uploadRideData(rdata,live_aid);
					 //更新数据
					if(!MyGlobal.isStringNull(id))
						app.rideRec.setAid(id, oldRideId);
				}	
				if(!MyGlobal.isStringNull(id)){  
					//更改状态
					app.rideRec.setStatus(1, oldRideId);
				}
			}
			//继续其他碎片数据
			boolean hasUnUploadedTrack = app.rideRec.hasUnUploadedTrack(oldRideId);
			// A record with no unsent tracks and a sent summary is deleted together with its track data.
			if(!hasUnUploadedTrack&&app.rideRec.getStatus(oldRideId)!=2){  //没有点，也删除
				//删除碎片数据
				removeTracks(oldRideId);
				//删数据
				app.rideRec.deleteRideRec(oldRideId);
			}else{
				// With no new summary id, sections are sent under the aid stored earlier, which
				// may still be empty.
				if(MyGlobal.isStringNull(id))
					id = app.rideRec.getAid(oldRideId);

				Article_API api = new Article_API();
				RecDataUtils.TrackData tdata = app.rideRec.getUnUploadedTrack(oldRideId);
				while(uploadTick<=MAX_UPLOAD_TRY&&tdata!=null){
					int tid = tdata.id;
					app.rideRec.setTrackStatus(1, tid);
					try {
						String resp = api.saveTripSection(null, app.getUid(), id, tdata.content, tdata.imgpath, tdata.createtime);
						// Only the literal reply "true" counts as success, and the section row is
						// then deleted.
						if(!MyGlobal.isStringNull(resp)&&resp.equals("true")){
							//标记成功
							app.rideRec.setTrackStatus(2, tid);
							//删除已成功的数据
							app.rideRec.deleteTrack(tid);
						}
						uploadTick ++;
					} catch (Exception e) {
						e.printStackTrace();
					}
					//再取一个出来
					tdata = app.rideRec.getUnUploadedTrack(oldRideId);
				}
			}
			
		}
    }
	
	private void removeTracks(int rideId){
		if(app.rideRec!=null){
			app.rideRec.removeTracks(rideId);
		}
	}
	
	/**
	 * Mileage is scaled by 1000, e.g. 12.5 becomes "12500.0". A valid aid closes the existing live
	 * record; otherwise a one-step call creates it. Returns the "id" field of the JSON reply, or
	 * null on any failure.
	 */
	private String uploadRideData(RecDataUtils.RideData rdata,String aid ){
		if (rdata != null) {
			//上传服务器获取ID
			String mileage = String.valueOf(rdata.mileage*1000.0f); //骑行距离
			String route_time = String.valueOf(rdata.duration); //骑行耗时
			String top_speed = String.valueOf(rdata.maxspeed); //最高速度
			String avg_speed = String.valueOf(rdata.avgspeed); //平均速度
			String min_altitude = String.valueOf(rdata.minaltitude); //最小海拔
			String max_altitude = String.valueOf(rdata.maxaltitude); //最大海拔
			String create_time = String.valueOf(rdata.createtime);//创建时间
			String kml = rdata.kml; //kml数据
			String title= rdata.title;
			String id = null;
			
			Article_API api = new Article_API();
			String response = null;
			try {
				if(!MyGlobal.isStringNull(aid)&&!aid.equals("0")){
					// Long.valueOf runs inside the try, so a non-numeric create time is caught and
					// the result stays null.
					response = api.finishLive(aid, app.getUid(), mileage, route_time, top_speed, avg_speed, min_altitude, max_altitude, kml,title,Long.valueOf(create_time));
				}else
					response = api.finishLiveOnkey(app.getUid(), mileage, route_time, top_speed, avg_speed, min_altitude, max_altitude, kml,title,Long.valueOf(create_time));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if(!MyGlobal.isStringNull(response)&&!response.equals("false")){
				try {
					JSONObject jobj = new JSONObject(response);
					if(jobj!=null&&jobj.has("id"))
						id = jobj.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return id;
		}
		return null;
	}
    
	/**
	 * Names the ride as the user name followed by a minute-precision timestamp, or the timestamp
	 * alone when no name is found; only a numeric reply is accepted as the aid.
	 */
	private String startPrivateRide(){
		Article_API api = new Article_API();
		String aid = null;
		String response = null;
		String sUserName = getUserName();
		String sRideName = "";
		if(!MyGlobal.isStringNull(sUserName)){
			sRideName = sUserName+getCurrtTime();
		}else{
			sRideName = getCurrtTime();
		}

		try {
			response = api.startPersonLive(null, app.getUid(), sRideName, sRideName, null, null, null, null, null, null, null, null,null);
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		//返回数字即为aid
		if(!MyGlobal.isStringNull(response)&&MyGlobal.isNumeric(response)){
			aid = response;
		}
		return aid;
	}
	
	 //获取用户名
	private String getUserName(){
		String userName = null;
		My_API api = new My_API();
    	try { 
			String response = api.get_my_accout(app.getUid());
			if(!MyGlobal.isStringNull(response)){
				JSONObject jobj = new JSONObject(response);
				if(jobj!=null&&jobj.has("user_name"))
					userName = jobj.getString("user_name");
			}
		} catch (Exception e) {
		   	userName = null;
			e.printStackTrace();
		}
		
		return userName;
	}
		
	 private String getCurrtTime(){
	    	//获取当前时间
	     	SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日HH时mm分");
	     	Date curDate = new Date(System.currentTimeMillis());//获取当前时间
	     	String nowTime = formatter.format(curDate);
	    	return nowTime;
	    }
	
	/**
	 * Runs every 30 seconds. While riding (state 1) it reports on every pass if reporting is
	 * enabled. In state 0 it reports once reportTick reaches 10, about every five minutes, and a
	 * tick grown during a ride triggers a report on the first idle pass. Other states never
	 * report. The message count is fetched on every pass.
	 */
	class MyRunnable implements Runnable {

		public void run() {
			
			while(isServiceRunning&&!app.bAppExiting){
				int rideState = app.getRidingState();
				reportTick++;
				int iReport = app.getReportLoc();
				if(rideState==1){ // 正在骑行
					if(iReport==1) report2Server();
				}else{
					// With reporting off the tick is not reset, so reporting resumes on the first
					// pass after it is enabled again.
					if(rideState ==0&&reportTick>=10){ // 静止状态上报计数
						if(iReport==1){
							report2Server();
							reportTick = 0;
						}
					}
				}
				reciveMsgFromServer();
				try{
					Thread.sleep(1000*30L);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	}
	
    /**
     * Polls setVersion every half second until isVersionSetted becomes true, even after the
     * service is destroyed.
     */
    class RunnableCheckVersion implements Runnable {
		public void run() {
			while(!app.isVersionSetted){
					app.setVersion(false);
				
				try{
					Thread.sleep(1000/2L);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}
		}
	}
    
    /**
     * Each pass ends with a five-second sleep; passes without a network connection or a uid only
     * sleep, so uploads begin once both are present.
     */
    class SynDataRunnable implements Runnable{

		@Override
		public void run() {
			while(isServiceRunning&&!app.bAppExiting){
				Log.d("", "get my service "+this);
				//检测联网状态
				Tool tool = new Tool();
        		boolean isNetValid = tool.isConnection(getApplicationContext());
        		if(!isNetValid){
        			sleepThread();
        			continue;
        		}
        		if(MyGlobal.isStringNull(app.getUid())){
        			sleepThread();
        			continue;
        		}
        		//尝试检测数据
        		tryUploadData();
				sleepThread();
			}
		}
    	
    }
    
}
