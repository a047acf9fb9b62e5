/*
 * Robolectric tests for the trip home grid and the lists it leads to, using helpers from TripCase
 * to open activities, wait and read rows. The first test shows that the grid's seven tiles come
 * from the server after a refresh and then from the cache while offline. The second test creates a
 * user and a trip, then checks that the latest list and a category list show the trip and open it
 * with the right extras.
 */
package com.zendano.bikeceo.trip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.GridView;

import com.zendano.R;

import me.maxwin.view.XListView;

import org.junit.Test;

/** Trip home tiles and their cache, the lists behind them. */
public class TripListTest extends TripCase {

	/** Sets the active network (null: offline); returns the one before. */
	private NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The earlier network is returned so a test can go offline and later put the real network
		// back.
		NetworkInfo before = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return before;
	}

	private GridView home() {
		return open(TripHomeActivity.class, new Intent(app, TripHomeActivity.class)).findViewById(R.id.glist_trip_home);
	}

	private static void waitTiles(GridView grid) {
		// A null adapter counts as not loaded yet; seven is the tile count the home grid reaches
		// once filled.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 7);
	}

	@Test
	public void homeTilesComeFromTheServerThenFromTheCache() {
		// Start offline and keep the real network to restore before the refresh click.
		NetworkInfo online = network(null);
		GridView grid = home();
		View refresh = ((View) grid.getParent()).findViewById(R.id.ly_trip_home_refresh);
		assertEquals(View.VISIBLE, refresh.getVisibility());

		network(online);
		refresh.findViewById(R.id.tv_trip_home_refresh).performClick();
		waitTiles(grid);
		assertEquals("市内骑行(30公里以内)", text(grid.getAdapter().getView(2, null, grid), R.id.tv_trip_item_title));
		// Position 6 is the last of the seven tiles, and it must open the latest-trips list.
		grid.performItemClick(null, 6, 6);
		assertEquals(TripLastestActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Offline again, a newly opened home can only fill its seven tiles from what the earlier
		// load stored.
		network(null);
		waitTiles(home());
	}

	@Test
	public void latestAndCategoryListsOpenTheTrip() throws Exception {
		String uid = register(uniqueName("rider"), "secret1"), title = uniqueName("Canal ride ");
		String aid = trip(uid, title, null, "Morning");

		TripLastestActivity latest = open(TripLastestActivity.class, new Intent(app, TripLastestActivity.class));
		XListView list = latest.findViewById(R.id.xlst_view_trip_lastest);
		waitFor(() -> rowCount(list) > 0);
		assertEquals(title, text(row(list, 0), R.id.tv_adapter_trip_lastest_title));
		// XListView puts its pull-to-refresh header at position 0, so position 1 is the first trip
		// row.
		list.performItemClick(null, 1, 1);
		Intent details = shadowOf(latest).getNextStartedActivity();
		assertEquals(aid, details.getStringExtra("aid"));
		assertEquals(uid, details.getStringExtra("fuid"));

		TripThridPageActivity cat = open(TripThridPageActivity.class,
				new Intent(app, TripThridPageActivity.class).putExtra("cid", "1").putExtra("title", "市内骑行"));
		XListView tiles = cat.findViewById(R.id.xlst_view_trip_sub);
		waitFor(() -> rowCount(tiles) > 0);
		View first = row(tiles, 0);
		assertEquals(title, text(first, R.id.tv_trip_column0_title));
		first.findViewById(R.id.img_trip_column0_pic).performClick();
		assertEquals(aid, shadowOf(cat).getNextStartedActivity().getStringExtra("aid"));
	}
}
