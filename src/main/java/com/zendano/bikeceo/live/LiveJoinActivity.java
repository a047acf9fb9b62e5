/*
 * Collects a name, sex and contact details to join the live activity named by the "aid" extra for
 * the logged-in uid. On a "true" reply it resets the app's ride log, marks the app as riding and
 * names the ride log after the title and the current day. It then switches the travel screen's
 * page, closes the live details screen and finishes. Checks run in the click handler before the
 * request, and each failed check shows its own toast.
 */
package com.zendano.bikeceo.live;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.Article_API;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LiveJoinActivity extends BaseActivity {
	private Button btnReturn = null;
	private Button btnJoin = null;
	private EditText etUserName = null;
	private EditText telephone;
	private EditText qqNo;
	private Article_API api = new Article_API();
	private String uid = null;
	private String aid;
	private RadioButton male, female;
	private BikeCeoApp app = null;
	private String fuid;
	private String title = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_join);

		init();
	}

	private void init() {
		app = ((BikeCeoApp) getApplication());
		uid = app.getUid();
		aid = getIntent().getStringExtra("aid");
		title = getIntent().getStringExtra("title");
		initView();
	}

	private void initView() {
		btnReturn = (Button) findViewById(R.id.btn_live_join_return);
		btnJoin = (Button) findViewById(R.id.btn_live_join);
		etUserName = (EditText) findViewById(R.id.et_live_join_username);
		telephone = (EditText) findViewById(R.id.tv_live_join_tel);
		qqNo = (EditText) findViewById(R.id.tv_live_join_qq);
		male = (RadioButton) findViewById(R.id.radio_live_male);
		female = (RadioButton) findViewById(R.id.radio_live_female);
		// Male is preselected, so sex is "1" unless female is chosen. Sex can only be empty at the
		// check below if neither button is checked.
		male.setChecked(true);
		MyListener myListener = new MyListener();
		btnReturn.setOnClickListener(myListener);
		btnJoin.setOnClickListener(myListener);
	}

	/**
	 * Builds the ride log name as the title, an underscore, then the eight-digit yyyyMMdd day.
	 * When MyGlobal.isStringNull reports the title empty, the day is used alone.
	 */
	private void setKmlName() {

		if (!MyGlobal.isStringNull(title)) {
			app.rideLog.setKmlName(title + "_" + getCurrDay(), app.getUid());
		} else {
			app.rideLog.setKmlName(getCurrDay(), app.getUid());
		}

	}

	private String getCurrDay() {
		// SimpleDateFormat uses the device's default time zone here, so the day follows local
		// time.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(System.currentTimeMillis());
		String nowTime = formatter.format(curDate);
		return nowTime;
	}

	class MyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == btnReturn) {
				LiveJoinActivity.this.finish();
			} else if (v == btnJoin) {
				String sex = null;
				String userName = etUserName.getText().toString();
				String QQ_NUMBER = qqNo.getText().toString();
				String TEL_NUMBER = telephone.getText().toString();
				if (male.isChecked() == true) {
					sex = "1";
				} else if (female.isChecked() == true) {
					sex = "0";
				}
				// Without an aid or a logged-in uid the click does nothing and shows no message.
				if (aid != null && !aid.equals("") && uid != null
						&& !uid.equals("")) {
					if (userName != null && !userName.equals("")
							&& sex != null && !sex.equals("")) {
						// Either contact field satisfies this check, and both may be filled.
						if ((QQ_NUMBER != null && !QQ_NUMBER.equals(""))
								|| (TEL_NUMBER != null && !TEL_NUMBER
										.equals(""))) {
							try {
								String result = api.joinLiveActivity(aid, uid,
										sex, userName, QQ_NUMBER, TEL_NUMBER);
								// Only the exact string "true" counts as success. Any other reply
								// shows the failure toast.
								if (result.equals("true")) {
									Toast.makeText(LiveJoinActivity.this,
											"成功加入直播", Toast.LENGTH_SHORT).show();

									app.rideLog.reset(app.getUid());

									if (app != null) {
										app.setRidingState(1);
										setKmlName();
									}

									// Both screens are reached through static instance fields,
									// each null-checked because that screen may not be open.
									if (BicycleTravelActivity.instance != null) {
										BicycleTravelActivity.instance
										.jumpPage(true);
									}
									if(LiveDetailsActivity.instance !=null){
										LiveDetailsActivity.instance.finish();
									}
									LiveJoinActivity.this.finish();

								} else {
									Toast.makeText(LiveJoinActivity.this,
											"加入直播失败", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								// An exception from the request is logged and shown as a failed
								// join.
								e.printStackTrace();
								Toast.makeText(LiveJoinActivity.this,
										"加入直播失败", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(LiveJoinActivity.this, "联系方式至少选填一项",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(LiveJoinActivity.this, "红色*所对应内容不能为空",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

}
