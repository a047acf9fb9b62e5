package com.zendano.bikeceo.mine;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseTabActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.My_API;

/**
 * 我的消息: 两个tab(全部/未读), Tab资源均为MsgAllActivity
 */
public class MyMsgActivity extends BaseTabActivity {
	private Button btnReturn = null;
	private Button btnReadOnekey = null;
	private Button btnTabAll = null;
	private Button btnTabUnRead = null;
	private LinearLayout lyTab = null;
	private TabHost tabhost = null;
	private BikeCeoApp app = null;
	private String uid = null;
	private boolean isReading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_msg);
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();

		lyTab = (LinearLayout) findViewById(R.id.ly_tabs_msg);
		btnReturn = (Button) findViewById(R.id.btn_msg_return);
		btnReadOnekey = (Button) findViewById(R.id.btn_read_onekey);
		btnTabAll = (Button) findViewById(R.id.btn_tab_msg_all);
		btnTabUnRead = (Button) findViewById(R.id.btn_tab_msg_un_read);

		tabhost = getTabHost();
		initTabs();
		selectTab(0);

		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);
		btnReadOnekey.setOnClickListener(listener);
		btnTabAll.setOnClickListener(listener);
		btnTabUnRead.setOnClickListener(listener);
	}

	private void initTabs() {
		Intent intent = new Intent(this, MsgAllActivity.class);
		tabhost.addTab(tabhost.newTabSpec("tag1").setIndicator("").setContent(intent));

		Intent intent2 = new Intent(this, MsgAllActivity.class);
		intent2.putExtra("status", "0");// 未读
		tabhost.addTab(tabhost.newTabSpec("tag2").setIndicator("").setContent(intent2));

		tabhost.setCurrentTab(0);
	}

	private void selectTab(int index) {
		tabhost.setCurrentTab(index);
		// 背景图序号与tab序号一致
		lyTab.setBackgroundDrawable(getResources().getDrawable(index == 0 ? R.drawable.bg_tab_mine0 : R.drawable.bg_tab_mine1));
		btnTabAll.setTextColor(index == 0 ? Color.rgb(0, 0, 0) : Color.rgb(255, 255, 255));
		btnTabUnRead.setTextColor(index == 1 ? Color.rgb(0, 0, 0) : Color.rgb(255, 255, 255));
	}

	// 列表在onResume里加载: 让当前tab走一次onPause/onResume即重新加载, 另一tab切换时自会加载
	private void refreshList() {
		getLocalActivityManager().dispatchPause(false);
		getLocalActivityManager().dispatchResume();
	}

	class MyListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v == btnReturn) {
				finish();
			} else if (v == btnTabAll) {
				selectTab(0);
			} else if (v == btnTabUnRead) {
				selectTab(1);
			} else if (v == btnReadOnekey) {
				if (isReading) {
					return;
				}
				isReading = true;
				new Thread(new Runnable() {

					@Override
					public void run() {
						String response = null;
						try {
							response = new My_API().readMsgOnekey(uid);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Message msg = handler.obtainMessage(0, response);
						handler.sendMessage(msg);
					}
				}).start();
			}
		}
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isReading = false;
			// 服务端回复未定, null/空/"false"算失败
			String response = (String) msg.obj;
			if (!MyGlobal.isStringNull(response) && !response.equals("false")) {
				Toast.makeText(MyMsgActivity.this, "已全部标为已读", Toast.LENGTH_SHORT).show();
				refreshList();
			} else {
				Toast.makeText(MyMsgActivity.this, "操作失败,请检查网络后重试", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
