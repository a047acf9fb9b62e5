package com.zendano.bikeceo.common;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.zendano.aidl.ClockControl;
import com.zendano.bikeceo.fleet.TeamActivity;
import com.zendano.bikeceo.tools.XKml;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.My_API;
import com.zendano.sdk.OEUR_API;
import com.zendano.service.MyService;

import org.json.JSONObject;

import java.io.File;

/**
 * 应用程序对象: 登录用户、骑行状态、定位、后台服务
 */
public class BikeCeoApp extends Application {

	public static final String VERSION = "2.15";
	private static final String APP_DIR = "/mnt/sdcard/BikeCeo";
	private static final String CONTENT_URI_MYLOGIN = "content://com.zendano.dal.MyContentProvider/mylogin";

	public static BikeCeoApp mApp = null;
	public static ContentResolver contentResolver = null;
	public static MyService service = null;
	public static ClockControl clockControl = null;

	public RideLog rideLog = null;
	public RecDataUtils rideRec = null;
	public AMapLocation locLast = null;
	public AMapLocation locGPS = null;
	public AMapLocationListener locListener = null;
	public boolean isActive = false;
	public boolean isVersionSetted = false;
	public boolean bAppExiting = false;
	public int msgCount = 0;
	public int updateMileageState = 0;
	public int iWritePointFlag = 0;
	public String sPointName = null;
	public String offlineDir = null;

	private String uid = null;
	private String routeKml = "";
	private XKml xkml = null;
	private LocationManagerProxy locManager = null;
	private SharedPreferences prefs;

