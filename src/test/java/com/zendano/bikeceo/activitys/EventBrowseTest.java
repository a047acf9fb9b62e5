/*
 * Exercises the event browsing screens against the backend server. Events are made through the
 * sdk, screens are opened with open(), and results are awaited with waitFor on row counts, because
 * the lists fill after the looper runs. Rows are drawn through the adapter with row(), where
 * position 0 is the header, so the first event is row 1. Clicks that start screens are followed by
 * started(), which drains the app's started intents until it reaches the wanted class.
 */
package com.zendano.bikeceo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.zendano.R;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class EventBrowseTest extends EventCase {

	private static ListView list(ActivityListActivity screen) {
		return (ListView) screen.findViewById(R.id.activity_listView);
	}

	/** The home grid (fixed tiles, categories, ad) and the nearby, latest and category lists it opens, paged. */
	@Test
	public void homeTilesOpenNearbyLatestAndCategoryLists() throws Exception {
		String host = register(uniqueName("org"), "secret1"), title = uniqueName("Loop");
		// The host's stored position and app.locLast use the same coordinates; the ad URL checked
		// below must carry that longitude, 101.5.
		new My_API().updateMyPosition(host, "101.5", "21.5", "30");
		// Eleven events make one more than a page of ten. The latest list shows ten rows, headed
		// by the last one made (title + "10"). more() then brings the eleventh, title + "0", in at
		// row 11.
		for (int i = 0; i <= 10; i++)
			newEvent(host, title + i, null);
		Location fix = new Location("gps");
		fix.setLongitude(101.5);
		fix.setLatitude(21.5);
		app.locLast = new AMapLocation(fix);
		ActivityHomeActivity home = open(ActivityHomeActivity.class, new Intent());
		GridView grid = (GridView) home.findViewById(R.id.glist_trip_home);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
		assertEquals("最新", text(grid.getAdapter().getView(1, null, grid), R.id.tv_trip_item_title));
		assertTrue(shadowOf((WebView) home.findViewById(R.id.webview_activity_ad)).getLastLoadedUrl().contains("app_activity_home&longitude=101.5"));

		// With a null view, the position picks the tile: 1 here, then 0 and 3 below, for the
		// latest, nearby and category lists.
		grid.performItemClick(null, 1, 1);
		ListView latest = list(open(ActivityListActivity.class, started(ActivityListActivity.class)));
		waitFor(() -> rows(latest) == 10);
		assertEquals(title + "10", text(row(latest, 1), R.id.adapter_activity_titleContent));
		more(latest);
		waitFor(() -> rows(latest) > 10);
		assertEquals(title + "0", text(row(latest, 11), R.id.adapter_activity_titleContent));

		grid.performItemClick(null, 0, 0);
		ListView nearby = list(open(ActivityListActivity.class, started(ActivityListActivity.class)));
		waitFor(() -> rows(nearby) == 10);
		assertTrue(text(row(nearby, 1), R.id.adapter_activity_titleContent).startsWith(title));

		grid.performItemClick(null, 3, 3); // the 30-80 km category
		ActivityCatActivity cat = open(ActivityCatActivity.class, started(ActivityCatActivity.class));
		ListView byCat = (ListView) cat.findViewById(R.id.activity_listView);
		waitFor(() -> rows(byCat) == 10);
		// The distance comes from newEvent's "42" field, which falls in the 30-80 km range of tile
		// 3.
		assertEquals("路程   42km", text(row(byCat, 1), R.id.adapter_activity_KM));
		byCat.performItemClick(null, 1, 1);
		assertTrue(started(ActivityDetailsActivity.class).hasExtra("aid"));
	}

	/** Pull to refresh: a list pulled down past its header loads the newest events again. */
	@Test
	public void pullingTheLatestListDownShowsANewEvent() throws Exception {
		String host = register(uniqueName("org"), "secret1"), title = uniqueName("Fresh");
		newEvent(host, uniqueName("Old"), null);
		ListView latest = list(open(ActivityListActivity.class, new Intent().putExtra("type", 1)));
		waitFor(() -> rows(latest) > 0);
		newEvent(host, title, null);
		// A negative scroll of a full height puts the list at its top, so the drag starts where
		// the header can be pulled.
		latest.scrollListBy(-latest.getHeight()); // from the list's top, as a user pulls
		long t = SystemClock.uptimeMillis();
		// DOWN at y 10, MOVE to y 400, UP at y 400 makes a 390-pixel drag, all stamped with the
		// same time t. idleFor(2000) then lets the delayed refresh run.
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			latest.onTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
		idleFor(2000);
		waitFor(() -> text(row(latest, 1), R.id.adapter_activity_titleContent).equals(title));
	}

	/** Offline: the home offers a retry, a list says there is no network, details don't hang on loading. */
	@Test
	public void offlineHomeOffersRetryAndListSaysNoNetwork() {
		// With no active network info, each screen opened below must take its no-network path.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityHomeActivity home = open(ActivityHomeActivity.class, new Intent());
		assertEquals(View.VISIBLE, home.findViewById(R.id.ly_trip_home_refresh).getVisibility());
		open(ActivityListActivity.class, new Intent().putExtra("type", 1));
		assertEquals("无网络连接，请检查网络设置！", toast());
		open(ActivityDetailsActivity.class, new Intent().putExtra("aid", "1"));
		// The details screen's loading dialog must end up dismissed rather than left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** One key finds an event, a trip article and a rider in the three tabs; an empty key is refused. */
	@Test
	public void searchFindsEventsTripsAndUsers() throws Exception {
		String key = uniqueName("k");
		String uid = register(key, "secret1");
		newEvent(uid, "Ride " + key, null);
		Article_API api = new Article_API();
		// The trip tab needs a shared trip. A live ride is started, its aid is read back from the
		// server, and it is finished with a title that holds the key, then shared to trips.
		api.startPersonLive(null, uid, key, key, null, null, null, null, null, null, null, null, null);
		String ride = new JSONObject(api.getLiveDetails(uid)).getString("aid");
		api.finishLive(ride, uid, "1000", "60", "20", "10", "1", "2", null, "Trip " + key, System.currentTimeMillis() / 1000);
		api.shareDiary2Trip(ride, uid);

		// type 1 with a key opens the events tab already searched; the user and trip tabs each
		// need a tab click and then a search click.
		LookupTabActivity look = open(LookupTabActivity.class, new Intent().putExtra("type", 1).putExtra("key", key));
		ListView events = (ListView) ActivitySearchActivity.instance.findViewById(R.id.activity_listView);
		waitFor(() -> rows(events) == 1);
		assertEquals("Ride " + key, text(row(events, 1), R.id.adapter_activity_titleContent));
		click(look, R.id.btn_lookup_user);
		click(look, R.id.btn_search);
		ListView users = (ListView) UserSearchActivity.instance.findViewById(R.id.fans_listView);
		waitFor(() -> rows(users) == 1);
		click(look, R.id.btn_lookup_trip);
		click(look, R.id.btn_search);
		ListView trips = (ListView) TripSearchActivity.instance.findViewById(R.id.xlst_view_trip_lastest);
		waitFor(() -> rows(trips) == 1);
		assertEquals("Trip " + key, text(row(trips, 1), R.id.tv_adapter_trip_lastest_title));

		// Emptying the key box makes the next search click end in a toast instead of a search.
		type(look, R.id.et_search_key, "");
		click(look, R.id.btn_search);
		assertEquals("搜索关键词不能为空", toast());
	}
}
