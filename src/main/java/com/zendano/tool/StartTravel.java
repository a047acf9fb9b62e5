/*
 * Tab screen that hosts three child activities (ride status, map and music), each started from its
 * own Intent inside the TabHost. It adds the tabs in that order, opens the first one, and then
 * styles every tab indicator.
 */
package com.zendano.tool;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.BaseTabActivity;
import com.zendano.bikeceo.tools.DataActivity;
import com.zendano.bikeceo.tools.MusicActivity;
import com.zendano.bikeceo.tools.MyMapActivity;

public class StartTravel extends BaseTabActivity {
	private TabHost tabhost;
	private TabHost.TabSpec spec; // TabSpec一个选项卡的实体
	private TabWidget tabWidget;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_main);
		tabhost = getTabHost(); 										
		
        // The tags tag1 to tag3 identify the tabs and are what onTabChanged receives as tabId; the
        // indicator text is the visible label.
        spec = tabhost.newTabSpec("tag1").setIndicator("状态").setContent(new Intent(this, DataActivity.class));
        tabhost.addTab(spec);
        spec = tabhost.newTabSpec("tag2").setIndicator("地图").setContent(new Intent(this, MyMapActivity.class));
        tabhost.addTab(spec);
        spec = tabhost.newTabSpec("tag3").setIndicator("音乐").setContent(new Intent(this, MusicActivity.class));
        tabhost.addTab(spec);

        // Index 0 is the first tab added, the status tab running DataActivity.
        tabhost.setCurrentTab(0);

      //设置tab选项卡的颜色
        tabWidget = tabhost.getTabWidget();
        // Each indicator gets a fixed layout height of 90 pixels and white title text; this
        // assumes every indicator contains a TextView with android.R.id.title.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            tabWidget.getChildAt(i).getLayoutParams().height = 90;
            TextView textView = (TextView)tabWidget.getChildAt(i).findViewById(android.R.id.title);
            //设置字体的颜色
            textView.setTextColor(Color.WHITE);
            tabWidget.getChildAt(i);

        }
        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                for(int i = 0;i<tabWidget.getChildCount();i++){
                    tabWidget.getChildAt(i);
                }
            }
        });
	}
	
}
