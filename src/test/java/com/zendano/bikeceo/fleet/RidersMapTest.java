/*
 * Exercises FleetActivity and NearbyActivity on the AMap map. The first test puts two live riders
 * on the map from a JSON "friends" extra and checks that a marker tap needs a login and then opens
 * that rider's HomePage. The second seeds a nearby rider on the server, feeds a GPS fix, and
 * follows the riders list, the shops list and a route to a shop; the third starts with no fix and
 * searches from a long press on the map. pickShop serves the last two, and fix runs MainService
 * briefly so the fix reaches app.locLast.
 */
package com.zendano.bikeceo.fleet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.zendano.R;
import com.zendano.bikeceo.common.MainService;
import com.zendano.bikeceo.homepage.HomePage;
import com.zendano.bikeceo.trip.TripCase;
import com.zendano.sdk.My_API;

import java.util.List;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Riders of a live ride on the map, nearby riders and shops with a route to one. */
public class RidersMapTest extends TripCase {

	/** A fix from the device, handed on by the location stand-in to the app's location listener. */
	private void fix(double lat, double lon) {
		// The service exists only while the fix is delivered and is destroyed once app.locLast
		// holds a location, so it does not outlive the helper.
		ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
		waitFor(() -> app.locLast != null);
		service.destroy();
	}

	/** A rider of the live ride as LiveDetailsActivity hands them on. */
	private static String rider(String uid, String lat) {
		// Longitude is 116.40 for every rider, so riders differ only by latitude and uid.
		return "{\"uid\":\"" + uid + "\",\"avatar\":\"\",\"user_name\":\"R\",\"longitude\":\"116.40\",\"latitude\":\"" + lat
				+ "\",\"ride_status\":\"1\"}";
	}

	/** Switches the list to shops, picks the first, which must be the given one, and taps its marker; returns the map. */
	private static AMap pickShop(NearbyActivity nearby, String name) {
		nearby.findViewById(R.id.btn_nearby_motors).performClick();
		XListView list = nearby.findViewById(R.id.xlst_nearby);
		// Waits until the list shows shops and the expected shop is first, so the item click below
		// cannot land on a stale rider row.
		waitFor(() -> rowCount(list) > 0 && name.equals(text(row(list, 0), R.id.tv_adapter_nearby_list_name)));
		// Position 1 is the first data row; the XListView keeps its header at position 0.
		list.performItemClick(null, 1, 1);
		AMap map = ((MapView) nearby.findViewById(R.id.nearbyMapView)).getMap();
		List<Marker> markers = map.getMapScreenMarkers();
		// The last marker on screen is tapped, raising the info window that callers read through
		// the returned map.
		map.performMarkerClick(markers.get(markers.size() - 1));
		return map;
	}

	@Test
	public void liveRidersShowOnTheMapAndOpenTheirHomePage() throws Exception {
		String ann = register(uniqueName("ann"), "secret1"), bob = register(uniqueName("bob"), "secret1");
		String friends = "[" + rider(ann, "39.91") + "," + rider(bob, "39.93") + "]";
		FleetActivity map = open(FleetActivity.class, new Intent(app, FleetActivity.class).putExtra("type", 1).putExtra("friends", friends));
		AMap aMap = ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.friendsMapView)).getMap();
		// One marker is drawn per rider in the extra.
		assertEquals(2, aMap.getMapScreenMarkers().size());

		// Marker 1 belongs to bob, as the fuid check below shows; without a login the tap raises
		// the login alert instead of opening a page.
		aMap.performMarkerClick(aMap.getMapScreenMarkers().get(1));
		assertEquals("你尚未登录！现在登录!", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		logIn("viewer");
		aMap.performMarkerClick(aMap.getMapScreenMarkers().get(1));
		Intent home = shadowOf(map).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), home.getComponent().getClassName());
		assertEquals(bob, home.getStringExtra("fuid"));
	}

	@Test
	public void nearbyRidersAndShopsAndARouteToAShop() throws Exception {
		String rider = register(uniqueName("near"), "secret1");
		// The other rider is placed at the very point of the fix below, which makes them the first
		// row of the nearby list.
		new My_API().updateMyPosition(rider, "116.4041", "39.9151", "40");
		logIn("me");
		fix(39.9151, 116.4041);
		NearbyActivity nearby = open(NearbyActivity.class, new Intent(app, NearbyActivity.class));
		XListView list = nearby.findViewById(R.id.xlst_nearby);
		waitFor(() -> rowCount(list) > 0);
		row(list, 0).findViewById(R.id.img_nearby_list_go).performClick();
		// The go button of a rider row starts an activity with that rider's uid as "fuid".
		assertEquals(rider, shadowOf(nearby).getNextStartedActivity().getStringExtra("fuid"));

		AMap aMap = pickShop(nearby, "Chain & Spoke Bikes");
		View window = aMap.getInfoWindowView();
		assertTrue(text(window, R.id.tv_point_address).startsWith("地址:12 Wangfujing Street"));
		window.findViewById(R.id.btn_pop_go_here).performClick();
		// A polyline appears once the route to the shop has been drawn.
		waitFor(() -> aMap.getPolylines().size() > 0);
	}

	@Test
	public void withoutAFixTheSearchStartsFromALongPress() {
		NearbyActivity nearby = open(NearbyActivity.class, new Intent(app, NearbyActivity.class));
		// No fix was fed in this test, so opening the screen shows the warning and hides the
		// loading bar instead of searching.
		waitToast("未获取定位信息,请检查网络和GPS");
		assertEquals(View.GONE, nearby.findViewById(R.id.pbar_nearby_loading).getVisibility());

		((MapView) nearby.findViewById(R.id.nearbyMapView)).getMap().performMapLongClick(new LatLng(31.2305, 121.4738));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the riders around the point are in before the tab is switched
		AMap aMap = pickShop(nearby, "Harbour Cycle Works");
		// Toasts are cleared so the wait below can only match a new warning, not the one shown
		// when the screen opened.
		ShadowToast.reset();
		aMap.getInfoWindowView().findViewById(R.id.btn_pop_go_here).performClick();
		waitToast("未获取定位信息,请检查网络和GPS");
		// Without a fix from the device no route is drawn, even though shops were found around the
		// long-pressed point.
		assertEquals(0, aMap.getPolylines().size());
	}
}
