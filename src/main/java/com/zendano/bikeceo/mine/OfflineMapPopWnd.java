/*
 * Popup screen that confirms a download or a deletion for the city the host stored in
 * startDownloadWnd. The deleteable extra decides which action the main button performs and
 * relabels it. onStartPauseBtn and onCancleBtn act on OfflineMapActivity's selected city, notify
 * the list screens that exist, and close. On mobile data it shows a cost warning, and it sizes its
 * window to the screen minus the status bar.
 */
package com.zendano.bikeceo.mine;

import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;

/**
 * 离线地图-弹出窗口-开始or删除
 */
public class OfflineMapPopWnd extends BaseActivity{

	private TextView tvTips = null;
	private Button btnStart = null;
	private ConnectivityManager connectivityManager = null;
	private boolean isDelteBtnVisible = true;		//是否显示删除按钮
	/**
	 * (non-Javadoc)
	 * 系统返回
	 * @param savedInstanceState
	 * @see com.zendano.bikeceo.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_offlinemap);
		// Defaults to true, so without the extra the button deletes.
		isDelteBtnVisible = getIntent().getBooleanExtra("deleteable", true);
		init();
	}
	
	/**
	 * 初始化方法
	 */
	private void init(){
		tvTips = (TextView) findViewById(R.id.tv_offline_map_tips);
		btnStart = (Button) findViewById(R.id.btn_pop_offline_map_start);
		if(isDelteBtnVisible){
			btnStart.setText("删除");
		}
		reSetWindowSize();
		checkNetType();
	}
	
	/**
	 * 检测当前网络状态
	 */
	private void checkNetType(){
		connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 
		// With no active network, or on Wi-Fi, the tip keeps its layout text.
		if(activeNetInfo == null){
			return;
		}
		if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){

		}else if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE){
			tvTips.setText("您目前所处的环境是流量网络,下载离线地图将产生大量费用,可以切换到WIFI环境下载");
		}
	}
	
	/**
	 * 根据屏幕高度,设置高度
	 */
	private void reSetWindowSize(){
    	Rect frame = new Rect();
    	getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);   
    	int statusBarHeight = frame.top;   
          
    	DisplayMetrics dm = new DisplayMetrics();   
    	getWindowManager().getDefaultDisplay().getMetrics(dm);   
    	int iPixHeigh = dm.heightPixels;
    	int iPixWidth = dm.widthPixels;
    	WindowManager.LayoutParams params = getWindow().getAttributes();
    	// Example: a 1920-pixel-high screen with a 72-pixel status bar gives a window height of
    	// 1848 at full width.
    	params.height = iPixHeigh - statusBarHeight;
    	params.width = iPixWidth;
    	getWindow().setAttributes(params);  
	}
	
	/**
	 * 删除或者开始	
	 * @param v
	 */
	public void onStartPauseBtn(View v){
		if(isDelteBtnVisible){		//删除
			if (OfflineMapActivity.instance != null) {
				//删除城市离线地图
				OfflineMapActivity.instance.removeSelectCity();
				if(OfflineMapDownloadedActivity.instance != null){
					OfflineMapDownloadedActivity.instance.getAllDownloadingCitys();
				}
			}
		}else{
			//开始下载该离线地图
			if(OfflineMapActivity.instance != null){
				// Starts the selected city, or queues it behind the one already running.
				OfflineMapActivity.instance.startDownloading();
			}
			if(OfflineMapDownloadedActivity.instance != null){
				OfflineMapDownloadedActivity.instance.updateUI();
			}
		}
		if(OfflineMapAllActivity.instance != null){
			OfflineMapAllActivity.instance.updateSelectGroup();
		}
		finish();
	}
	
	/**
	 * 取消按钮
	 * @param v
	 */
	public void onCancleBtn(View v){
		if(OfflineMapActivity.instance != null){
			// Drops the stored choice so the host does not keep a city the user declined.
			OfflineMapActivity.instance.resetSelectCity();
		}
		finish();
	}
}
