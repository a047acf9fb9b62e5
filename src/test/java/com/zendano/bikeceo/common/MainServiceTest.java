/*
 * Tests MainService and holds GPS helpers that other tests reuse: gps enables the GPS provider on
 * the shadow LocationManager, fix feeds a synthetic fix through it, rideService resets MyService's
 * ride state, and stop destroys the service along with its worker threads. The first test logs in,
 * restarts the app and gets followed, then waits until app.msgCount is 1 and the server lists the
 * rider near the given point. The second test records a ride to a KML file from two fixes while
 * logged out, ends it, and checks that it is uploaded once a user logs in.
 */
package com.zendano.bikeceo.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.amap.api.location.AMapLocation;
import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.bikeceo.StartAnimation;
import com.zendano.bikeceo.tools.DataActivity;
import com.zendano.bikeceo.tools.DataActivityTest;
import com.zendano.sdk.My_API;
import com.zendano.sdk.User_follow;
import com.zendano.service.MyService;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** MainService's position report and message count; a ride recorded to KML, finished and uploaded. */
public class MainServiceTest extends AppTestCase {

	private ServiceController<MainService> main;

	@After
	public void stopService() throws InterruptedException {
		stop(main);
	}

	/** The device's location manager with GPS on. */
	public static LocationManager gps(Context app) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return lm;
	}

	/** A GPS fix the given number of metres north of 39.9,116.4, at 5 m/s, at the given second, handed on. */
	public static void fix(LocationManager lm, int metres, int second) {
		fix(lm, metres, second, 0);
	}

	/** The same at the given altitude in metres. */
	public static void fix(LocationManager lm, int metres, int second, int altitude) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setAltitude(altitude);
		// One degree of latitude is taken as 111195 m, so 500 m adds about 0.0044966°, which the
		// KML track shows as 39.904497.
		l.setLatitude(39.9 + metres / 111195.0);
		l.setLongitude(116.4);
		l.setSpeed(5);
		// The time is on the elapsed-realtime clock, so second 10 becomes 10,000,000,000 ns; the
		// long literal keeps this product from overflowing int.
		l.setElapsedRealtimeNanos(second * 1000000000L);
		shadowOf(lm).simulateLocation(l);
		idleFor(0);
	}

	/** MyService as the app binds it, with the statistics of an earlier test's ride ended. */
	public static void rideService() {
		Robolectric.buildService(MyService.class).create();
		MyService.timerState = MyService.OVER;
		BikeCeoApp.service.callback();
	}

	/** Ends the service and its worker threads, which would otherwise reach the next test's store. */
	public static void stop(ServiceController<MainService> main) throws InterruptedException {
		main.destroy();
		// A thread is picked when any of its frames names a class nested in MainService; each one
		// is interrupted and joined for at most 2 s, so a thread that ignores the interrupt cannot
		// stall teardown.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (Arrays.toString(t.getStackTrace()).contains("MainService$")) {
				t.interrupt();
				t.join(2000);
			}
	}

	@Test
	public void positionReportedAndRemindersCounted() throws Exception {
		String uid = logIn("reported");
		app.exitApp(); // 退出, then the app started again in the same process
		Robolectric.buildActivity(StartAnimation.class).setup();
		// A second account follows the logged-in rider; this follow is what the later msgCount ==
		// 1 wait expects.
		new User_follow().follow_user(register(uniqueName("fan"), "secret1"), uid);
		app.setRidingState(1);
		Location here = new Location("network");
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		// The last location is set before the service starts, so its report uses 31.23, 121.47,
		// the point the nearby query below searches around.
		app.locLast = new AMapLocation(here);

		main = Robolectric.buildService(MainService.class).create();
		waitFor(() -> app.msgCount == 1 && app.isVersionSetted);
		waitFor(() -> {
			try {
				// A failed server call yields a false poll result instead of ending the test.
				return new My_API().getNearbyFriends(121.47, 31.23, -1, 0, 10, null).contains("\"uid\":\"" + uid + "\"");
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void offlineRideRecordedAsKmlFinishedAndUploadedOnceLoggedIn() throws Exception {
		LocationManager lm = gps(app);
		rideService();
		main = Robolectric.buildService(MainService.class).create();
		DataActivity data = Robolectric.buildActivity(DataActivity.class).setup().get();
		data.findViewById(R.id.btn_start_pause).performClick();
		waitFor(() -> app.getRidingState() == 1);
		String kml = app.getAppDir() + "/data/kml/" + app.rideLog.getKmlName(null) + ".kml";
		// The file for the ride that just started is deleted, so the track read below holds only
		// this test's two fixes.
		new File(kml).delete();
		// Fixes are fed only after two GPS listeners are registered, so both receive them.
		waitFor(() -> MyService.GPSOpen && shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() == 2);
		fix(lm, 0, 10);
		fix(lm, 500, 20);
		// Points come out as longitude,latitude,altitude triples, with the second 500 m north of
		// the first.
		assertEquals("116.400000,39.900000,0.0 116.400000,39.904497,0.0", app.getXkml().GetTrack(kml));

		data.findViewById(R.id.btn_end_cancle).performClick();
		DataActivityTest.confirm();
		DataActivityTest.confirm();
		assertEquals("您还没有登录,登录后,您的数据将被同步到服务器", ShadowToast.getTextOfLatestToast());

		String uid = logIn("offline");
		My_API api = new My_API();
		waitFor(() -> {
			try {
				return api.getMyMilleageList(uid, "0", "10", null).contains("mileage");
			} catch (Exception e) {
				return false;
			}
		});
		JSONObject route = new JSONArray(api.getMyMilleageList(uid, "0", "10", null)).getJSONObject(0);
		// Two fixes 500 m apart give a mileage of about 500, allowed to differ by 5.
		assertEquals(500, route.getDouble("mileage"), 5);
		assertEquals("1", route.getString("is_kml"));
		waitFor(() -> app.rideRec.getOldRideRecId(uid) == -1);
	}
}
