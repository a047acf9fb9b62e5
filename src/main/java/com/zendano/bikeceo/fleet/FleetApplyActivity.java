package com.zendano.bikeceo.fleet;

import com.zendano.bikeceo.BaseActivity;

/*
 * 车队申请
 * */
public class FleetApplyActivity extends BaseActivity {
	
}
