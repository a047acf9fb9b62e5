/*
 * Shows a tool menu of three buttons that share one click listener; the start-travel button opens
 * StartTravel with a fade transition. The back key asks for confirmation before exiting.
 * Confirming sets MyLogin.have_StartAmanation to true, which lets the version check in
 * StartAnimation run on a later launch in the same process. It then finishes this screen and asks
 * the application to exit.
 */
package com.zendano.bikeceo;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zendano.R;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.tool.StartTravel;

public class Tool extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tool);
		contentResolver = getContentResolver();
		startTravelBut = (Button) findViewById(R.id.startTravel);
		RidingrecordBut = (Button) findViewById(R.id.Ridingrecord);
		SetupBut = (Button) findViewById(R.id.Setup);
		MyListener listener = new MyListener();
		startTravelBut.setOnClickListener(listener);
		RidingrecordBut.setOnClickListener(listener);
		SetupBut.setOnClickListener(listener);

	}

	/**
	 * Buttons are told apart by identity against the fields set in onCreate, so those fields must
	 * be assigned before any click.
	 */
	class MyListener implements View.OnClickListener {
		/**
		 * startTravel ：开始出行 RidingrecordBut：骑行记录 SetupBut ：设置
		 */
		@Override
		public void onClick(View v) {
			if (v == startTravelBut) {
				Intent intent = new Intent(Tool.this, StartTravel.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade, R.anim.hold);
			} else if ( v == SetupBut) {

			}
		}
	}

	/**
	 * 点击后退按钮后是否执行onKeyDown
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event opens the dialog; repeated events from a held key go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 退出程序
	 */
	private void exit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？");
		builder.setTitle("提示");

		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// This static flag is read by StartAnimation.checkVersion, which skips the version
				// check while it is false.
				MyLogin.have_StartAmanation = true;
				Tool.this.finish();
				BikeCeoApp app = (BikeCeoApp) getApplication();
				if(app != null)
				{
					// The activity is finished before the application-level exit is requested.
					app.exitApp();
				}
			}
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}

	private Button startTravelBut;
	private Button RidingrecordBut;
	private Button SetupBut;

	// 数据库表myset路径
	private static final String CONTENT_URI_SET = "content://com.zendano.dal.MyContentProvider/myset";
	private ContentResolver contentResolver;
}
