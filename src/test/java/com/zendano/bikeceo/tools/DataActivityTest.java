/*
 * Tests the ride dashboard together with MyService, fed with GPS fixes through MainServiceTest's
 * location manager. Before each test, GPS and the ride service are set up and the dashboard is
 * opened. Tests then click start or pause and end, answer the confirmation dialogs, and read
 * speed, mileage, slope, timer and title from the screen. Further cases cover the handler and
 * compass listeners after the screen is closed or hidden, a finish the server refuses, and a
 * missing GPS provider.
 */
package com.zendano.bikeceo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.widget.TextView;

import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.bikeceo.common.MainServiceTest;
import com.zendano.bikeceo.mine.DiaryActivity;
import com.zendano.sdk.My_API;
import com.zendano.service.MyService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** The ride dashboard with the ride timer and GPS statistics of MyService. */
public class DataActivityTest extends AppTestCase {

	/**
	 * lm is the location manager that fixes are fed into; screen is the controller for lifecycle
	 * steps, and data is its activity.
	 */
	private LocationManager lm;
	private ActivityController<DataActivity> screen;
	private DataActivity data;

	@Before
	public void startRideScreen() {
		// GPS must be set up before the dashboard is created, because the screen checks the
		// provider when it starts.
		lm = MainServiceTest.gps(app);
		MainServiceTest.rideService();
		screen = Robolectric.buildActivity(DataActivity.class).setup();
		data = screen.get();
	}

	private String text(int id) {
		return ((TextView) data.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		data.findViewById(id).performClick();
	}

	/** Answers yes to the dialog on top. */
	public static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the dialog button's posted work run before the test goes on.
		idleFor(0);
	}

	@Test
	public void rideStartedPausedAndFinishedIntoTheDiary() throws Exception {
		String uid = logIn("rider");
		click(R.id.btn_start_pause);
		waitFor(() -> "暂停".equals(text(R.id.tv_start_pause)));
		// Fixes are fed only once MyService.i has reached 2.
		waitFor(() -> MyService.i >= 2);
		MainServiceTest.fix(lm, 0, 10);
		MainServiceTest.fix(lm, 500, 20);
		// Two fixes 500 m apart give a mileage of 0.5 and a speed of 18.0 on screen.
		waitFor(() -> "18.0".equals(text(R.id.tv_speed)) && "0.5".equals(text(R.id.Now_Mileage)));
		assertEquals("骑行中", text(R.id.tv_data_title));
		// Seconds are compared as text, which orders two-digit values such as "02" and "03"
		// correctly.
		assertTrue(text(R.id.tv_sec).compareTo("02") >= 0);

		click(R.id.btn_start_pause);
		assertEquals("恢复", text(R.id.tv_start_pause));
		// Pausing switches the label to 恢复 and the service's timer to PAUSE.
		assertEquals(MyService.PAUSE, MyService.timerState);

		click(R.id.btn_end_cancle);
		// Ending the ride takes two confirmations, after which the diary screen is started and the
		// toast is shown.
		confirm();
		confirm();
		waitFor(() -> shadowOf(data).peekNextStartedActivity() != null);
		assertEquals("您的直播已经结束，日记保存在我的里程中", ShadowToast.getTextOfLatestToast());
		Intent diary = shadowOf(data).getNextStartedActivity();
		assertEquals(DiaryActivity.class.getName(), diary.getComponent().getClassName());
		// The server stores the ride's 0.5 km in the rider's ride_mileage, and the riding state is
		// back to 0.
		assertEquals(0.5, new JSONObject(new My_API().get_my_info(uid)).getDouble("ride_mileage"), 0.01);
		assertEquals(0, app.getRidingState());

		// a second ride, climbing 10 m every 100 m from 100 m up
		click(R.id.btn_start_pause);
		waitFor(() -> MyService.i >= 2);
		// Seven fixes: every 100 m the time rises by 5 and the altitude by 10, from 100 at m = 0
		// to 160 at m = 600.
		for (int m = 0; m <= 600; m += 100)
			MainServiceTest.fix(lm, m, 30 + m / 20, 100 + m / 10);
		waitFor(() -> "18.0".equals(text(R.id.tv_speed)) && "0.6".equals(text(R.id.Now_Mileage)));
		// A grade of 10 m per 100 m shows as 5°, and the lowest altitude kept is the first fix's
		// 100.
		assertEquals("5°", text(R.id.Slope));
		assertEquals(100, app.rideLog.getMinAltitude());
	}

	@Test
	public void aClosedRideScreenStopsTicking() throws Exception {
		// Runs the whole lifecycle down to destroy, then waits more than two seconds to see that
		// nothing was scheduled again.
		DataActivity closed = Robolectric.buildActivity(DataActivity.class).setup().pause().stop().destroy().get();
		idleFor(0);
		Thread.sleep(2500);
		assertFalse(closed.handlerLocState.hasMessages(0));
	}

	@Test
	public void aHiddenRideScreenStopsTheCompass() {
		// The compass listener is registered while the screen is resumed, removed on pause and
		// registered again on resume.
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		assertFalse(sensors.getListeners().isEmpty());
		screen.pause();
		assertTrue(sensors.getListeners().isEmpty());
		screen.resume();
		assertFalse(sensors.getListeners().isEmpty());
	}

	@Test
	public void gpsOffIsReportedAndAFinishTheServerRefusesKeepsTheRide() {
		app.setUid("999999999"); // a rider the server does not know
		click(R.id.btn_start_pause);
		waitFor(() -> app.getRidingState() == 1);
		click(R.id.btn_end_cancle);
		confirm();
		confirm();
		// When the server refuses the finish, a 结束直播失败 toast is shown and the ride stays on, with
		// the riding state still 1.
		waitFor(() -> "结束直播失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, app.getRidingState());

		// With GPS switched off, a newly created dashboard asks to turn it on, and declining gives
		// the 不可用 toast.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Robolectric.buildActivity(DataActivity.class).setup();
		AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS服务尚未开启", shadowOf(gps).getMessage());
		gps.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(0);
		assertEquals("GPS服务不可用", ShadowToast.getTextOfLatestToast());
	}
}
