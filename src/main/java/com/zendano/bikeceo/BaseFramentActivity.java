/*
 * Base FragmentActivity that keeps location tracking tied to whether the app is in the foreground,
 * using the isActive flag held on BikeCeoApp and shared with the other base screen classes.
 * onStart makes sure the main service is running, by class name, and on the first start after the
 * app was in the background sets the flag and starts location. onStop checks the process
 * importance; once the app is no longer foreground it clears the flag and, unless the riding state
 * is 1, sets MyService.GPSOpen to false and stops location.
 */
package com.zendano.bikeceo;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.service.MyService;

import java.util.List;

/**
 * 基类FrmentActivity
 * */
public class BaseFramentActivity extends FragmentActivity {

	@Override
	protected void onStart() {
		BikeCeoApp mApp=(BikeCeoApp)getApplication();
		// Running this on every start restarts a main service the system has stopped whenever a
		// screen returns.
		if(!isMainServiceExisted())
		{
			mApp.startService();
		}
		// Because the flag is application-wide, switching between screens of the app does not
		// start location a second time.
		if(!mApp.isActive)
		{
			// app 从后台唤醒，进入前台 			
			Log.d("", "进入台前 frame");
			mApp.isActive = true;
			
			// 启动位置服务
			if(mApp!=null){
				mApp.startLocation();
			}
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BikeCeoApp mApp=(BikeCeoApp)getApplication();
		
		// The outgoing screen stops after the incoming one has started, so an in-app transition
		// still sees the process as foreground here.
		if(!isAppOnForeground())
		{
			// app 进入后台
			if(mApp.isActive)
			{
				Log.d("", "进入台后 frame");
				mApp.isActive = false;
				if(mApp==null) {
					return;
				}
				// 未在骑行状态，则关闭定位
				if(mApp.getRidingState()!=1)
				{
					// Riding state 1 skips this block, so location keeps running in the
					// background; e.g. state 0 clears the GPS flag and stops location.
					MyService.GPSOpen = false;
					mApp.stopLocation();
				}
			}
		}
	}	
	
	/**
	 * 程序是否在前台运行
	 * 
	 * @return
	 */
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device

		boolean result = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		if (appProcesses == null) {
			return result;
		}

		// For example, if the app's process is listed at a lower importance than
		// IMPORTANCE_FOREGROUND, the loop ends without a match and false is returned.
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 程序是否在运行
	 * @return
	 */
	public boolean isAppRunning() {
		// Returns a list of application processes that are running on the
		// device

		boolean result = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();

		if (appProcesses == null) {
			return result;
		}

		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)) {
				result = true;
				break;
			}
		}
		return result;
	}	    

	public boolean isMainServiceExisted() {
		boolean haveRunningService = false;
		ActivityManager activityManger = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManger
				.getRunningServices(Integer.MAX_VALUE);
		// An empty service list returns false without scanning.
		if (serviceList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			RunningServiceInfo serviceInfo = serviceList.get(i);
			ComponentName serviceName = serviceInfo.service;
			if (serviceName.getClassName().equals("com.zendano.bikeceo.common.MainService")) {
				haveRunningService = true;
				break;
			}
		}
		return haveRunningService;
	}
}
