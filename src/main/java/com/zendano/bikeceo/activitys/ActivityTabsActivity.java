/*
 * Hosts three screens in a TabHost: activity home, live and trip. The tab indicators are left
 * empty, and three custom buttons in a strip switch between tabs instead. Each click first resets
 * every button to white text and clears the strip background. It then sets the strip image for the
 * chosen tab, makes that button's text black and selects the tab. The back key asks for
 * confirmation before finishing and calling the app's exitApp.
 */
package com.zendano.bikeceo.activitys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.zendano.R;
import com.zendano.bikeceo.BaseTabActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.live.LiveActivity;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.bikeceo.trip.TripHomeActivity;

public class ActivityTabsActivity extends BaseTabActivity
{
	
	public static ActivityTabsActivity instance = null;
	
	private TabHost tabhost;
	private TabWidget tabWidget;
	private TabHost.TabSpec spec;
	/**
	 * Strip backgrounds indexed by tab, 0 to 2, in the order the buttons map to tabs.
	 */
	private int []drawResource= { R.drawable.bg_tab0_0,
			R.drawable.bg_tab0_1,R.drawable.bg_tab0_2};
	
	private Button btnTabActivtiy = null;
	private Button btnTabLive = null;
	private Button btnTabLvtu = null;
	private LinearLayout lyTab = null;
			
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_activity);
			
		instance = this;
		initView();
	}
	
	private void initView()
	{
		lyTab = (LinearLayout) findViewById(R.id.ly_tabs_activity);
		btnTabActivtiy = (Button) findViewById(R.id.btn_tab_activity);
		btnTabLive = (Button) findViewById(R.id.btn_tab_live);
		btnTabLvtu = (Button) findViewById(R.id.btn_tab_lvtu);
		MyListener listener = new MyListener();
		btnTabActivtiy.setOnClickListener(listener);
		btnTabLive.setOnClickListener(listener);
		btnTabLvtu.setOnClickListener(listener);
		
		initTabs();
	}
	
	/**
	 * Scales button widths from a 640-pixel design to the real screen width. On a 1080-pixel
	 * screen, live gets 242/640*1080 = 408.375, truncated to 408. Height is 60 times density, e.g.
	 * 120 at 2.0. Each later button's left margin shrinks by 25/640 of the width, about 42 px
	 * there, so the buttons overlap.
	 */
	private void reMeasurePos()
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		float densityDpi = dm.density; //0.75  1.0 1.5 2.0
		
		int iPixWidth = dm.widthPixels;
		
		int iResWidth = 640;
		float wm = 234.0f;
		float wlive = 242.0f;
		float wlvtu = 214.0f;
		float knightGap = 25.0f;
		int iPixWm = (int)(wm/iResWidth * iPixWidth);
		int iPixLive = (int)(wlive/iResWidth * iPixWidth);
		int iPixLvtu = (int)(wlvtu/iResWidth * iPixWidth);
		
		RelativeLayout.LayoutParams relaFlag0 = (RelativeLayout.LayoutParams) btnTabActivtiy.getLayoutParams();
		relaFlag0.width = iPixWm + 0;
		relaFlag0.height = (int)(60 * densityDpi);
		btnTabActivtiy.setLayoutParams(relaFlag0);
		
		RelativeLayout.LayoutParams relaFlag1 = (RelativeLayout.LayoutParams) btnTabLive.getLayoutParams();
		relaFlag1.width = iPixLive + 0;
		relaFlag1.leftMargin = (int)(relaFlag1.leftMargin - (knightGap / iResWidth * iPixWidth));  
		relaFlag1.height = (int)(60 * densityDpi);
		btnTabLive.setLayoutParams(relaFlag1);
		
		RelativeLayout.LayoutParams relaFlag2 = (RelativeLayout.LayoutParams) btnTabLvtu.getLayoutParams();
		relaFlag2.width = iPixLvtu + 0;
		relaFlag2.leftMargin = (int)(relaFlag2.leftMargin - (knightGap / iResWidth * iPixWidth)); 
		relaFlag2.height = (int)(60 * densityDpi);
		btnTabLvtu.setLayoutParams(relaFlag2);
				
	}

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
	protected void onPostResume()
	{
		super.onPostResume();
		
	}
	
	@Override
	protected void onDestroy()
	{
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	class MyListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Resetting first leaves only the clicked button in black.
			resetTabs();
			if (v == btnTabActivtiy)
			{
				lyTab.setBackgroundDrawable(getResources().getDrawable(
						drawResource[0]));
				if (btnTabActivtiy != null) {
					btnTabActivtiy.setTextColor(Color.rgb(0, 0, 0));
				}
				tabhost.setCurrentTab(0);
			}else if (v == btnTabLive)
			{
				lyTab.setBackgroundDrawable(getResources().getDrawable(
						drawResource[1]));
				if (btnTabLive != null) {
					btnTabLive.setTextColor(Color.rgb(0, 0, 0));
				}
				tabhost.setCurrentTab(1);
			}else if (v == btnTabLvtu)
			{
				lyTab.setBackgroundDrawable(getResources().getDrawable(
						drawResource[2]));
				if (btnTabLvtu != null) {
					btnTabLvtu.setTextColor(Color.rgb(0, 0, 0));
				}
				tabhost.setCurrentTab(2);
			}		
		}
	}
	
	private void resetTabs()
	{
		// Does nothing until initView has found the strip. An OutOfMemoryError while changing
		// backgrounds is printed and the reset stops there.
		if (lyTab != null) {
			try {
				lyTab.setBackgroundDrawable(null);
				if (btnTabActivtiy != null) {
					btnTabActivtiy.setTextColor(Color.rgb(255, 255, 255));
				}

				lyTab.setBackgroundDrawable(null);
				if (btnTabLive != null) {
					btnTabLive.setTextColor(Color.rgb(255, 255, 255));
				}

				lyTab.setBackgroundDrawable(null);
				if (btnTabLvtu != null) {
					btnTabLvtu.setTextColor(Color.rgb(255, 255, 255));
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

		}
	}
	
	private void initTabs()
	{
		tabhost = getTabHost();

		// Each tab hosts a whole activity through an Intent; the tags only tell the tabs apart.
		spec = tabhost.newTabSpec("tag1").setIndicator("")
				.setContent(new Intent(this, ActivityHomeActivity.class));
		tabhost.addTab(spec);

		spec = tabhost.newTabSpec("tag2").setIndicator("")
				.setContent(new Intent(this, LiveActivity.class));
		tabhost.addTab(spec);

		spec = tabhost.newTabSpec("tag3").setIndicator("")
				.setContent(new Intent(this, TripHomeActivity.class));
		tabhost.addTab(spec);

		// Opens on the third tab, TripHomeActivity.
		tabhost.setCurrentTab(2);
		tabWidget = tabhost.getTabWidget();

		tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String arg0) {
				
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet;
		// Only the first back press opens the dialog and is consumed. Repeated key events go to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			exit();
			bRet = true;
		}else{
			bRet = super.onKeyDown(keyCode, event);
		}
		return bRet;
	}
	
	private void exit(){
		AlertDialog.Builder alert_exit = new AlertDialog.Builder(this);
		alert_exit.setMessage("确认退出吗？");
		alert_exit.setTitle("提示");
		alert_exit.setPositiveButton("确认",
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
						// Sets the login screen's flag before finishing, then asks the application
						// object to exit.
						MyLogin.have_StartAmanation = true;
						
						//退出app，让app结束。
						finish();//此方法是结束当前的activitys
						BikeCeoApp app = (BikeCeoApp) (ActivityTabsActivity.this).getApplication();
						if (app != null) {
							app.exitApp();
						}
					}
				});
		// Cancel passes no listener, so it just closes the dialog.
		alert_exit.setNegativeButton("取消", null);
		alert_exit.show();
	}

}
