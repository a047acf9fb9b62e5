/*
 * Hosts two tabs that each run LiveActivity, one started with the extra "type" 0 and the other
 * with 1, and switches between them through two custom buttons instead of the tab indicators.
 * Setup waits for the first onResume, so views and tabs are built once. Each button clears both
 * tab headers through resetTabs, then selects its own tab and highlights its own label and marker.
 */
package com.zendano.bikeceo.live;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.BaseTabActivity;

public class LiveHomeActivity extends BaseTabActivity {
	private TabHost tabhost = null;
	private TabHost.TabSpec spec = null;

	private Button btnTabAll = null;
	private Button btnTabActvity = null;

	private TextView tvTabAll = null;
	private TextView tvTabActvity = null;
	private TextView tvTabAllSelect = null;
	private TextView tvTabActvitySelect = null;


	/**
	 * Guards onResume so the tabs are added only once, because calling addTab again on a later
	 * resume would add more tabs.
	 */
	private boolean isActivityInit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_home);
	}

	private void init() {
		initView();
		initTabs();
	}

	@Override
	protected void onResume() {
		if (!isActivityInit) {
			init();
			isActivityInit = true;
		}
		super.onResume();
	}

	private void initView() {
		btnTabAll = (Button) findViewById(R.id.btn_live_home_all);
		btnTabActvity = (Button) findViewById(R.id.btn_live_home_activity);

		tvTabAll = (TextView) findViewById(R.id.tv_live_home_all);
		tvTabActvity = (TextView) findViewById(R.id.tv_live_home_activity);

		tvTabAllSelect = (TextView) findViewById(R.id.tv_live_home_all_select);
		tvTabActvitySelect = (TextView) findViewById(R.id.tv_live_home_all_activity_select);

		// The listeners read tabhost, which initTabs assigns right after initView, so it is set
		// before any click can reach them.
		btnTabAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTabs();

				tabhost.setCurrentTab(0);

				if (tvTabAll != null) {
					tvTabAll.setTextColor(Color.rgb(0, 0, 0));
				}

				if (tvTabAllSelect != null) {
					tvTabAllSelect.setVisibility(View.VISIBLE);
				}
			}
		});
		btnTabActvity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTabs();

				tabhost.setCurrentTab(1);

				if (tvTabActvity != null) {
					tvTabActvity.setTextColor(Color.rgb(0, 0, 0));
				}

				if (tvTabActvitySelect != null) {
					tvTabActvitySelect.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void initTabs() {
		tabhost = getTabHost();
		Intent mIntent = new Intent(this, LiveActivity.class);
		mIntent.putExtra("type", 0);
		// The indicator is empty because the buttons serve as the visible tab headers. Both tabs
		// use the same activity class and differ only in the "type" extra.
		spec = tabhost.newTabSpec("tag1").setIndicator("").setContent(mIntent);
		tabhost.addTab(spec);

		mIntent = new Intent(this, LiveActivity.class);
		mIntent.putExtra("type", 1);
		spec = tabhost.newTabSpec("tag2").setIndicator("").setContent(mIntent);
		tabhost.addTab(spec);

		tabhost.setCurrentTab(0);
	}

	/**
	 * Puts both headers into the unselected look, with grey text (86, 86, 86) and hidden markers.
	 * The click handlers then restyle the chosen header in black with its marker shown.
	 */
	private void resetTabs() {
		if (tvTabAll != null) {
			tvTabAll.setTextColor(Color.rgb(86, 86, 86));
		}

		if (tvTabAllSelect != null) {
			tvTabAllSelect.setVisibility(View.INVISIBLE);
		}

		if (tvTabActvity != null) {
			tvTabActvity.setTextColor(Color.rgb(86, 86, 86));
		}

		if (tvTabActvitySelect != null) {
			tvTabActvitySelect.setVisibility(View.INVISIBLE);
		}
	}
}
