/*
 * Hosts the collections screen as two tabs that both run MyCollectActivity: collected activities
 * at index 0 and collected articles at index 1. The tabs differ only by the is_activity_collect
 * extra, and each receives the uid from the incoming intent. A button press resets both labels to
 * white, selects its tab, swaps the tab-bar background and turns its own label black. The return
 * button is the only way out, because the back key is consumed.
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

/**
 * 我的收藏Tabs类。
 */
public class MyAttention extends  BaseTabActivity{

	private Button btnCollectArcticle = null;		//收藏(文章)按钮
	private Button btnCollectActivity = null;		//收藏(活动)按钮
	private Button btnReturn = null;				//返回按钮
	private LinearLayout lyTab = null;				//Tab布局
	private TabHost tabhost = null;					//TabHost
    private TabHost.TabSpec spec = null;						//TabHost项
    private boolean isHomepage = false;				//是否为首页跳转，true:是；false:否
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_shoucang);
		
		lyTab = (LinearLayout) findViewById(R.id.ly_tabs_collect);
		btnReturn = (Button) findViewById(R.id.btn_mycollect_return);
		btnCollectArcticle = (Button) findViewById(R.id.mycollect_article);
		btnCollectActivity = (Button) findViewById(R.id.mycollect_activity);
		
		// Defaults to false when the extra is absent, leaving the layout's own title text.
		isHomepage = getIntent().getBooleanExtra("is_homepage", false);
		if(isHomepage == true)
		{
			TextView tvShouCangTitle = (TextView)findViewById(R.id.tv_myshoucang_title);
			tvShouCangTitle.setText("收藏");
		}
		
		//初始化Tabs
		initTabs();

		btnCollectArcticle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetTabs();
				// Index 1 is the article tab because initTabs adds it second.
				tabhost.setCurrentTab(1);
				lyTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_mine1));
				if(btnCollectArcticle != null)
				{
					btnCollectArcticle.setTextColor(Color.rgb(0, 0, 0));			//设置btn的字体颜色
				}
			}
		});
		
		btnCollectActivity.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetTabs();
				tabhost.setCurrentTab(0);
				lyTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_tab_mine0));
				if(btnCollectActivity != null)
				{
					btnCollectActivity.setTextColor(Color.rgb(0, 0, 0));			//设置btn的字体颜色
				}
			}
			
		});
		
		btnReturn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

   private void resetTabs()
   {
		// Labels are reset only when the tab bar was found in the layout.
		if(lyTab != null)
		{
			if(btnCollectActivity != null)
			{
				btnCollectActivity.setTextColor(Color.rgb(255, 255, 255));			//设置btn的字体颜色
			}
			if(btnCollectArcticle != null)
			{
				btnCollectArcticle.setTextColor(Color.rgb(255, 255, 255));			//设置btn的字体颜色
			}
		}
   }
   
   //------------------------------------------------
   //初始化TabActivity
   //------------------------------------------------
   private void initTabs()
   {
	   tabhost = getTabHost();
	   
	   //收藏（活动）
	   Intent intent_activity = new Intent(this, MyCollectActivity.class);
	   intent_activity.putExtra("is_activity_collect", true);
	   intent_activity.putExtra("uid", getIntent().getStringExtra("uid"));
	   // Both tabs get an empty indicator, since the layout's own buttons act as the tab labels.
	   spec = tabhost.newTabSpec("tag1").setIndicator("").setContent(intent_activity);
	   tabhost.addTab(spec);
	   
	   //收藏(文章)
	   Intent intent_article = new Intent(this, MyCollectActivity.class);
	   intent_article.putExtra("is_activity_collect", false);
	   intent_article.putExtra("uid", getIntent().getStringExtra("uid"));
	   spec = tabhost.newTabSpec("tag2").setIndicator("").setContent(intent_article);
	   tabhost.addTab(spec);
	   
	   // 默认选择此
	   tabhost.setCurrentTab(0);
   }
   
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event){
	   //屏蔽返回键
	   if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	   {
		   return true;
	   }
	   return super.onKeyDown(keyCode, event);
	}
}
