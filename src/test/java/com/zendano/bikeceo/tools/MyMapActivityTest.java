/*
 * Checks that MyMapActivity draws what MainService writes to the ride's KML. With riding state 1
 * and a fresh KML name, two GPS fixes are fed through the test location manager, each preceded by
 * a pending footprint. After a pause and resume, the map must show one two-point polyline and
 * three markers. Deleting one interest point through XKml and reloading must leave two markers,
 * both at the second fix's latitude.
 */
package com.zendano.bikeceo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.Marker;
import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.bikeceo.common.MainService;
import com.zendano.bikeceo.common.MainServiceTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** My map with the xkml round trip: fixes and footprints written by MainService, read back by the map. */
public class MyMapActivityTest extends AppTestCase {

	@Test
	public void rideTrackAndInterestPointsShownAsTheKmlHoldsThem() throws Exception {
		LocationManager lm = MainServiceTest.gps(app);
		ServiceController<MainService> main = Robolectric.buildService(MainService.class).create();
		app.setRidingState(1);
		// A unique name gives each run its own KML file, so earlier runs add no points.
		app.rideLog.setKmlName(uniqueName("map"), null);
		ActivityController<MyMapActivity> ctl = Robolectric.buildActivity(MyMapActivity.class).setup();
		AMap map = ((SupportMapFragment) ctl.get().getSupportFragmentManager().findFragmentById(R.id.map_my)).getMap();

		// footprints as TrackWriteDiaryActivity leaves them for the next fix
		app.iWritePointFlag = 1;
		app.sPointName = "桥";
		MainServiceTest.fix(lm, 0, 10);
		app.iWritePointFlag = 1;
		app.sPointName = "湖";
		MainServiceTest.fix(lm, 500, 20);
		// Pausing and resuming makes the map redraw from the file.
		ctl.pause().resume();
		assertEquals(2, map.getPolylines().get(0).getPoints().size());
		// Both footprints plus one more marker; deleting a footprint below brings the count down
		// to two.
		assertEquals(3, map.getMapScreenMarkers().size());
		assertEquals(39.9045, map.getCameraPosition().target.latitude, 1e-4);
		assertTrue(((TextView) ctl.get().findViewById(R.id.map_speed)).getText().toString().startsWith("时速："));

		String kml = app.getAppDir() + "/data/kml/" + app.rideLog.getKmlName(null) + ".kml";
		// The point is addressed by its lon,lat,alt string with six decimals, which matches the
		// first fix; a return of 0 is expected.
		assertEquals(0, app.getXkml().DelInterestPoint(kml, "116.400000,39.900000,0.0"));
		ctl.pause().resume();
		assertEquals(2, map.getMapScreenMarkers().size());
		// Every remaining marker sits at 39.9045, which shows that the one at 39.9 was the marker
		// removed.
		for (Marker m : map.getMapScreenMarkers())
			assertEquals(39.9045, m.getPosition().latitude, 1e-4);
		MainServiceTest.stop(main);
	}
}
