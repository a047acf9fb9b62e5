/*
 * Hosts two tabs of the same list screen for one uid: the first tab passes type 1 and the second
 * type 0. The two header buttons switch tabs and swap the header background and text colours to
 * mark the selection. The uid comes from the launching intent, or from the application when the
 * intent has none.
 */
package com.zendano.bikeceo.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.BaseTabActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;

/**
 * 两个tab，Tab资源均为MyHuodongListActivity
 */
public class MyHuodongActivity extends BaseTabActivity {
	private Button btnPublishAcitivity = null;
	private Button btnjoinActivity = null;
	private Button btnReturn = null;
	BikeCeoApp app = null;
	private String uid = null;
	private LinearLayout lyTab = null;
	private TabHost tabhost = null;
	private TabHost.TabSpec spec = null;
	private boolean isHomepage = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_huodong);
		app = (BikeCeoApp)getApplication();
		uid = getIntent().getStringExtra("uid");
		// Callers from a home page set this to change only the title text.
		isHomepage = getIntent().getBooleanExtra("is_homepage", false);
		if( MyGlobal.isStringNull(uid) )
			uid = app.getUid();
		
		lyTab = (LinearLayout) findViewById(R.id.ly_tabs_huodong);
		btnReturn = (Button) findViewById(R.id.btn_myhuodong_return);
		btnPublishAcitivity = (Button) findViewById(R.id.mypublish_activity);
		btnjoinActivity = (Button) findViewById(R.id.myjoin_activity);
		if( isHomepage ) {
			TextView title = (TextView) findViewById(R.id.tv_myhuodong_title);
			title.setText("活动");
		}
		
		initTabs();
		
		btnPublishAcitivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects the second tab, the one started with type 0. The selected button gets
				// black text and the other white.
				tabhost.setCurrentTab(1);
				lyTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_mine1));
				if( btnPublishAcitivity != null )
					btnPublishAcitivity.setTextColor(Color.rgb(0, 0, 0));
				if( btnjoinActivity != null )
					btnjoinActivity.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		
		btnjoinActivity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selects the first tab (type 1), which initTabs also opens by default.
				tabhost.setCurrentTab(0);
				lyTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_mine0));
				if( btnjoinActivity != null )
					btnjoinActivity.setTextColor(Color.rgb(0, 0, 0));
				if( btnPublishAcitivity != null )
					btnPublishAcitivity.setTextColor(Color.rgb(255, 255, 255));
			}
		});
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Sets both tab buttons to white text, so neither is marked as selected.
	 */
	private void resetTabs() {
		if( lyTab != null ){
			if( btnjoinActivity != null )
				btnjoinActivity.setTextColor(Color.rgb(255, 255, 255));
			if( btnPublishAcitivity != null )
				btnPublishAcitivity.setTextColor(Color.rgb(255, 255, 255));
		}	
	}
	
	private void initTabs() {
		tabhost = getTabHost();
		
		Intent intent = new Intent(this, MyHuodongListActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("uid", uid);
		// Empty indicators because the header buttons, not the TabHost's own tab widgets, switch
		// the tabs.
		spec = tabhost.newTabSpec("tag1").setIndicator("").setContent(intent);
		tabhost.addTab(spec);
		
		Intent intent3 = new Intent(this, MyHuodongListActivity.class);
		intent3.putExtra("type", 0);
		intent3.putExtra("uid", uid);
		spec = tabhost.newTabSpec("tag2").setIndicator("").setContent(intent3);
		tabhost.addTab(spec);
		
		tabhost.setCurrentTab(0);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( (keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0 ) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
