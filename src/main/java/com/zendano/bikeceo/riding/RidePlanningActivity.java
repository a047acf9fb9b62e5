/*
 * Start screen for riding. Quick start opens a personal live session named from the user name plus
 * the date and time; the other buttons open CreateHuodongActivity or RideStartActivity. startRide
 * resets the ride log and shows a progress dialog on the UI thread, then start_ride runs on a
 * worker thread, calls startPersonLive, loads the total mileage and posts 0 or 1 to the handler.
 * On 1, onStartSuccess puts the app into riding state and records the ride under the returned aid,
 * and BicycleTravelActivity switches its page. A second worker fills userName on each resume, and
 * the help overlay opens from its button and closes on a touch.
 */
package com.zendano.bikeceo.riding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RidePlanningActivity extends BaseActivity {

	private BikeCeoApp app = null;
	private String uid = null;
	private String userName = null;
	private Button btnReturn = null;
	private Button btnRidePlan = null;
	private Button btnRideStart = null;
	private Button btnQuickStart = null;

	private String sRidingName = null;
	private String aid = null;
	private ProgressDialog mdialog = null;
	/**
	 * One shared instance; start_ride closes its connection after each call.
	 */
	private Article_API api = new Article_API();

	// help info
	private boolean isHelpShowing = false;
	private FrameLayout fyHelpBtn = null;
	private FrameLayout fyHelpContent = null;
	private TextView tvHelpContent = null;
	private Button btnHelp = null;

	/**
	 * Created on the UI thread, so messages posted from worker threads are handled there. what 0
	 * reports failure and 1 completes the start; the dialog is dismissed after either.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(getApplicationContext(), "开始直播失败",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				onStartSuccess();
				// The static instance may be null if that activity is gone, so the page switch is
				// skipped.
				if (BicycleTravelActivity.instance != null) {
					BicycleTravelActivity.instance.jumpPage(true);
				}
			}
			if (mdialog != null) {
				mdialog.dismiss();
			}
		}
	};

	/**
	 * Activity.onTouchEvent gets only touches that no view consumed, so a tap on empty space
	 * closes the help overlay.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		setHelpShowing();
		return super.onTouchEvent(event);
	}

	/**
	 * Sets riding state 1, restarts location, names the ride log and makes the ride's local record.
	 * If no name was set, it falls back to the date-time name.
	 */
	private void onStartSuccess() {
		if (app != null) {
			app.setRidingState(1);
			app.reStartLocation();
			if (!MyGlobal.isStringNull(sRidingName))
				app.rideLog.setKmlName(sRidingName, app.getUid());
			else {
				sRidingName = getCurrDay();
				app.rideLog.setKmlName(sRidingName, app.getUid());
			}
			// aid is the server response that start_ride stored before posting success.
			app.newRideRec(aid, sRidingName);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rideplanning);
		app = (BikeCeoApp) getApplication();
		uid = app.getUid();
		init();
	}

	private void init() {
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the name on each resume so the next quick start uses the current account.
		getUserName();
	}

	private void initView() {
		btnReturn = (Button) findViewById(R.id.btn_rideplaning_return);
		btnRidePlan = (Button) findViewById(R.id.btn_ride_plan);
		btnRideStart = (Button) findViewById(R.id.btn_ride_start);
		btnQuickStart = (Button) findViewById(R.id.btn_quick_start);

		if (btnReturn != null) {
			btnReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		if (btnRidePlan != null) {
			btnRidePlan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RidePlanningActivity.this,
							CreateHuodongActivity.class);
					if (intent != null)
						startActivity(intent);
				}
			});
		}

		if (btnRideStart != null) {
			btnRideStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RidePlanningActivity.this,
							RideStartActivity.class);
					startActivity(intent);
				}
			});
		}

		if (btnQuickStart != null) {
			btnQuickStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startRide();
				}
			});
		}

		fyHelpBtn = (FrameLayout) findViewById(R.id.fy_ride_planning_help);
		fyHelpContent = (FrameLayout) findViewById(R.id.fy_ride_planning_help_content);
		tvHelpContent = (TextView) findViewById(R.id.tv_ride_planning_help_content);
		btnHelp = (Button) findViewById(R.id.btn_ride_planning_help);

		tvHelpContent
				.setText("快速开始：点击即可直接使用码表 \n开始骑行：填写骑行名称和规划线路后开始骑行\n发布活动：发布一个骑行活动，召集伙伴一起参加");
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fyHelpContent.setVisibility(View.VISIBLE);
				fyHelpBtn.setVisibility(View.GONE);
				isHelpShowing = true;
			}
		});
	}

	/**
	 * Fills userName in the background on every resume, as the tab host keeps this screen across
	 * logins. Until that finishes, startRide names the ride by date-time alone.
	 */
	private void getUserName() {
		Thread thread = new Thread(new MyRunnable1());
		thread.start();
	}

	private void startRide() {
		// The name is the user name followed directly by the yyyy年MM月dd日HH时mm分 pattern with no
		// separator, or the time text alone while userName is still empty.
		if (!MyGlobal.isStringNull(userName))
			sRidingName = userName + getCurrDay();
		else
			sRidingName = getCurrDay();
		if (MyGlobal.isStringNull(sRidingName)) {
			Toast.makeText(getApplicationContext(), "骑行名称不能为空",
					Toast.LENGTH_SHORT).show();
		} else {
			// The log is cleared on the UI thread before the server session is requested.
			app.rideLog.reset(app.getUid());
			// Indeterminate and non-cancelable here; only the handler dismisses it.
			mdialog = ProgressDialog.show(this, "", "即将开始...", true);
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		}
	}

	/**
	 * Runs on the worker thread. A thrown exception leaves response null, which is reported as
	 * failure, and the mileage is fetched whatever the outcome.
	 */
	private void start_ride() {
		String response = null;
		try {
			String uid = app.getUid();
			// The ride name goes in two positions and every other optional argument is null, so no
			// route file is sent.
			response = api.startPersonLive(null, uid, sRidingName,
					sRidingName, null, null, null, null, null, null, null,
					null, null);
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}

		getTotalMileage();
		// Stored before the message is posted, so onStartSuccess reads it once the handler runs.
		aid = response;
		// Failure is a null or empty response or the literal text "false"; any other text is taken
		// as the session id.
		if (MyGlobal.isStringNull(response) || response.equals("false"))
			handler.sendEmptyMessage(0);
		else
			handler.sendEmptyMessage(1);
	}

	private String getCurrDay() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy年MM月dd日HH时mm分");
		Date curDate = new Date(System.currentTimeMillis());
		String nowTime = formatter.format(curDate);
		return nowTime;
	}

	/**
	 * Reads "ride_mileage" from the account info and stores it as a float in the ride log. The log
	 * is left unchanged when the call fails, the reply is not JSON, or the field is missing.
	 */
	private void getTotalMileage() {
		My_API api = new My_API();
		String response = null;
		try {
			response = api.get_my_info(app.getUid());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String myMileageTotal = null;
		if (response != null) {
			JSONObject item;
			try {
				item = new JSONObject(response);
				if (item.has("ride_mileage"))
					myMileageTotal = item.get("ride_mileage").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!MyGlobal.isStringNull(myMileageTotal) && (app.rideLog != null))
			app.rideLog.setMileageTotal(app.getUid(),
					Float.valueOf(myMileageTotal));
	}

	/**
	 * Wraps start_ride so it can run off the UI thread.
	 */
	class MyRunnable implements Runnable {
		public void run() {
			RidePlanningActivity.this.start_ride();
		}
	}

	/**
	 * Fetches the account and sets userName from the worker thread; any failure keeps the previous
	 * value.
	 */
	class MyRunnable1 implements Runnable {
		public void run() {
			My_API api = new My_API();
			try {
				String response = api.get_my_accout(app.getUid());
				if (!MyGlobal.isStringNull(response)) {
					JSONObject jobj = new JSONObject(response);
					if (jobj != null) {
						if (jobj.has("user_name")) {
							userName = jobj.getString("user_name");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes the overlay only while it is showing, and restores the help button.
	 */
	private void setHelpShowing() {
		if (isHelpShowing) {
			fyHelpContent.setVisibility(View.GONE);
			fyHelpBtn.setVisibility(View.VISIBLE);
			isHelpShowing = false;
		}
	}
}
