/*
 * Shows the riding dashboard: current speed on a dial, trip and total distance, altitude, slope, a
 * compass needle and an elapsed clock, and lets the rider start, pause, resume and end a ride. Two
 * worker threads started in onCreate post messages to main-thread handlers, one every second and
 * one every two seconds, for as long as this object is the static instance; the handlers read the
 * service's static fields and the application's ride log to refresh the views. Starting and ending
 * a ride run network calls on worker threads, then report back through handlers that update the
 * ride state shared by the application object and the service. onResume reattaches the dial and
 * reloads state through update(); onPause releases the background bitmap, the dial and the sensor
 * listener.
 */
package com.zendano.bikeceo.tools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.common.RecDataUtils;
import com.zendano.bikeceo.common.RideLog;
import com.zendano.bikeceo.mine.DiaryActivity;
import com.zendano.bikeceo.track.TrackActivity;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;
import com.zendano.service.MyService;
import com.zendano.toolpackage.Tool;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import me.maxwin.view.CodeTableView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataActivity extends BaseActivity {
	private static final String CONTENT_URI_SET="content://com.zendano.dal.MyContentProvider/myset";
	private AlertDialog dialog;
	private ImageView img;
	private ContentResolver contentResolver;
	private SensorManager sm;
	private Sensor sensor;
	/**
	 * One listener object is kept for the life of the screen so that remove() unregisters the same
	 * instance that startEquipment registered.
	 */
	private sensorListener sensorlistener=new sensorListener();
	/**
	 * Angle last applied to the compass image. Each new animation starts from it, so the needle
	 * turns from where it is instead of snapping back to zero.
	 */
	private float currentDegree=0;
	/**
	 * Set in onCreate and cleared in onDestroy. The refresh threads loop only while it still
	 * points at their own activity, so clearing it ends them at their next check.
	 */
	public static DataActivity instance=null;
	private boolean isLocGetted=false;
	private boolean bLooping=true;
	private boolean isGpsLocated=false;
	private boolean isLiveStarted=false;

	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
	private SimpleDateFormat sdf2 =new SimpleDateFormat("yyyy年MM月dd日");
	private FrameLayout fyCancle=null;
	private boolean GPS_open = false;
	private LocationManager alm=null;
	private TextView tvTitle=null;
	private TextView tvTopSpeed=null;
	private TextView tvAvgSpeed=null;
	private TextView tvStartPause=null;
	private TextView tvCancle=null;
	private TextView Speed;
	private TextView TimingHM;
	private TextView TimingSec;
	private TextView Mileage;
	private TextView Slope;
	private TextView Altitude;
	private TextView Now_Mileage;
	private Button Start_PauseBut;
	private Button cancleBut;
	private MenuItem xiaozhunItem=null;
	private boolean can_cancle=false;
	private FrameLayout fy = null;
	private float MIlEAGE;
	private CodeTableView codeView=null;
	private ArrayList<Integer> data = new ArrayList<Integer>();
	// 定义仪表类型
	private int DATE = 1;
	private int TIME = 1;
	private int SPEED = 1;
	private int MILEAGE = 1;
	private int TOTALMILEAGE = 1;
	private int ALTITUDE = 1;
	private int PODU = 1;
	private int COMPASS = 1;
	private int TIMMING = 1;
	private int TYPE = 1;
	/**
	 * Application object that holds the ride state, ride log and ride records shared with other
	 * screens and the service.
	 */
	BikeCeoApp app=null;
	private PowerManager pm=null;
	private PowerManager.WakeLock mWakeLock = null;
	int i = 0;
	private Boolean resume = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data);
		app=(BikeCeoApp)getApplication();
		uid=app.getUid();
		instance=this;
		alm=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		contentResolver=getContentResolver();
		Speed = (TextView) findViewById(R.id.tv_speed);
		tvTitle=(TextView) findViewById(R.id.tv_data_title);
		TimingHM = (TextView) findViewById(R.id.tv_hour_min);
		TimingSec = (TextView) findViewById(R.id.tv_sec);

		Mileage = (TextView) findViewById(R.id.Mileage);
		Slope = (TextView) findViewById(R.id.Slope);

		Altitude = (TextView) findViewById(R.id.Altitude);
		Now_Mileage = (TextView) findViewById(R.id.Now_Mileage);
		img = (ImageView) findViewById(R.id.img);
		fyCancle=(FrameLayout) findViewById(R.id.fy_end_cancle);
		 Start_PauseBut=(Button) findViewById(R.id.btn_start_pause);
		 cancleBut=(Button) findViewById(R.id.btn_end_cancle);
		 tvStartPause=(TextView) findViewById(R.id.tv_start_pause);
		 tvCancle=(TextView) findViewById(R.id.tv_end_cancle);
		 tvTopSpeed=(TextView) findViewById(R.id.tv_top_speed);
		 tvAvgSpeed=(TextView) findViewById(R.id.tv_avg_speed);
		// Must run before onResume, because it assigns fy, which addZhizhen and setBackground need
		// to be non-null.
		reMeasurePos();
		// The dial view is created once here; onResume attaches it to fy and onPause detaches it.
		codeView=new CodeTableView(this);
		MyLisener listener2=new MyLisener();
		 Start_PauseBut.setOnClickListener(listener2);
		 cancleBut.setOnClickListener(listener2);
		 
		// The threads start before initHandler runs, but MyRunnable posts to speedhandler only
		// when it is non-null, so early ticks just skip the data refresh.
		Thread thread3 = new Thread(new MyRunnable());
		thread3.start();
		Thread threadw= new Thread(new LocStateRunnable());
		threadw.start();
		initHandler();

	}

	/**
	 * Paired with destoryZhizhen in onPause; because the view is detached on every pause, adding
	 * it again on resume does not fail for a view that already has a parent.
	 */
	private void addZhizhen() {
		if (fy != null) {
			fy.addView(codeView);
		}
	}

	/**
	 * Recycles the dial's drawing-cache bitmap when it is still usable, then drops the cache and
	 * detaches the view so the next onResume can add it again.
	 */
	private void destoryZhizhen() {
		if (fy != null) {
			Bitmap bm = codeView.getDrawingCache();
			if (MyGlobal.isBitmapEnable(bm)) {
				bm.recycle();
				System.gc();
			}
			codeView.destroyDrawingCache();
			fy.removeView(codeView);
			
		}
	}
	/**
	 * Registers the orientation sensor at game rate for the compass, then checks the GPS provider.
	 * If GPS is on, the service is told to start it; if not, a dialog offers the location
	 * settings. Called from update() on every resume, so the dialog appears again on each resume
	 * while GPS stays off.
	 */
	private void startEquipment(){
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);// 获取系统提供的传感器服务
		sensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);// 获取具体的传感器
		sm.registerListener(sensorlistener, sensor, SensorManager.SENSOR_DELAY_GAME);// 注册一个传感器监听事件
		is_or_openGPSSettings();
		if (GPS_open) {
			MyService.GPSOpen=true;
			MyGlobal.writeTxt("tell service to start gps \n");
		}
		else{
			dialog = new AlertDialog.Builder(this).create();
   			dialog.setTitle("提示信息");
   			dialog.setMessage("GPS服务尚未开启");
   			dialog.setButton("开启服务", new DialogInterface.OnClickListener() {
   				@Override
   				public void onClick(DialogInterface dialog, int which) {
   					try {
   						Intent intent = new Intent(
   								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
   						// Request code 0 is what onActivityResult checks; on return it sets the
   						// service's GPS flag without looking at the result code.
   						startActivityForResult(intent, 0); // 此为设置完成后返回到获取界面
   					} catch (Exception e) {
   						e.printStackTrace();
   					}
   				}
   			});
   			dialog.setButton2("取消", new DialogInterface.OnClickListener() {
   				@Override
   				public void onClick(DialogInterface dialog, int which) {
   					Toast.makeText(DataActivity.this, "GPS服务不可用", Toast.LENGTH_SHORT).show();
   				}
   			});
   			dialog.show();
   			// Applied after show() but still effective: the back key cannot dismiss the dialog, so
   			// the user must pick one of the two buttons.
   			dialog.setCancelable(false);
		}
	}
	/**
	 * Riding state 1 means a ride is in progress. Otherwise the end button is disabled and only
	 * totals are shown. While riding it fetches the live id in the background if none is stored,
	 * reloads the ride log, restores the clock when the timer has not started, and gives the
	 * service the current time and the stored total distance as its baseline.
	 */
	private void update() {
		 
		if (app.getRidingState()!=1) {
			setButtons(false);
			startEquipment();
			showDataUnRiding();
		}
		else{
			setButtons(true);
			String activityId=app.rideLog.getActivityId(app.getUid());
			// A null, empty or "-1" activity id means no live details have been fetched for this
			// ride yet, so getAid runs on a worker thread.
			if (MyGlobal.isStringNull(activityId)||activityId.equals("-1")) {
				Thread thread = new Thread(new MyinitializeRunnable());
				thread.start();
			}
			if (app.rideLog== null) {
				app.rideLog = new RideLog(BikeCeoApp.contentResolver);
			}
			app.rideLog.getData(app.getUid());
			// timerState is 0 only on a fresh activity or after resetUI. Example: the screen is
			// recreated mid-ride with a stored route time of 600 s, so nowTimming becomes 600 and
			// the clock resumes at 00:10:00; when paused (2) or running (1) the in-memory clock is
			// kept.
			if (timerState == 0) {
				nowTimming = (double)app.rideLog.getRouteTime();
				setServiceData();
				startTiming();
			}
			MyService.i=nowTimming;
			
			MyService.MileageTotalInit=app.rideLog.getMileageTotal(app.getUid());
			startEquipment();
			showData();
			
		}
	}
	/**
	 * When idle, the start label is reset and the end button is disabled. When riding, only the
	 * end button changes; the start/pause label is set by startTiming and pauseTiming.
	 */
	private void setButtons(boolean isRiding){
		if (!isRiding) {
			tvStartPause.setText("开始");
			cancleBut.setEnabled(false);
			fyCancle.setBackgroundResource(R.drawable.btn_end_disable);
		}
		else{
			cancleBut.setEnabled(true);
			fyCancle.setBackgroundResource(R.drawable.btn_end);

		}
	}
	/**
	 * Seeds the service's running maximum, minimum, average and trip distance from the saved log,
	 * so a resumed ride carries on from those values instead of from zero.
	 */
	private void setServiceData(){
		if (app.rideLog!=null) {
			MyService.maxAltitude=app.rideLog.getMaxAltitude();
			MyService.minAltitude=app.rideLog.getMinAltitude();
			MyService.maxSpeed=app.rideLog.getTopSpeed();
			MyService.avgSpeed=app.rideLog.getAvgSpeed();
			MyService.Now_Mileage=app.rideLog.getMileage();
		}
		
	}
	
	@Override
	public void onLowMemory() {
		onLow();
		super.onLowMemory();
	}

	public void onLow() {
	}

	/**
	 * Dial frame width is the screen width minus 72 px, and its height is that width divided by
	 * 1.2. Example: a 1080 px wide screen gives 1008 × 840 (1008 / 1.2 = 840).
	 */
	private void reMeasurePos() {
		DisplayMetrics dm= new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		int iPixWidth = dm.widthPixels;  
		int iPixHeight = dm.heightPixels;
		fy=(FrameLayout) findViewById(R.id.fy_dipan);
		LinearLayout.LayoutParams lyParams=(LinearLayout.LayoutParams)fy.getLayoutParams();
		lyParams.width=iPixWidth-72;
		lyParams.height=(int) (lyParams.width/1.2);
		fy.setLayoutParams(lyParams);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 is the return from the location settings screen opened by startEquipment's
		// dialog.
		if (requestCode == 0) {
			MyService.GPSOpen=true;
			MyGlobal.writeTxt("tell service to start gps1 \n");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public  void remove(){
		// sm stays null until startEquipment has run, so there is nothing to unregister before the
		// first update().
		if (sm!=null) {
			sm.unregisterListener(sensorlistener,sensor);
		}
	}
	/**
	 * Asks for confirmation; tryfinish runs only on the positive button, and the negative button
	 * just closes the dialog.
	 */
	private void tryFinishLive(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示！");
		builder.setMessage("您确认结束直播吗?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				tryfinish();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	/**
	 * The clock is written to the log first, so every finish path reads a route time that includes
	 * the latest seconds. A logged-in user with a network connection finishes against the server;
	 * everyone else finishes locally.
	 */
	public void tryfinish() {
		saveTiming();
		diaryAid=null;
		if (!MyGlobal.isStringNull(app.getUid())) {
			
			//判断网络是否连接
			if (!new Tool().isConnection(getApplicationContext())) {
				offlineFinish();
			}
			else {
				liveFinish();
			}
		}
		else{
			offlineFinish();
		}
	}
	/**
	 * Finds the ride record: the user's latest one, else the latest record with no user (which is
	 * then claimed for this user), else a new one. It returns silently if none can be made. Both
	 * dialog buttons save, falling back to a time stamp for a blank title.
	 */
	private void offlineFinish(){
		isFinishSuccess=false;
		
		if (app.rideRec==null) {
			app.initRideRec();
		}
		int recId=app.rideRec.getLatestRideRecId(app.getUid());
		if (recId==-1) {
			recId=app.rideRec.getLatestRideRecId(null);
			if (recId!=-1) {
				app.rideRec.setUidForRec(app.getUid(), recId);
			}
		}
		if (recId==-1) {
			app.rideRec.createRideRec(app.getUid());
			recId=app.rideRec.getLatestRideRecId(app.getUid());
			if (recId==-1) {
				return;
			}
		}
		String title=app.rideRec.getTitle(recId);
		final int nowId=recId;
		final EditText etTitle=new EditText(this);
		if (etTitle!=null&&!MyGlobal.isStringNull(title)) {
			etTitle.setText(title);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(DataActivity.this);
	    builder.setTitle("起一个很酷的名字吧");
	    builder.setIcon(android.R.drawable.ic_dialog_info);
	    builder.setView(etTitle);
	    final String rideTitle=title;
	    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	    	  String sRideTitle=etTitle.getText().toString();
	    	  if (MyGlobal.isStringNull(sRideTitle)) {
	    		  sRideTitle=getCurrtTime();
			}
	    	  // Saving runs on the main thread; its result reaches the user through
	    	  // handlerOfflineFinish.
	    	  saveData2Local(nowId, sRideTitle);
	    	  dialog.dismiss();
	      }
	    });
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int whichButton) {
	    	  String sRideTitle=rideTitle;
	    	  if (MyGlobal.isStringNull(sRideTitle)) {
	    		  sRideTitle=getCurrtTime();
	    	  }
	    	  saveData2Local(nowId, sRideTitle);
	    	  
	      }
	    });
	    builder.show();
	}
	/**
	 * Status written by the offline finish path; saveLocalTable, used after a server finish,
	 * writes 1 instead.
	 */
	private static final int FINISH_STATUS=2;
	/**
	 * Reloads the log, copies its stats into a RideData and stores title, data and status on the
	 * record. The kml field holds the full path only when the file exists, otherwise "". On
	 * success the riding state, log and route kml are cleared.
	 */
	private void saveData2Local(int id,String title){
		if (app.rideLog!=null) {
			app.rideLog.getData(app.getUid());
			
			RecDataUtils.RideData rdata = new RecDataUtils.RideData();
			rdata.maxspeed = app.rideLog.getTopSpeed();
			rdata.avgspeed = app.rideLog.getAvgSpeed();
			rdata.maxaltitude = app.rideLog.getMaxAltitude();
			rdata.minaltitude = app.rideLog.getMinAltitude();
			rdata.mileage = app.rideLog.getMileage();
			rdata.duration = (int) app.rideLog.getRouteTime();
			// Current time in seconds, shifted back by the zone's raw offset. Example: at UTC+8
			// the raw offset of 28 800 000 ms is subtracted first, so the value is eight hours
			// earlier than the true epoch seconds.
			rdata.createtime=(System.currentTimeMillis()-TimeZone.getDefault().getRawOffset())/1000;
			
			String kmlPath=app.getAppDir()+"/data/kml/"+app.rideLog.getKmlName(app.getUid())+".kml";
			File file=new File(kmlPath);
			if (file.exists()) {
				rdata.kml = kmlPath;
			}
			else rdata.kml = "";
			
			//记录行程信息到本地
			if (app.rideRec.setTitle(title, id)&&app.rideRec.setDatas(rdata, id)&&app.rideRec.setStatus(FINISH_STATUS, id)) {
				
				//清除初始数据
				app.setRidingState(0);
				isFinishSuccess=true;
				app.rideLog.reset(app.getUid());
				app.SetRouteKml("");
			}
			// Posted whether or not the save worked; the handler branches on isFinishSuccess.
			handlerOfflineFinish.sendEmptyMessage(0);
		}
	}
	/**
	 * Runs on the main thread. On success it restarts location, resets this screen and the track
	 * screen, and picks the toast by whether a user is logged in; on failure it only shows the
	 * failure toast.
	 */
	Handler handlerOfflineFinish=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (isFinishSuccess) {
				if (app!=null) {
					app.reStartLocation();
				}
				if (TrackActivity.instance!=null) {
					TrackActivity.instance.resetUI(false);
				}
				resetUI();
				if (MyGlobal.isStringNull(app.getUid())) {
					Toast.makeText(DataActivity.this, "您还没有登录,登录后,您的数据将被同步到服务器", Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(getApplicationContext(), "您的直播已经结束，日记保存在我的里程中", 1000).show();
				}
			}
			else{
				Toast.makeText(getApplicationContext(), "结束直播失败", 1000).show();
			}
		}
	};

	/**
	 * Uses the same record lookup as offlineFinish. If nothing is found it asks the server for an
	 * open live, and a record is created in either case. A record with a blank title is finished
	 * at once; otherwise the user is first asked for a title.
	 */
	private void liveFinish(){
		
		if (app.rideRec==null) {
			app.initRideRec();
		}
		int recId=app.rideRec.getLatestRideRecId(app.getUid());
		if (recId==-1) {
			recId=app.rideRec.getLatestRideRecId(null);
			if (recId!=-1) {
				app.rideRec.setUidForRec(app.getUid(), recId);
			}
		}
		if (recId==-1) {	
			if (getInfoFromServer()==-1) {
				app.rideRec.createRideRec(app.getUid());
				recId=app.rideRec.getLatestRideRecId(app.getUid());
			}
			else{
				app.rideRec.createRideRec(app.getUid());
				recId=app.rideRec.getLatestRideRecId(app.getUid());
				if (recId==-1) {
					return ;
				}
			}
		}
		final int nowId=recId;
		String title=app.rideRec.getTitle(nowId);
		if(MyGlobal.isStringNull(title)){
			// A blank title skips the prompt, and finishMyLive then sends the blank title to the
			// server.
			mdialog = ProgressDialog.show(this, "","正在结束直播...",true);
			Thread thread = new Thread(new RunnableFinishLive());
			thread.start();
		}
		else{
			final EditText etTitle=new EditText(this);
			if (etTitle!=null&&!MyGlobal.isStringNull(title)) {
				etTitle.setText(title);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(DataActivity.this);
		    builder.setTitle("起一个很酷的名字吧");
		    builder.setIcon(android.R.drawable.ic_dialog_info);
		    builder.setView(etTitle);
		    final String rideTitle=title;
		    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		    	  dialog.dismiss();
		    	  String sRideTitle=etTitle.getText().toString();
		    	  if (MyGlobal.isStringNull(sRideTitle)) {
		    		  sRideTitle=getCurrtTime();
				}
		    	  // The title is stored before the worker starts, because finishMyLive reads it
		    	  // back from the record.
		    	  app.rideRec.setTitle(sRideTitle, nowId);
		    	  mdialog = ProgressDialog.show(DataActivity.this, "","正在结束直播...",true);
		    	  Thread thread = new Thread(new RunnableFinishLive());
		    	  thread.start();
			   }
		   });
		   builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
				   String sRideTitle=rideTitle;
			    	if (MyGlobal.isStringNull(sRideTitle)) {
			    		  sRideTitle=getCurrtTime();
			    	}
			    	app.rideRec.setTitle(sRideTitle, nowId);
				    mdialog = ProgressDialog.show(DataActivity.this, "","正在结束直播...",true);
			    	
			    	 Thread thread = new Thread(new RunnableFinishLive());
			    	 thread.start();
				   }
				  });
		    builder.show();
		}
	}
	
	/**
	 * Keeps the server calls in finishMyLive off the main thread, then hands the outcome to
	 * handlerFinish.
	 */
	class RunnableFinishLive implements Runnable{
		@Override
		public void run() {
			finishMyLive();
			handlerFinish.sendEmptyMessage(0);
		}
		
	}
	/**
	 * Dismisses the progress dialog. On success it resets both screens and, when the server
	 * returned a diary id, opens that diary.
	 */
	Handler handlerFinish = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mdialog!=null) {
				mdialog.dismiss();
			}
			
			if (isFinishSuccess) {
				if (app!=null) {
					app.reStartLocation();
				}
				if (TrackActivity.instance!=null) {
					TrackActivity.instance.resetUI(false);
				}
				resetUI();
				Toast.makeText(getApplicationContext(), "您的直播已经结束，日记保存在我的里程中", 1000).show();
				if (!MyGlobal.isStringNull(diaryAid)) {
					Intent intent=new Intent(DataActivity.this, DiaryActivity.class);
					intent.putExtra("aid", diaryAid);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			}
			else{
				Toast.makeText(getApplicationContext(), "结束直播失败", 1000).show();
			}
		}

	};
	/**
	 * Maximum number of finish requests sent to the server.
	 */
	private static final int TRY_FINISH=2;
	/**
	 * Runs on a worker thread. Clears the previous results, finds the record (no new one is
	 * created here), makes sure it has a live id, then sends the finish request. A null, empty or
	 * "false" reply counts as a failed attempt. Example: the first reply is "false" and the second
	 * is {"id":"12","aid":"34"}, so after one retry routeId is "12" and diaryAid is "34".
	 */
	private void finishMyLive() {
		isFinishSuccess=false;
		diaryAid=null;
		routeId=null;
		if (app.rideRec==null) {
			app.initRideRec();
		}
		int recId=app.rideRec.getLatestRideRecId(app.getUid());
		if (recId==-1) {
			recId=app.rideRec.getLatestRideRecId(null);
			if (recId!=-1) {
				app.rideRec.setUidForRec(app.getUid(), recId);
			}
		}
		if (recId==-1) {
			return;
		}
		aid=app.rideRec.getAid(recId);
		
		if (MyGlobal.isStringNull(aid)) {
			// getAid fills the aid field from the live details, and the result is stored on the
			// record so later finishes reuse it.
			getAid();
			app.rideRec.setAid(aid, recId);
		}
		String title=app.rideRec.getTitle(recId);

		int i=0;
		while(i<TRY_FINISH){
			String response=finishLive(title);
			if (MyGlobal.isStringNull(response)||response.equals("false")) {
				i++;
			}
			else{
				//解析获取的json数据
				if (app!=null) {
					// Success is set before parsing, so a reply that is not valid JSON still
					// counts as finished, only without route or diary ids.
					isFinishSuccess=true;
					try {
						JSONObject jobj = new JSONObject(response);
						if (jobj.has("id")) {
							routeId=jobj.getString("id");
						}
						if (jobj.has("aid")) {
							diaryAid=jobj.getString("aid");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
		
		//如果直播结束失败，则直接结束直播
		if (!isFinishSuccess&&app.getRidingState()==0) {
			if (app!=null) {
				app.getRouteData();
				app.updateMileage();
				isFinishSuccess=true;
			}
		}
		
		 
		if (isFinishSuccess) {
			// The server's route id is stored as the record's id field in saveLocalTable.
			saveLocalTable(recId,routeId);
			app.clearLiveInf();
			app.setRidingState(0);
			app.SetRouteKml("");
		}
		
	
	}
	/**
	 * Like saveData2Local, but it writes status 1, stores the given server id and leaves the title
	 * alone. The kml field is first set to the bare name, then replaced by the full path, or by ""
	 * when the file is missing.
	 */
	private void saveLocalTable(int rideId,String aid){
		if (app.rideLog!=null) {
			app.rideLog.getData(app.getUid());
			RecDataUtils.RideData rdata = new RecDataUtils.RideData();
			rdata.kml = app.rideLog.getKmlName(app.getUid());
			rdata.maxspeed = app.rideLog.getTopSpeed();
			rdata.avgspeed = app.rideLog.getAvgSpeed();
			rdata.maxaltitude = app.rideLog.getMaxAltitude();
			rdata.minaltitude = app.rideLog.getMinAltitude();
			rdata.mileage = app.rideLog.getMileage();
			rdata.duration = (int) app.rideLog.getRouteTime();
			
			String kmlPath=app.getAppDir()+"/data/kml/"+app.rideLog.getKmlName(app.getUid())+".kml";
			File file=new File(kmlPath);
			if (file.exists()) {
				rdata.kml = kmlPath;
			}
			else rdata.kml = "";
			rdata.createtime=(System.currentTimeMillis()-TimeZone.getDefault().getRawOffset())/1000;
			
			//记录行程信息到本地
			if (app.rideRec.setDatas(rdata, rideId)&&app.rideRec.setStatus(1, rideId)) {
				app.rideRec.setAid(aid, rideId);
				//清除初始数据
				app.setRidingState(0);
				app.rideLog.reset(app.getUid());
				isFinishSuccess=true;
			}
		}
		
	}
	
	/*
	 * 返回服务器的响应
	 * */
	private String finishLive(String title) {
		// Refreshes route data, then sends the log's stats as strings. The kml path is nulled when
		// the file is missing, and the mileage is multiplied by 1000 before sending. An aid of
		// "0", set by the offline start paths, or an empty aid selects finishLiveOnkey instead of
		// finishing a known live. Any exception leaves the reply null.
		String mmileage = null, route_time = null, top_speed = null, max_altitude = null, min_altitude = null, kml = null, avg_speed = null;
		if (app != null) {
			app.getRouteData();
		}
		String response = null;
		route_time = String.valueOf(app.rideLog.getRouteTime());
		top_speed = String.valueOf(app.rideLog.getTopSpeed());
		avg_speed = String.valueOf(app.rideLog.getAvgSpeed());
		min_altitude = String.valueOf(app.rideLog.getMinAltitude());
		max_altitude = String.valueOf(app.rideLog.getMaxAltitude());
		kml = app.getAppDir() + "/data/kml/" + app.rideLog.getKmlName(app.getUid())+".kml";
		File file = new File(kml);
		if (!file.exists()) {
			kml = null;
		}
		mmileage = String.valueOf(app.rideLog.getMileage() * 1000);

		try {
			if (!MyGlobal.isStringNull(aid)&&!aid.equals("0")) {
				response = api.finishLive(aid, app.getUid(), mmileage, route_time,
						top_speed, avg_speed, min_altitude, max_altitude, kml,title,(System.currentTimeMillis()-TimeZone.getDefault().getRawOffset())/1000);
			} else {
				response = api.finishLiveOnkey(app.getUid(),mmileage, route_time,top_speed,avg_speed,min_altitude, max_altitude, kml,title,(System.currentTimeMillis()-TimeZone.getDefault().getRawOffset())/1000);
			}
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}
	/**
	 * Created once by initHandler; until then MyRunnable skips the per-second data refresh.
	 */
	private Handler speedhandler=null;
	private boolean isFinishSuccess=false;
	 /**
	  * Target of LocStateRunnable's two-second ticks; it only refreshes the title text.
	  */
	 Handler handlerLocState=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			showLocState();
		}
		 
	 };
	 private String diaryAid=null;
	private String routeId=null;
	/**
	 * The null check keeps one handler instance, so messages already queued are not lost to a
	 * replacement.
	 */
	private void initHandler() {
		if (speedhandler==null) {
			speedhandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (app.getRidingState()==1) {
						showData();
					}
					else{
						showDataUnRiding();
					}
					
					showLocState();
				}
			};
		}
	}
	
	/**
	 * Reloads the log each tick, creating it first if needed. Current speed comes from the service
	 * and drives both the text and the dial. The total shown is the stored total plus this trip.
	 * Example: a stored 120.0 plus a trip of 3.4 displays "123.4".
	 */
	private void showData(){
		if (app.rideLog== null) {
			app.rideLog = new RideLog(BikeCeoApp.contentResolver);
		}
		app.rideLog.getData(app.getUid());
		float speed1=MyService.nowSpeed;;
		speed = speed1;
		Speed.setText(df2.format(speed1));
		if (codeView!=null) {
			codeView.setSpeed(speed1);
		}
		float topspeed=app.rideLog.getTopSpeed();
		tvTopSpeed.setText(df2.format(topspeed));
		float avgspeed=app.rideLog.getAvgSpeed();
		tvAvgSpeed.setText(df2.format(avgspeed));
		
		float now_mileage=app.rideLog.getMileage();
		Now_Mileage.setText(df2.format(now_mileage));
		float mileageTotal=app.rideLog.getMileageTotal(app.getUid())+now_mileage;
		Mileage.setText(df2.format(mileageTotal));

		int heigh = MyService.nowAltitude;
		Altitude.setText(String.valueOf(heigh) + "m");
		int podu = (int) MyService.poDu;
		Slope.setText(podu + "°");
	}
	/**
	 * Used while no ride is in progress: only total distance and altitude are live, and the slope
	 * is shown as 0°.
	 */
	private void showDataUnRiding(){
		app.rideLog.getData(app.getUid());
		
		float mileageTotal=app.rideLog.getMileageTotal(app.getUid());
		Mileage.setText(df2.format(mileageTotal));
		
		int heigh = MyService.nowAltitude;
		Altitude.setText(String.valueOf(heigh) + "m");
		Slope.setText(0 + "°");
		
		
	}
	/**
	 * The title reflects the service's fix state; with a fix it tells riding apart from just
	 * located.
	 */
	private void showLocState() {
		if (MyService.isLocGetted) {
			if (app.getRidingState()==1) {
				tvTitle.setText("骑行中");
			}
			else tvTitle.setText("定位成功");
		} else {
			tvTitle.setText("正在定位中...");
		}
	}
	
	class LocStateRunnable implements Runnable {
		@Override
		public void run() {
			// Posts a location-state refresh every 2 seconds while this is the live screen. An
			// interrupt is logged and the loop continues.
			while (instance == DataActivity.this) {
				try {
					while (instance == DataActivity.this) {
						if (handlerLocState != null) {
							handlerLocState.sendEmptyMessage(0);
						}
						Thread.sleep(2000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	

	/**
	 * getAid makes a network call, so it runs here instead of on the main thread.
	 */
	class MyinitializeRunnable implements Runnable {
		@Override
		public void run() {
			getAid();
		}
	}

	// 把速度限制在0到80之间
	class MyRunnabelSpeed implements Runnable {
		@Override
		public void run() {
			while (true) {
				try {
					if (speed <= 0) {
						speed = 0;
					} else if (speed > 80) {
						speed = 80;
					} else if (speed == 80)
						speed = speed - 5;
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 每秒刷新计时和数据显示
	class MyRunnable implements Runnable {
		@Override
		public void run() {
			// Ticks once a second while this is the live screen. The clock refreshes only while
			// timing (state 1), but data and location state refresh on every tick, once
			// speedhandler exists.
			while (instance == DataActivity.this) {
				// 使用线程向外发送一个空消息
				try {
					if (timerState == 1) {
						myhandler.sendEmptyMessage(1);
					}
					if (speedhandler!=null) {
						speedhandler.sendEmptyMessage(0);
					}
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Start/pause cycles on timerState: 2 resumes, 1 pauses, and 0 begins a new ride. The end
	 * button acts only when a ride has been started or paused.
	 */
	class MyLisener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == Start_PauseBut) {
				if (timerState == 2) {
					startTiming();
				} else if (timerState == 1) {
					pauseTiming();
				} else {
					tryStartRide();
				}
			}
			if (v == cancleBut) {
				if (timerState != 0) {
					tryFinishLive();
				}
			}
		}
	}
	
	 private void tryStartRide() {
		    // The progress dialog stays up until handlerStartRide dismisses it after tryStart
		    // returns.
		    mdialog = ProgressDialog.show(this, "","开始直播...",true);
			Thread thread = new Thread(new RunnableTryStart());
			if (thread != null) {
				thread.start();
			}
	 }
	 
	 private ProgressDialog mdialog=null;
	 class RunnableTryStart implements Runnable {
		@Override
		public void run() {
			tryStart();
			handlerStartRide.sendEmptyMessage(0);
		}
		 
	 }
	 
	 /**
	  * Always dismisses the progress dialog. Only when a ride record was created does it mark the
	  * app as riding, restart location, turn on GPS in the service, start the clock and enable the
	  * end button.
	  */
	 Handler handlerStartRide=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mdialog!=null) {
				mdialog.dismiss();
			}
			if (isLiveStarted) {
				TrackActivity.needRefresh=true;
				app.setRidingState(1);
				app.reStartLocation();
				MyService.GPSOpen=true;
				startTiming();
				setButtons(true);
			}
		}
		 
	 };
	/**
	 * Runs on a worker thread. With no connection or no logged-in user, it starts a local ride.
	 * Otherwise it adopts a live still open on the server, or starts a new one. isLiveStarted is
	 * cleared first, so an earlier ride's true cannot start the clock.
	 */
	private void tryStart(){
		if (app.rideRec==null) {
			app.initRideRec();
		}
		isLiveStarted=false;
		if (!new Tool().isConnection(getApplicationContext())) {
			startOfflineLive();
		}
		else if (MyGlobal.isStringNull(app.getUid())) {
				startOfflineLive();
		}
		else{
			if (!haveRidingLive()) {
				startPrivateRide();
			}
		}
	}
	
	/**
	 * 向服务器结束指定的直播，结果不被使用
	 * @return 始终为null
	 */
	private String tryFinishLive(String aid,RecDataUtils.RideData rdata) {
		if (rdata != null) {
			String mmileage = String.valueOf(rdata.mileage);
			String route_time = String.valueOf(rdata.duration);
			String top_speed = String.valueOf(rdata.maxspeed);
			String avg_speed = String.valueOf(rdata.avgspeed);
			String min_altitude = String.valueOf(rdata.minaltitude);
			String max_altitude = String.valueOf(rdata.maxaltitude);
			String kml = rdata.kml;
			String title=rdata.title;

			try {
				String response = api.finishLive(aid, app.getUid(), mmileage, route_time,
						top_speed, avg_speed, min_altitude, max_altitude, kml, title,(System.currentTimeMillis()-TimeZone.getDefault().getRawOffset())/1000);
				if (!MyGlobal.isStringNull(response)&&!response.equals("false")) {
					//解析获取的json数据
					try {
						JSONObject jobj = new JSONObject(response);
						if (jobj.has("id")) {
							jobj.getString("id");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	/**
	 * 检测服务器是否有未结束的直播
	 */
	private boolean haveRidingLive(){
		boolean haveRiding=false;
		My_API myApi=new My_API();
		try {
			String response = myApi.getMyAccount(app.getUid());
			if (!MyGlobal.isStringNull(response)&&!response.equals("false")) {
				JSONObject obj = new JSONObject(response);
				String status="",ride_live_id="";
				if (obj.has("ride_status")) {
					status=obj.getString("ride_status");
				}
				 if (obj.has("ride_live_id")) {
					ride_live_id=obj.getString("ride_live_id");
				}
				if (status.equals("1")&&!MyGlobal.isStringNull(ride_live_id)&&MyGlobal.isNumeric(ride_live_id)) {
					//保存aid等信息到本地
					app.rideRec.createRideRec(app.getUid());
					int recId=app.rideRec.getLatestRideRecId(app.getUid());
					if (recId>=0) {
						app.rideRec.setAid(ride_live_id, recId);
						isLiveStarted=true;
						haveRiding=true;
						String sRideName=getActivityTitle();
						setKml(sRideName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return haveRiding;
	}
	/**
	 * 
	 * @return  -1,服务器上没有未结束的直播或出错
	 */
	private int getInfoFromServer(){
		int recId=-1;
		My_API myApi=new My_API();
		try {
			String response = myApi.getMyAccount(app.getUid());
			if (!MyGlobal.isStringNull(response)&&!response.equals("false")) {
				JSONObject obj = new JSONObject(response);
				String status="",ride_live_id="";
				if (obj.has("ride_status")) {
					status=obj.getString("ride_status");
				}
				 if (obj.has("ride_live_id")) {
					ride_live_id=obj.getString("ride_live_id");
				}
				if (status.equals("1")&&!MyGlobal.isStringNull(ride_live_id)&&MyGlobal.isNumeric(ride_live_id)) {
					//保存aid等信息到本地
					app.rideRec.createRideRec(app.getUid());
					recId=app.rideRec.getLatestRideRecId(app.getUid());
					if (recId>=0) {
						app.rideRec.setAid(ride_live_id, recId);
						String sRideName=getActivityTitle();
						setKml(sRideName);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			recId=-1;
		}
		return recId;
	}
	
	/**
	 * Returns null when the reply is empty, lacks "title" (getString throws and the exception is
	 * caught) or the call fails; setKml then falls back to a time stamp.
	 */
	private String getActivityTitle(){
		String title=null;
		try {
			String response=api.getLiveDetails(app.getUid());
			if (!MyGlobal.isStringNull(response)) {
				JSONObject obj =new JSONObject(response);
				title=obj.getString("title");
			}
		} catch (Exception e) {
			e.printStackTrace();
			title=null;
		}
		return title;
	}
	/**
	 * 建立无网络状况下行程
	 */
	private void startOfflineLive(){
		app.rideRec.createRideRec(app.getUid());
		int recId=app.rideRec.getLatestRideRecId(app.getUid());
		
		if (recId>=0) {
			
			String rideName=getCurrtTime();
			app.rideRec.setAid("0", recId);
			app.rideRec.setTitle(rideName, recId);
			setKml(rideName);
			isLiveStarted=true;
		}
	}
	/**
	 * Name is the user name followed by the time, or just the time. The server reply is taken as
	 * the live id only when it is numeric. On any other reply the ride still starts locally with
	 * live id "0", so a record is made on both branches.
	 */
	private void startPrivateRide(){
		//查找用户信息
		String sUserName=getUserName();
		String sRideName=null;
		if (!MyGlobal.isStringNull(sUserName)) {
			sRideName=sUserName+getCurrtTime();
		}
		else sRideName=getCurrtTime();
		
		String aid=null;
		String response = null;
		try {
			response = api.startPersonLive(null, app.getUid(),
					sRideName, sRideName, null, null, null, null, null, null, null,
					null, null);
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (!MyGlobal.isStringNull(response)&&MyGlobal.isNumeric(response)) {
			aid=response;
		}
		if (!MyGlobal.isStringNull(aid)&&!aid.equals("0")) {
			app.rideRec.createRideRec(app.getUid());
			int recId=app.rideRec.getLatestRideRecId(app.getUid());
			if (recId>=0) {
				app.rideRec.setAid(aid, recId);
				app.rideRec.setTitle(sRideName, recId);
				isLiveStarted=true;
				setKml(sRideName);
			}
			
		}
		else{
			app.rideRec.createRideRec(app.getUid());
			int recId=app.rideRec.getLatestRideRecId(app.getUid());
			if (recId>=0) {
				app.rideRec.setAid("0", recId);
				app.rideRec.setTitle(sRideName, recId);
				isLiveStarted=true;
				setKml(sRideName);
			}
		}
	}
	
	/**
	 * Creates the ride log if needed and names the track file after the ride, using a time stamp
	 * when the name is blank.
	 */
	private void setKml(String rideName) {
		if (app.rideLog==null) {
			app.initRideLog();
		}
		String sRideName=rideName;
		if (MyGlobal.isStringNull(sRideName)) {
			sRideName=getCurrtTime();
		}
		if (app.rideLog != null) {
			app.rideLog.setKmlName(sRideName, app.getUid());
		}
	}
	private String getUserName(){
		String userName=null;
		 My_API api= new My_API();
		 try {
			// Any failure, including a reply that is not valid JSON, returns null, so the caller
			// falls back to a time-only ride name.
			String response =api.get_my_accout(app.getUid());
			if (!MyGlobal.isStringNull(response)) {
				JSONObject jobj = new JSONObject(response);
				if (jobj != null && jobj.has("user_name")) {
					userName=jobj.getString("user_name");
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
			userName=null;
		}
		return userName;
	}
	/**
	 * Month, day, hour and minute with unit characters and no separators or year, used as a
	 * fallback ride name and title.
	 */
	private String getCurrtTime(){
		SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日HH时mm分");
		Date curDate = new Date(System.currentTimeMillis());
		String nowTime = formatter.format(curDate);
		return nowTime;
	}
	/**
	 * One shared client, used both from worker threads and from update's background fetch.
	 */
	private Article_API api=new Article_API();
	private String uid=null;
	private String aid="";
	/**
	 * Cleared on every resume and set by getActivityDetails; other screens read it through
	 * getActivityKml.
	 */
	private String activityKml=null;
	/**
	 * "aid" is required: getString throws when it is missing, and the whole reply is ignored. When
	 * the live belongs to an activity, the activity id is saved to the ride log and the activity's
	 * map is fetched.
	 */
	public void getAid() {
		try {
			String response = api.getLiveDetails(app.getUid());
			if (response != null && !response.equals("")) {
				JSONObject obj = new JSONObject(response);
				aid = obj.getString("aid");
				//如果加入了活动
				if (obj.has("activity_id")) {
					String activityId=obj.getString("activity_id");
					app.rideLog.setActivityId(obj.getString("activity_id"),app.getUid());
					//获取地图位置
					getActivityDetails(activityId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void is_or_openGPSSettings() {
		if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// 判断GPS服务是否开启
			GPS_open = true;
		} else {
			GPS_open = false;

		}

	}

	/**
	 * Order on return: background bitmap, dial view, cleared activity map, then update(), which
	 * re-registers the compass and may show the GPS dialog.
	 */
	@Override
	protected void onResume() {
		Log.i("onResume", "onResume");
		if (mWakeLock != null) {
			mWakeLock.acquire();
			Log.i("mWakeLock.isHeld()", mWakeLock.isHeld() + "");
		}
		setBackground();
		addZhizhen();
		activityKml=null;
		update();
		StatService.onResume(this);//百度统计/交互 核心代码：onResume方法
		super.onResume();
		
	}
	public String getActivityKml() {
		return activityKml;
	}
	/**
	 * Decodes a fresh bitmap on every resume because onPause recycles the previous one; if
	 * decoding runs out of memory, the frame is simply left without a background.
	 */
	private void setBackground(){
		if (fy!=null) {
			try{
			Bitmap bm= BitmapFactory.decodeResource(getResources(), R.drawable.img_dipan);
			BitmapDrawable bd=new BitmapDrawable(getResources(), bm);
			fy.setBackgroundDrawable(bd);
			}catch (OutOfMemoryError e) {
				System.gc();
			}
		}
	}
	/**
	 * The background is detached before its bitmap is recycled, so the view never draws a recycled
	 * bitmap; a failing cast is caught as a RuntimeException.
	 */
	private void releaseBackground(){
		try {
			if (fy!=null) {
				BitmapDrawable bd=(BitmapDrawable) fy.getBackground();
				fy.setBackgroundResource(0);
				if (bd!=null) {
					bd.setCallback(null);
					bd.getBitmap().recycle();
					System.gc();
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key press closes the screen; auto-repeat events go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Clears the service's location handler and the sensor listener, releases a held wake lock,
	 * then nulls instance so both refresh threads stop at their next check.
	 */
	@Override
	protected void onDestroy() {
		Log.i("onDestroy", "onDestroy"+alm.toString());
		MyService.locHandler=null;
		remove();
		if (mWakeLock != null&&mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.i("mWakeLock.isHeld()", mWakeLock.isHeld()+"");
		}
		instance=null;
		super.onDestroy();

	}
	@Override
	protected void onPause() {
		// Undoes onResume: releases any wake lock, recycles the background, frees and detaches the
		// dial.
		Log.i("onPause", "onPause");
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				mWakeLock.release();
			}
			Log.i("mWakeLock.isHeld()", mWakeLock.isHeld()+"");
		}
		releaseBackground();
		destoryZhizhen();
		// The compass listener is registered again by update() in onResume.
		remove();
		StatService.onPause(this);//百度统计/交互 核心代码：onPause方法
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		xiaozhunItem = menu.add(0, 1, 0, "校准").setIcon(
				R.drawable.campass_xiaozhuan);
		xiaozhunItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						AlertDialog dialog = new AlertDialog.Builder(
								DataActivity.this).create();
						dialog.setIcon(R.drawable.campass_small);
						dialog.setTitle("校准指南针");
						dialog.setMessage("站在一个开阔的地方，手机屏幕面向天空，在你的身前，拿着手机画8字的形状，画两次。再把手机的屏幕面向你自己，画8字，2次。这样就可以校准指南针了。然后点击'关闭'。");
						dialog.setButton("关闭", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						dialog.show();
						return false;
					}
				});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called after a ride ends. It zeroes the service's live values, sets its timer to OVER and
	 * calls callback so the service sees the change, then resets every counter and label.
	 * timerState returns to 0, so the next press starts a new ride.
	 */
	public void resetUI() {
		MyService.locHandler=null;
		MyService.nowSpeed = 0;
		MyService.nowAltitude = 0;
		MyService.MileageTotalInit = 0;
		start = true;
		avgSpeedTotal=0;
		nSpeedTick=0;
    	isGpsLocated=false;
    	MyService.timerState=MyService.OVER;
		BikeCeoApp.service.callback();
		
		totalMileageInit = 0;
		Now_Mileage.setText("0.0");
		tvStartPause.setText("开始");

		timerState = 0;
		TimingSec.setText("00");
		Log.d("TIMINGOOOO", "@@@@@@@@data time_on ride restUI 00:00:00 ");
		Log.d("sss", "timer_sec resetUI 00");
		TimingHM.setText("00:00:");
		Speed.setText("0.0");
		if (codeView!=null) {
			codeView.setSpeed(0);
		}
		Altitude.setText("0");
		Slope.setText("0°");
		Now_Mileage.setText("0.0");
		MILEAGE=0;
		Mileage.setText("0.0");
		Log.d("set@@@@@@@@", "set mileage 00"+MIlEAGE);
		can_cancle = false;
		topSpeed=0;
		avgSpeed=0;
		tvTopSpeed.setText(df2.format(topSpeed));
		tvAvgSpeed.setText(df2.format(avgSpeed));
		showLocState();
	    setButtons(false);
	}

	// 0: 未开始, 1: 计时中, 2: 暂停
	private int timerState = 0;
	
	public int getTimerState() {
		return timerState;
	}
	/**
	 * Changes only the local state; unlike startTiming and pauseTiming it does not tell the
	 * service.
	 */
	public void setIimerState(int state){
		timerState=state;
	}
	/**
	 * Sets local state 2 and the service's PAUSE, then calls callback so the service stops its
	 * clock; the button then offers to resume.
	 */
	public void pauseTiming() {
		timerState = 2;
		MyService.timerState = MyService.PAUSE;
		Log.i("playMode", "" + MyService.timerState);
		BikeCeoApp.service.callback();
		tvStartPause.setText("恢复");
		start = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	/**
	 * Sets local state 1 and the service's START, then calls callback so the service runs its
	 * clock; MyRunnable then refreshes the clock each second.
	 */
	public void startTiming() {
		timerState = 1;
		MyService.timerState = MyService.START;
		BikeCeoApp.service.callback();
		tvStartPause.setText("暂停");
		start = false;
	}

	private boolean start = true;
    /**
     * Runs once a second while timing. When the service's second counter i2 is 0 it shows i,
     * otherwise i2. Seconds times 1000, minus the raw offset, formatted as HH:mm:ss in the default
     * zone, gives the elapsed time. Example: 3725 s reads "01:02:05", so the hour-minute view
     * shows "01:02:" and the seconds view "05".
     */
    Handler myhandler = new Handler() {
		@Override
		@SuppressLint("SimpleDateFormat")
		public void handleMessage(android.os.Message statu) {
			super.handleMessage(statu);
			SimpleDateFormat sDateFormat= new SimpleDateFormat("yyyy");
			SimpleDateFormat sDateFormat2 =new SimpleDateFormat("MM dd");
			SimpleDateFormat weekDay= new SimpleDateFormat("E");
			SimpleDateFormat amPm =new SimpleDateFormat("aaa");
			SimpleDateFormat hourMinute =new SimpleDateFormat("hh:mm");
			Date d1=new Date();
			String year=sDateFormat.format(d1);
			String day=sDateFormat2.format(d1);
			String week=weekDay.format(d1);
			 String am=amPm.format(d1);
			 String timeStr=hourMinute.format(d1);
			 String.format("%s.%s %s %s %s", year,day,week,am,timeStr);
				if (MyService.i2==0) {
					nowTimming=MyService.i;
					SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
					String time = sdf2.format(nowTimming * 1000
							- TimeZone.getDefault().getRawOffset());
					String[] times = time.split(":");
					if (times.length==3) {
						TimingHM.setText(times[0] + ":" + times[1] + ":");
						TimingSec.setText(times[2]);
						Log.d("TIMINGOOOO",
								"@@@@@@@@data time_on riding " + time);
					}
				}
				else{
					nowTimming=MyService.i2;
					SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
					String time = sdf2.format(MyService.i2 * 1000
							- TimeZone.getDefault().getRawOffset());
					String[] times = time.split(":");
					if (times.length==3) {
						TimingHM.setText(times[0] + ":" + times[1] + ":");
						TimingSec.setText(times[2]);
						Log.d("TIMINGOOOO",
								"@@@@@@@@data time_on ride finish " + time);
					}
				}
		}
	};
	/**
	 * Elapsed ride seconds, restored from the log in update, copied from the service each second
	 * and written back by saveTiming.
	 */
	private double nowTimming=0;
	DecimalFormat df = new DecimalFormat("###");
	/**
	 * One decimal with at least one integer digit: 0 shows "0.0" and 12.34 shows "12.3".
	 */
	DecimalFormat df2 = new DecimalFormat("###0.0");

	private float totalMileageInit = 0;
	private float topSpeed=0;
	private float avgSpeed=0;
	private int nSpeedTick=0;
	private float avgSpeedTotal=0;

	int satelliteCount=0;

	float podutotal = 0;
	String PODUStr = "0";

	/**
	 * Stores the current clock in the ride log so the finish paths read an up-to-date route time.
	 */
	public void saveTiming() {
		if (app.rideLog != null) {
			app.rideLog.setTime(app.getUid(), (float)nowTimming);
		}
	}
	/**
	 * The activity's "kml" field is itself a JSON array string; only its first entry's "url" is
	 * kept. Empty or "[]" values leave activityKml null.
	 */
	private void getActivityDetails(String activityId){
		String response=null;
		try {
			Activity_API api=new Activity_API();
			response=api.get_activity_by_aid(activityId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		//如果返回值不为空，则解析response串
		if (response!=null&&!response.equals("false")) {
			try {
				JSONObject localJSONObject = new JSONObject(response);
				String kml=localJSONObject.getString("kml");
				if (kml!=null&&!kml.equals("")&&!kml.equals("[]")) {
					JSONArray kmlArray=new JSONArray(kml);
					JSONObject kmlJsonObject=kmlArray.getJSONObject(0);
					activityKml=kmlJsonObject.getString("url");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static float speed = 0;
	private float podu=0;

	/**
	 * values[0] is the azimuth in degrees, offset by 90 before use. The image rotates about its
	 * centre from the last angle to the negated value over 200 ms. Example: azimuth 180 gives 90,
	 * so the needle turns to -90 and that becomes the start of the next turn.
	 */
	public  class sensorListener implements SensorEventListener{

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
				float degree = event.values[0] - 90;
				RotateAnimation ra = new RotateAnimation(currentDegree,
						-degree, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				ra.setDuration(200);// 设置动画显示时间
				img.startAnimation(ra);
				currentDegree = -degree;
			}
		}
	}
}
