/*
 * Shows a user's bike model, frame, brake and drive system, fetched from the server on every
 * resume. A new thread fills the model fields and the bGetEquipment flag, then sends message 0 to
 * a main-thread handler. The handler either fills the text views or shows a toast saying no
 * equipment is set. The uid comes from the "uid" extra and falls back to the logged-in user.
 */
package com.zendano.bikeceo.mine;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.My_API;

import org.json.JSONObject;

public class EquipmentActivity extends BaseActivity {

	private ProgressDialog mdialog = null;
	private My_API api = new My_API();
	/**
	 * Written by the fetch thread and read by the handler. The message is sent only after
	 * getEquipment returns, so the handler sees the finished result.
	 */
	private boolean bGetEquipment = false;

	private TextView tvName = null;
	private TextView tvFrame = null;
	private TextView tvBrake = null;
	private TextView tvDriver = null;

	private Button btnReturn = null;

	private String modelName = null;
	private String modeFrame = null;
	private String modeBrake = null;
	private String modeDriver = null;

	BikeCeoApp app = null;
	private String uid = null;

	/**
	 * Set from the "is_homepage" extra. When it is true, initView replaces the title text.
	 */
	private boolean isHomepage = false;

	private TextView tvTitle = null;

	/**
	 * Created on the main thread when the activity is constructed, so its messages are handled
	 * where views may be changed.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				if (!bGetEquipment) {
					Toast.makeText(EquipmentActivity.this, "还没有设置装备哦！",
							Toast.LENGTH_SHORT).show();
				} else {
					updateUI();
				}
			}

			if (mdialog != null) {
				mdialog.dismiss();
			}
		}
	};

	private void updateUI() {
		// Empty values are skipped, so a view keeps its layout text or the text from an earlier
		// load.
		if (tvName != null && !MyGlobal.isStringNull(modelName)) {
			tvName.setText(modelName);
		}

		if (tvFrame != null && !MyGlobal.isStringNull(modeFrame)) {
			tvFrame.setText(modeFrame);
		}

		if (tvBrake != null && !MyGlobal.isStringNull(modeBrake)) {
			tvBrake.setText(modeBrake);
		}

		if (tvDriver != null && !MyGlobal.isStringNull(modeDriver)) {
			tvDriver.setText(modeDriver);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment);

		app = (BikeCeoApp) getApplication();

		isHomepage = getIntent().getBooleanExtra("is_homepage", false);
		uid = getIntent().getStringExtra("uid");
		if (MyGlobal.isStringNull(uid)) {
			uid = app.getUid();
		}

		init();
	}

	private void init() {
		initView();
	}

	@Override
	protected void onResume() {
		// Fetches on every resume, so the data reloads each time the screen comes back into view.
		super.onResume();
		get();
	}

	private void initView() {
		tvName = (TextView) findViewById(R.id.tv_equipment_name);
		tvFrame = (TextView) findViewById(R.id.tv_equipment_frame);
		tvBrake = (TextView) findViewById(R.id.tv_equipment_brake);
		tvDriver = (TextView) findViewById(R.id.tv_equipment_driver);
		btnReturn = (Button) findViewById(R.id.btn_equipment_return);

		tvTitle = (TextView) findViewById(R.id.tv_equipment_title);
		if (isHomepage) {
			tvTitle.setText("装备");
		}

		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EquipmentActivity.this.finish();

			}
		});
	}

	private void get() {
		Thread thread = new Thread(new MyRunnable());
		thread.start();
	}

	class MyRunnable implements Runnable {
		@Override
		public void run() {
			getEquipment();
			handler.sendEmptyMessage(0);
		}
	}

	private void getEquipment() {
		// Cleared first, so a failed or empty fetch on a later resume reports no equipment even
		// after an earlier success.
		bGetEquipment = false;

		try {
			// Falls back to the logged-in uid again if it is still empty. With no uid the request
			// is skipped and the flag stays false.
			if (MyGlobal.isStringNull(uid)) {
				uid = app.getUid();
			}

			if (!MyGlobal.isStringNull(uid)) {
				String result = api.getEquipment(uid);
				// An empty reply or the string "false" means no equipment is set. getString throws
				// if a key is missing, which ends up in the catch before success is set.
				if (!MyGlobal.isStringNull(result) && !result.equals("false")) {
					JSONObject obj = new JSONObject(result);
					modelName = obj.getString("model_name");
					modeFrame = obj.getString("frame_model");
					modeBrake = obj.getString("brake_system");
					modeDriver = obj.getString("drive_system");

					bGetEquipment = true;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