	private ServiceConnection musicConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			clockControl = ClockControl.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			clockControl = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		contentResolver = getContentResolver();
		prefs = getSharedPreferences("bikeceo_app", Context.MODE_PRIVATE);
		Cursor cursor = contentResolver.query(Uri.parse(CONTENT_URI_MYLOGIN), new String[] { "uid" }, null, null, "id");
		if (cursor != null) {
			if (cursor.moveToLast())
				uid = cursor.getString(0);
			cursor.close();
		}
		init();
	}

	/** The ride stores and the app's folders; a start after 退出 lets MainService's loops run again. */
	public void init() {
		bAppExiting = false;
		initRideLog();
		initRideRec();
		for (String dir : new String[] { "/data/kml", "/data/temp", "/data/cache/imgs", "/temp" })
			new File(APP_DIR + dir).mkdirs();
	}

	public void initRideLog() {
		if (rideLog == null)
			rideLog = new RideLog(contentResolver);
	}

	public void initRideRec() {
		if (rideRec == null)
			rideRec = new RecDataUtils(contentResolver);
	}

	/** The local record of a live just started, as DataActivity makes it; footprints are kept under it. */
	public void newRideRec(String aid, String title) {
		initRideRec();
		rideRec.createRideRec(uid);
		int recId = rideRec.getLatestRideRecId(uid);
		if (recId >= 0) {
			rideRec.setAid(aid, recId);
			rideRec.setTitle(title, recId);
		}
	}

	public String getAppDir() {
		return APP_DIR;
	}

	public XKml getXkml() {
		if (xkml == null)
			xkml = new XKml();
		return xkml;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String suid) {
		Uri uri = Uri.parse(CONTENT_URI_MYLOGIN);
		contentResolver.delete(uri, null, null);
		ContentValues values = new ContentValues();
		values.put("uid", suid);
		contentResolver.insert(uri, values);
		uid = suid;
		TeamActivity.needFresh = true; // another rider: whether one has a team is asked again
	}

	public void deleteUid() {
		contentResolver.delete(Uri.parse(CONTENT_URI_MYLOGIN), null, null);
		uid = null;
		TeamActivity.needFresh = true;
	}

	public void setRembPwd(boolean remember) {
		prefs.edit().putBoolean("remember", remember).commit();
	}

	public boolean isPwdRembed() {
		return prefs.getBoolean("remember", false);
	}

	public void clearPwd() {
		setRembPwd(false);
	}

	public int getRidingState() {
		initRideLog();
		return rideLog.getState(uid);
	}

	public void setRidingState(int state) {
		initRideLog();
		rideLog.setState(state, uid);
	}

	public int getReportLoc() {
		return prefs.getInt("report_loc", 1);
	}

	public void setReportLoc(int report) {
		prefs.edit().putInt("report_loc", report).commit();
	}

	public void SetRouteKml(String path) {
		routeKml = path;
	}

	public String getRouteKml() {
		return routeKml;
	}

	/** MainService for positions and messages, MyService for the ride timer and music. */
	public void startService() {
		startService(new Intent(this, MainService.class));
		if (clockControl == null)
			bindService(new Intent(this, MyService.class), musicConn, Context.BIND_AUTO_CREATE);
	}

	public void startLocation() {
		if (locListener == null)
			return;
		if (locManager == null)
			locManager = LocationManagerProxy.getInstance(this);
		locManager.requestLocationUpdates("lbs", 2000, 10, locListener);
	}

	public void stopLocation() {
		if (locManager != null && locListener != null)
			locManager.removeUpdates(locListener);
	}

	public void reStartLocation() {
		stopLocation();
		startLocation();
	}

	/** Tells the server the app's version; a "true" answer ends MainService's retries. */
	public void setVersion(boolean isStart) {
		try {
			String ret = new OEUR_API().setApiVersion(null, null, uid, isStart ? "1" : "0", VERSION);
			isVersionSetted = "true".equals(ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The riding state as the server knows it: {"ride_state":1,"aid":...} while the user rides a
	 * live or an event. Offline the local state stays.
	 */
	public void getStatusFromServer() {
		if (MyGlobal.isStringNull(uid))
			return;
		try {
			JSONObject status = new JSONObject(new My_API().getMyStatus(uid));
			int state = status.getInt("ride_state");
			setRidingState(state);
			if (state == 1)
				rideLog.setActivityId(status.getString("aid"), uid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On start: an event ride that the server has ended meanwhile is finished here and its mileage
	 * sent. Always answers the handler with message 1.
	 */
	public void checkMyStatus(final Handler h) {
		new Thread() {
			@Override
			public void run() {
				updateMileageState = 0;
				if (getRidingState() == 1 && !"-1".equals(rideLog.getActivityId(uid))) {
					getStatusFromServer();
					if (getRidingState() == 0) {
						getRouteData();
						updateMileage();
						clearLiveInf();
					}
				}
				h.sendEmptyMessage(1);
			}
		}.start();
	}

	public void getRouteData() {
		initRideLog();
		rideLog.getData(uid);
	}

	/** Sends the finished event ride to the server: updateMileageState 1 when it took it, else -1. */
	public void updateMileage() {
		updateMileageState = -1;
		try {
			String ret = new Activity_API().updateMyMilleage(rideLog.getActivityId(uid), uid,
					String.valueOf(rideLog.getMileage() * 1000), String.valueOf(rideLog.getRouteTime()),
					String.valueOf(rideLog.getTopSpeed()), String.valueOf(rideLog.getAvgSpeed()),
					String.valueOf(rideLog.getMinAltitude()), String.valueOf(rideLog.getMaxAltitude()),
					APP_DIR + "/data/kml/" + rideLog.getKmlName(uid) + ".kml");
			if ("true".equals(ret))
				updateMileageState = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clearLiveInf() {
		rideLog.setActivityId("-1", uid);
		routeKml = "";
	}

	public void updatePushIds(final String channelId, final String userId) {
		if (MyGlobal.isStringNull(uid))
			return;
		new Thread() {
			@Override
			public void run() {
				try {
					new My_API().updateBaiduPushToken(uid, "android", userId, channelId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void exitApp() {
		bAppExiting = true;
		stopLocation();
		stopService(new Intent(this, MainService.class));
		if (clockControl != null) {
			unbindService(musicConn);
			clockControl = null;
		}
	}
}
