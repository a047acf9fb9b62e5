/*
 * Hosts three child search screens (trips, activities, users) in a TabHost and switches between
 * them with custom buttons instead of tab indicators. The "type" extra picks the starting tab and
 * selectTab tracks the current one. A search, whether from the "key" extra or the search button,
 * goes to the static instance of the selected child activity. That child receives nothing if its
 * instance is still null when the search is started.
 */
package com.zendano.bikeceo.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseTabActivity;
import com.zendano.bikeceo.common.MyGlobal;

public class LookupTabActivity extends BaseTabActivity {

	/**
	 * Set in onCreate and cleared in onDestroy only when it still points to this object, so a
	 * newer instance is not wiped out by an older one being destroyed.
	 */
	public static LookupTabActivity instance = null;
	
	private int type = -1;
	private String searchKey = null;
	
	private EditText etSearch = null;
	private Button btnReturn = null;
	private Button btnSearch = null;
	private Button btnTabTrip = null, btnTabActivity = null, btnTabUser = null;
	
	private TabHost tabhost = null;
	private TabHost.TabSpec spec = null;
	
	private int selectTab = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lookup_tab);
		
		instance = this;
		
		init();
	}
	
	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	private void init() {
		searchKey = getIntent().getStringExtra("key");
		// Defaults to 0, the trip tab. A value other than 0, 1 or 2 highlights no button and makes
		// startSearch do nothing.
		type = getIntent().getIntExtra("type", 0);
		selectTab = type;
		
		initView();
		initTabs();
		
		if (!MyGlobal.isStringNull(searchKey)) {
			// Runs right after the tabs are added; it reaches the child only if that child's
			// static instance is already non-null.
			startSearch(searchKey);
		}
	}
	
	private void initView() {
		etSearch = (EditText) findViewById(R.id.et_search_key);
		
		btnReturn = (Button) findViewById(R.id.btn_look_up_return);
		btnSearch = (Button) findViewById(R.id.btn_search);
		
		btnTabTrip = (Button) findViewById(R.id.btn_lookup_trip);
		btnTabActivity = (Button) findViewById(R.id.btn_lookup_activity);
		btnTabUser = (Button) findViewById(R.id.btn_lookup_user);
		
		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);
		btnSearch.setOnClickListener(listener);
		
		btnTabTrip.setOnClickListener(listener);
		btnTabActivity.setOnClickListener(listener);
		btnTabUser.setOnClickListener(listener);
		
		if (!MyGlobal.isStringNull(searchKey)) {
			etSearch.setText(searchKey);
		}
	}
	
	private void initTabs() {
		tabhost = getTabHost();
		
		// Indicators are empty strings because the buttons from initView act as the visible tabs.
		// The order of addTab calls fixes indexes 0, 1 and 2, which setCurrentTab, selectTab and
		// startSearch all rely on.
		spec = tabhost.newTabSpec("tag0").setIndicator("")
		.setContent(new Intent(this, TripSearchActivity.class));
		try {
			tabhost.addTab(spec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		spec = tabhost.newTabSpec("tag1").setIndicator("")
		.setContent(new Intent(this, ActivitySearchActivity.class));	
		tabhost.addTab(spec);

		spec = tabhost.newTabSpec("tag2").setIndicator("")
		.setContent(new Intent(this, UserSearchActivity.class));	
		tabhost.addTab(spec);
		
		tabhost.setCurrentTab(type);
		
		// All buttons are cleared before one is highlighted, so exactly one shows as selected when
		// selectTab is 0, 1 or 2.
		resetTabs();
		
		if (selectTab == 0) {
			btnTabTrip.setBackgroundResource(R.drawable.blue_conner);
			btnTabTrip.setTextColor(Color.WHITE);
		}else if (selectTab == 1) {
			btnTabActivity.setBackgroundResource(R.drawable.blue_conner);
			btnTabActivity.setTextColor(Color.WHITE);
		}else if (selectTab == 2) {
			btnTabUser.setBackgroundResource(R.drawable.blue_conner);
			btnTabUser.setTextColor(Color.WHITE);
		}
	}
	
	class MyListener implements View.OnClickListener{
		public void onClick(View v) {
			if (v == btnReturn) {
				finish();
			}else if (v == btnSearch){
				// An empty key only shows a toast; otherwise the search goes to the child for the
				// current selectTab.
				final String key = etSearch.getText().toString();
				if (MyGlobal.isStringNull(key)) {
					Toast.makeText(LookupTabActivity.this, "搜索关键词不能为空", Toast.LENGTH_SHORT).show();
				}else {
					startSearch(key);
				}
			}else if (v == btnTabTrip) {
				if (tabhost != null) {
					tabhost.setCurrentTab(0);
				}
				
				// Each tab button switches the page, clears all highlights and then marks itself;
				// selectTab must change here so the next search reaches the right child.
				resetTabs();
				
				selectTab = 0;
				btnTabTrip.setBackgroundResource(R.drawable.blue_conner);
				btnTabTrip.setTextColor(Color.WHITE);
			}else if (v == btnTabActivity){
				if (tabhost != null) {		
					tabhost.setCurrentTab(1);
				}
				
				resetTabs();
				
				selectTab = 1;
				btnTabActivity.setBackgroundResource(R.drawable.blue_conner);
				btnTabActivity.setTextColor(Color.WHITE);
			}else if (v == btnTabUser) {
				if (tabhost != null) {
					tabhost.setCurrentTab(2);
				}
				
				resetTabs();
				
				selectTab = 2;
				btnTabUser.setBackgroundResource(R.drawable.blue_conner);
				btnTabUser.setTextColor(Color.WHITE);
			}
		}
	}
	
	/**
	 * Dispatches by selectTab to TripSearchActivity, ActivitySearchActivity or UserSearchActivity.
	 * It skips the call when that activity's instance is null or when MyGlobal.isStringNull(key)
	 * is true.
	 */
	private void startSearch(String key) {
		if (selectTab == 0) {
			if (TripSearchActivity.instance != null && !MyGlobal.isStringNull(key)) {
				TripSearchActivity.instance.startSearch(key);
			}
		}else if (selectTab == 1) {
			if (ActivitySearchActivity.instance != null && !MyGlobal.isStringNull(key)) {
				ActivitySearchActivity.instance.startSearch(key);
			}
		}else if (selectTab == 2) {
			if (UserSearchActivity.instance != null && !MyGlobal.isStringNull(key)) {
				UserSearchActivity.instance.startSearch(key);
			}
		}
	}
	
	/**
	 * Null checks let this run safely before initView has assigned the buttons.
	 */
	private void resetTabs() {
		if (btnTabTrip != null) {
			btnTabTrip.setBackgroundColor(Color.TRANSPARENT);
			btnTabTrip.setTextColor(Color.BLACK);
		}
		
		if (btnTabActivity != null) {
			btnTabActivity.setBackgroundColor(Color.TRANSPARENT);
			btnTabActivity.setTextColor(Color.BLACK);
		}
		
		if (btnTabUser != null) {
			btnTabUser.setBackgroundColor(Color.TRANSPARENT);
			btnTabUser.setTextColor(Color.BLACK);
		}
	}
	
}
