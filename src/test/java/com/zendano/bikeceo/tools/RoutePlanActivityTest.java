/*
 * Plans a route in RoutePlanActivity and returns it to MyMapActivity. The Places shadow replaces
 * the device Geocoder, so lookups by position and by name both yield one fixed address at
 * 39.95,116.45. The first test starts planning from my map for a result. It sets the start by a
 * long press, whose info window shows the looked-up address, and sets the end from a name search.
 * It then creates the route, saves it, and feeds the result intent back to my map, which must draw
 * a four-point polyline. The second test checks the guards against an empty search, missing ends
 * and saving with no route.
 */
package com.zendano.bikeceo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.zendano.AppTestCase;
import com.zendano.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** A route planned from a long-pressed start and a searched end, handed back to my map. */
@Config(shadows = RoutePlanActivityTest.Places.class)
public class RoutePlanActivityTest extends AppTestCase {

	/** The device geocoder: every look-up finds the one place West Lake, 39.95,116.45. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Ignores its arguments and returns a new one-address list on each call; the empty third
		 * address line adds nothing to the joined text the first test waits for.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.CHINA);
			a.setFeatureName("西湖");
			a.setAddressLine(0, "湖边路");
			a.setAddressLine(1, "1号");
			a.setAddressLine(2, "");
			a.setLatitude(39.95);
			a.setLongitude(116.45);
			List<Address> found = new ArrayList<Address>();
			found.add(a);
			return found;
		}

		/**
		 * Answers at once through the listener with the same address, so a search for any name
		 * puts its marker at 39.95,116.45.
		 */
		@Implementation
		protected void getFromLocationName(String name, int max, double s, double w, double n, double e,
				Geocoder.GeocodeListener listener) {
			listener.onGeocode(getFromLocation(0, 0, max));
		}
	}

	private static AMap map(FragmentActivity screen, int id) {
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	/**
	 * Clicks a button inside whichever info window the map is showing.
	 */
	private static void pop(AMap map, int button) {
		map.getInfoWindowView().findViewById(button).performClick();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void routeFromAPressedStartToASearchedEndHandedBackToMyMap() {
		ActivityController<MyMapActivity> mine = Robolectric.buildActivity(MyMapActivity.class).setup();
		mine.get().findViewById(R.id.btn_data_plan_route).performClick();
		// The planning intent is kept so that receiveResult can be matched to this request later.
		Intent planning = shadowOf(mine.get()).getNextStartedActivityForResult().intent;
		// My map is paused, as it would be while the planning screen covers it.
		mine.pause();
		RoutePlanActivity plan = Robolectric.buildActivity(RoutePlanActivity.class, planning).setup().get();
		AMap map = map(plan, R.id.routeMapView);

		// A long press at 39.9,116.4 raises an info window, and its text is filled from the
		// reverse lookup.
		map.performMapLongClick(new LatLng(39.9, 116.4));
		waitFor(() -> "湖边路1号".equals(text(map.getInfoWindowView().findViewById(R.id.tv_point_msg))));
		pop(map, R.id.btn_pop_start_point);
		((EditText) plan.findViewById(R.id.et_route_plan_search)).setText("西湖");
		plan.findViewById(R.id.btn_route_plan_search).performClick();
		// Two markers: the pressed start and the search result.
		waitFor(() -> map.getMapScreenMarkers().size() == 2);
		// Index 1 is the search result, which is then made the end point.
		map.performMarkerClick(map.getMapScreenMarkers().get(1));
		pop(map, R.id.btn_pop_finish_point);

		plan.findViewById(R.id.btn_create_route).performClick();
		// The button's label changes once a route exists, so the test waits for that label before
		// saving.
		waitFor(() -> "清除线路".equals(text(plan.findViewById(R.id.btn_create_route))));
		plan.findViewById(R.id.btn_save_kml).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(plan).getResultCode());
		Intent route = shadowOf(plan).getResultIntent();
		assertEquals(7006, route.getIntExtra("route_len", 0));

		// The result is delivered before resume, so my map already has the route when it redraws.
		shadowOf(mine.get()).receiveResult(planning, Activity.RESULT_OK, route);
		mine.resume();
		List<LatLng> shown = map(mine.get(), R.id.map_my).getPolylines().get(0).getPoints();
		assertEquals(4, shown.size()); // start, the two ends of the one leg, end
		// The last point is the searched end, at the geocoder's latitude.
		assertEquals(39.95, shown.get(3).latitude, 1e-9);
	}

	@Test
	public void emptySearchMissingEndsAndNoRouteToSave() {
		// Built with no intent and no points set.
		RoutePlanActivity plan = Robolectric.buildActivity(RoutePlanActivity.class).setup().get();
		plan.findViewById(R.id.btn_route_plan_search).performClick();
		assertEquals("查询关键词不能为空", ShadowToast.getTextOfLatestToast());
		plan.findViewById(R.id.btn_create_route).performClick();
		assertEquals("请设定起点和终点", ShadowToast.getTextOfLatestToast());
		plan.findViewById(R.id.btn_save_kml).performClick();
		// Saving with no route leaves the screen open.
		assertFalse(plan.isFinishing());
	}
}
