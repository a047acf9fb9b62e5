/*
 * Form for starting a named ride, optionally tied to a route file picked in KmlFileListActivity
 * (request 0) or drawn in RoutePlanActivity (request 1). Either result's kml_name is shown in
 * tvKmlName. Start checks the name, resets the ride log and shows a progress dialog. start_ride
 * then runs on a worker thread: it builds the route path from tvKmlName's text, calls
 * startPersonLive, loads the total mileage and posts 0 or 1 to the handler. On 1, the handler
 * names the ride log, records the ride, closes this screen and switches BicycleTravelActivity's
 * page.
 */
package com.zendano.bikeceo.riding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.tools.RoutePlanActivity;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RideStartActivity extends BaseActivity {
	BikeCeoApp app = null;
	private Button btnReturn = null;
	private Button btnStart = null;
	private Button btnCreateKml = null;
	private Button btnImportKml = null;
	private EditText etRideName = null;
	private TextView tvKmlName = null;

	private String sRidingName = null;
	private String sKmlFile = null;
	private String aid = null;
	private ProgressDialog mdialog = null;
	private Article_API api = new Article_API();

	/**
	 * Runs on the UI thread. what 0 shows a failure toast; what 1 completes the start; the dialog
	 * is dismissed after either.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(getApplicationContext(), "开始直播失败",
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 1) {
				onStartSuccess();
				// The form closes before the travel screen switches page.
				finish();
				if (BicycleTravelActivity.instance != null) {
					BicycleTravelActivity.instance.jumpPage(true);
				}
			}
			if (mdialog != null) {
				mdialog.dismiss();
			}
		}
	};

	private void onStartSuccess() {
		if (app != null) {
			app.setRidingState(1);
			app.reStartLocation();

			MyGlobal.isStringNull(sKmlFile);
			// For example, the name "Lake" gives the log name "Lake_" followed by yyyyMMdd, while
			// newRideRec gets the bare "Lake".
			if (!MyGlobal.isStringNull(sRidingName))
				app.rideLog.setKmlName(sRidingName + "_" + getCurrDay(),
						app.getUid());
			else {
				sRidingName = getCurrDay();
				app.rideLog.setKmlName(sRidingName, app.getUid());
			}
			app.newRideRec(aid, sRidingName);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_ride);
		init();
	}

	private void init() {
		app = (BikeCeoApp) getApplication();
		initView();
		MyListener listener = new MyListener();
		btnReturn.setOnClickListener(listener);
		btnStart.setOnClickListener(listener);
		btnCreateKml.setOnClickListener(listener);
		btnImportKml.setOnClickListener(listener);
	}

	private void initView() {
		etRideName = (EditText) findViewById(R.id.et_riding_name_start);
		tvKmlName = (TextView) findViewById(R.id.tv_kmlname_start);
		btnReturn = (Button) findViewById(R.id.btn_start_ride_return);
		btnStart = (Button) findViewById(R.id.btn_start_now);
		btnCreateKml = (Button) findViewById(R.id.btn_kml_create_start);
		btnImportKml = (Button) findViewById(R.id.btn_kml_import_start);
	}

	private void startRide() {
		sRidingName = etRideName.getText().toString();
		// Only a non-empty typed name starts a ride; there is no date fallback here.
		if (MyGlobal.isStringNull(sRidingName)) {
			Toast.makeText(getApplicationContext(), "骑行名称不能为空",
					Toast.LENGTH_SHORT).show();
		}
		else {
			app.rideLog.reset(app.getUid());
			mdialog = ProgressDialog.show(this, "", "即将开始...", true);
			Thread thread = new Thread(new MyRunnable());
			thread.start();
		}
	}

	private void start_ride() {
		String response = null;
		// Cleared on each attempt so a route from an earlier attempt is not sent again.
		sKmlFile = null;
		// The route is whatever tvKmlName shows. If it is empty, sKmlFile stays null and no route
		// is sent.
		String sKmlName = tvKmlName.getText().toString();
		if (!MyGlobal.isStringNull(sKmlName))
			sKmlFile = app.getAppDir() + "/data/kml/" + sKmlName;
		try {
			String uid = app.getUid();
			response = api.startPersonLive(null, uid, sRidingName,
					sRidingName, null, null, null, null, null, null, sKmlFile,
					null, null);
			api.shutdownConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		getTotalMileage();
		aid = response;
		// Failure is a null or empty response or the literal text "false"; any other text becomes
		// aid.
		if (MyGlobal.isStringNull(response) || response.equals("false"))
			handler.sendEmptyMessage(0);
		else
			handler.sendEmptyMessage(1);
	}

	/**
	 * Stores the account's "ride_mileage" in the ride log; a failed call, non-JSON reply or
	 * missing field leaves it unchanged.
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

	private void createKml() {
		String title = etRideName.getText().toString();
		Intent intent = new Intent(this, RoutePlanActivity.class);
		if (!MyGlobal.isStringNull(title))
			intent.putExtra("ride_title", title);
		// Request code 1 matches the RoutePlanActivity branch in onActivityResult.
		startActivityForResult(intent, 1);
	}

	private void importKml() {
		Intent intent = new Intent(this, KmlFileListActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		// Request code 0 matches the file-list branch in onActivityResult.
		startActivityForResult(intent, 0);
	}

	private String getCurrDay() {
		// Date only, so two rides with the same name on the same day get the same log name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		Date curDate = new Date(System.currentTimeMillis());
		String nowTime = formatter.format(curDate);
		return nowTime;
	}

	class MyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Views are compared by identity. Return and start share one chain and create and
			// import share another, so one click triggers at most one action.
			if (v == btnReturn) {
				finish();
			} else if (v == btnStart) {
				startRide();
			}
			if (v == btnCreateKml)
				createKml();
			else if (v == btnImportKml)
				importKml();
		}
	}

	class MyRunnable implements Runnable {
		@Override
		public void run() {
			RideStartActivity.this.start_ride();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK results are read; a cancelled pick keeps the route name already shown.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				String kmlName = data.getStringExtra("kml_name");
				if (kmlName != null && tvKmlName != null) {
					tvKmlName.setText(kmlName);
				}
			} else if (requestCode == 1) {
				String kmlName = data.getStringExtra("kml_name");
				if (kmlName != null && tvKmlName != null) {
					tvKmlName.setText(kmlName);
				}
			}
		}
	}
}
