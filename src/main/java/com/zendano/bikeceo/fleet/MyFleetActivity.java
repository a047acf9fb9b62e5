/*
 * Hosts a two-tab screen for the user's fleets: tab 0 shows TeamActivity for the current uid and
 * tab 1 shows FleetDetailsActivity. Two custom buttons switch tabs and swap the strip background
 * and text colours. A shared action button, shown only on tab 1, either dissolves the current
 * fleet or opens FleetCreateActivity, depending on FleetDetailsActivity.instance.hasChedui. The
 * static instance field lets FleetCreateActivity relabel that button after a fleet is made.
 */
package com.zendano.bikeceo.fleet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.zendano.R;
import com.zendano.bikeceo.BaseTabActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;

/**
 * 我的车队activity
 * 
 */
public class MyFleetActivity extends BaseTabActivity {

	/**
	 * Set in onCreate so FleetCreateActivity can refresh the button label. It is null while no
	 * instance of this activity exists.
	 */
	public static MyFleetActivity instance = null;
	
	private Button btnPublishAcitivity = null;
	private Button btnjoinActivity = null;
	private Button btnReturn = null;
	private Button btnDel = null;

	BikeCeoApp app = null;

	private String uid = null;

	/**
	 * 选项卡
	 */
	private LinearLayout lyTab = null;

	private TabHost tabhost = null;
	private TabHost.TabSpec spec = null;
	
	/**
	 * 标记调用当前activity的是否是首页
	 */
	private boolean isHomepage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_fleet);
		
		instance = this;
		
		app = (BikeCeoApp) getApplication();
		
		lyTab = (LinearLayout) findViewById(R.id.ly_tabs_chedui);
		
		btnReturn = (Button) findViewById(R.id.btn_mychedui_return);
		btnDel = (Button) findViewById(R.id.btn_fleet_details_del);
		
		btnPublishAcitivity = (Button) findViewById(R.id.mypublish_chedui);
		btnjoinActivity = (Button) findViewById(R.id.myjoin_chedui);
		

		// uid starts null, so at this point it is always read from the application before initTabs
		// passes it to the first tab.
		if (MyGlobal.isStringNull(uid)) {
			uid = app.getUid();
		}
		
		initTabs();
		btnPublishAcitivity.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Index 1 is FleetDetailsActivity, the second tab added in initTabs; the action
				// button is relabelled and made visible only on this tab.
				tabhost.setCurrentTab(1);
				lyTab.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_tab_mine1));
				if (btnPublishAcitivity != null) {
					btnPublishAcitivity.setTextColor(Color.rgb(0, 0, 0));
				}
				if (btnjoinActivity != null) {
					btnjoinActivity.setTextColor(Color.rgb(255, 255, 255));
				}
				setButton();
				btnDel.setVisibility(Button.VISIBLE);
			}
		});
		btnjoinActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabhost.setCurrentTab(0);
				lyTab.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_tab_mine0));
				if (btnPublishAcitivity != null) {
					btnPublishAcitivity.setTextColor(Color.rgb(255, 255, 255));
				}
				if (btnjoinActivity != null) {
					btnjoinActivity.setTextColor(Color.rgb(0, 0, 0));
				}
				setButton();
				// On the team tab the action button is removed from the layout entirely.
				btnDel.setVisibility(Button.GONE);
			}
		});
		
		//返回
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing until the details tab has created its activity. After that it
				// deletes the fleet if one exists, or otherwise opens the create screen.
				if (FleetDetailsActivity.instance != null) {
					if (FleetDetailsActivity.instance.hasChedui)
						FleetDetailsActivity.instance.tryDelFleet();
					else {
						Intent intent = new Intent(MyFleetActivity.this, FleetCreateActivity.class);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * 重置所有选项卡的字体颜色
	 */
	private void resetTabs() {
		if (lyTab != null) {
			if (btnjoinActivity != null) {
				btnjoinActivity.setTextColor(Color.rgb(255, 255, 255));
			}
			if (btnPublishAcitivity != null) {
				btnPublishAcitivity.setTextColor(Color.rgb(255, 255, 255));
			}
		}
	}
	
	/**
	 * Reads FleetDetailsActivity.instance; until that tab's activity exists the label stays, and
	 * the tab sets it once it has loaded.
	 */
	public void setButton() {
		if (FleetDetailsActivity.instance == null)
			return;
		if (FleetDetailsActivity.instance.hasChedui)
			btnDel.setText("解散车队");
		else 
			btnDel.setText("创建车队");
	}

	private void initTabs() {
		// The order of addTab calls fixes the indexes the buttons use: TeamActivity is 0 and
		// receives the uid extra, and FleetDetailsActivity is 1. Tab 0 is shown first.
		tabhost = this.getTabHost();
		Intent intent = new Intent(this, TeamActivity.class);
		intent.putExtra("uid", uid);
		spec = tabhost.newTabSpec("tag1").setIndicator("").setContent(intent);
		tabhost.addTab(spec);

		intent = new Intent(this, FleetDetailsActivity.class);
		spec = tabhost.newTabSpec("tag2").setIndicator("").setContent(intent);
		tabhost.addTab(spec);
		tabhost.setCurrentTab(0);
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference only while it still points at this activity, so a newer
		// instance registered in the meantime is kept.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * 捕获后退事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press is consumed and does nothing, so this screen closes only through the
		// return button; repeated key events fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
