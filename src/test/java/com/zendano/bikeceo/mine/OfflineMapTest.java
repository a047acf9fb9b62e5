/*
 * Tests the offline-map screens reached from the settings screen: the all-cities tab, the download
 * popup, the downloaded list and deletion. OfflineMapActivity hosts the tab screens, and the tests
 * reach them through their static instance fields after clicking the tab buttons. Downloads move
 * on only while idleFor lets the main looper run. Each finished map is checked as a "<city>.dat"
 * file under MapsInitializer.sdcardDir. openFromSettings stores its controller in host, and every
 * test destroys host before opening the screen again.
 */
package com.zendano.bikeceo.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.zendano.AppTestCase;
import com.zendano.R;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Offline maps from the settings: the city list, downloads one after another, the downloaded list, delete. */
public class OfflineMapTest extends AppTestCase {

	/**
	 * Controller of the OfflineMapActivity that openFromSettings opened last; destroying it closes
	 * that screen, as leaving the app would.
	 */
	private ActivityController<OfflineMapActivity> host;

	private OfflineMapActivity openFromSettings() {
		// Empty uid, name and avatar are enough here, because the offline map button does not
		// depend on a logged-in rider.
		Intent intent = new Intent(app, MyTabSheZhi.class).putExtra("uid", "").putExtra("user_name", "").putExtra("avatar", "");
		MyTabSheZhi sheZhi = Robolectric.buildActivity(MyTabSheZhi.class, intent).setup().get();
		sheZhi.findViewById(R.id.btn_offline_map).performClick();
		// Built from the intent that the settings click started, so the map screen gets whatever
		// extras settings passes on.
		host = Robolectric.buildActivity(OfflineMapActivity.class, shadowOf(sheZhi).getNextStartedActivity()).setup();
		return host.get();
	}

	/** Taps a city in the whole-country tab, as a user would, and answers the popup. */
	private void startFromCityList(OfflineMapActivity map, String province, String city) {
		map.findViewById(R.id.btn_offline_map_all).performClick();
		// The instance field is set once the whole-country tab has been opened by the click above.
		ExpandableListView list = OfflineMapAllActivity.instance.findViewById(R.id.explist_province);
		ExpandableListAdapter cities = list.getExpandableListAdapter();
		// The inner loop runs only for the group whose title equals province. Any child whose city
		// matches is clicked, and with no break, a second match would be clicked as well.
		for (int g = 0; g < cities.getGroupCount(); g++)
			for (int c = 0; province.equals(cities.getGroup(g)) && c < cities.getChildrenCount(g); c++)
				if (city.equals(((OfflineMapCity) cities.getChild(g, c)).getCity())) {
					// The group is expanded before the flat position is computed, because a child
					// has a flat list position only while its group is expanded.
					list.expandGroup(g);
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
				}
		// The city click starts a popup activity, whose start button downloads the city.
		answerPopup(map, "下载");
	}

	private void answerPopup(OfflineMapActivity map, String button) {
		// The cast picks the Activity overload of shadowOf, which reads the intent the map screen
		// started.
		Intent next = shadowOf((Activity) map).getNextStartedActivity();
		OfflineMapPopWnd pop = Robolectric.buildActivity(OfflineMapPopWnd.class, next).setup().get();
		TextView start = pop.findViewById(R.id.btn_pop_offline_map_start);
		// The label proves which popup came up: 下载 for a city picked from the list, 删除 for a row
		// of the downloaded list.
		assertEquals(button, start.getText().toString());
		start.performClick();
	}

	private String downloadedRows(OfflineMapActivity map) {
		map.findViewById(R.id.btn_offline_map_downloaded).performClick();
		ListView list = OfflineMapDownloadedActivity.instance.findViewById(R.id.list_offline_downloaded);
		StringBuilder rows = new StringBuilder();
		// Each row adds "name state;", for example "昆明市 正在下载 0%;", so a test can compare the whole
		// list as one string.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.append(((TextView) row.findViewById(R.id.tv_offline_city_name)).getText()).append(' ')
					.append(((TextView) row.findViewById(R.id.tv_offline_city_down_state)).getText()).append(';');
		}
		return rows.toString();
	}

	@Test
	public void aDeletedCityIsNotListedNextTime() {
		OfflineMapActivity map = openFromSettings();
		startFromCityList(map, "四川", "成都市");
		// Chengdu gets three seconds of looper time before the screen closes, so it is already in
		// the downloaded list when the screen reopens.
		idleFor(3000);
		host.destroy();

		map = openFromSettings();
		startFromCityList(map, "云南", "昆明市");
		String rows = downloadedRows(map);
		ListView list = OfflineMapDownloadedActivity.instance.findViewById(R.id.list_offline_downloaded);
		// The row order of the two cities is not fixed: Chengdu is row 0 if the text starts with
		// it, else row 1.
		list.performItemClick(null, rows.startsWith("成都市") ? 0 : 1, 0);
		answerPopup(map, "删除");
		assertEquals("昆明市 正在下载 0%;", downloadedRows(map));
		// Deleting also removes the map file from the sdcard folder, not just the list row.
		assertFalse(new File(MapsInitializer.sdcardDir, "成都市.dat").exists());
		host.destroy(); // while Kunming is still downloading

		map = openFromSettings();
		// After reopening, only Kunming is listed, still at 0%, so the deleted city stays gone and
		// the unfinished download is kept.
		assertEquals("昆明市 正在下载 0%;", downloadedRows(map));
		host.destroy();
	}

	@Test
	public void secondCityWaitsForTheFirstThenBothAreDownloaded() {
		OfflineMapActivity map = openFromSettings();
		startFromCityList(map, "浙江", "杭州市");
		startFromCityList(map, "浙江", "宁波市");
		String rows = downloadedRows(map);
		// Only one download runs at a time: Hangzhou starts, Ningbo waits.
		assertTrue(rows, rows.contains("杭州市 正在下载 0%") && rows.contains("宁波市 等待中"));

		// Five seconds are enough for both downloads in turn, after which Ningbo's map exists as a
		// file.
		idleFor(5000);
		rows = downloadedRows(map);
		assertTrue(rows, rows.contains("杭州市 已下载") && rows.contains("宁波市 已下载"));
		assertTrue(new File(MapsInitializer.sdcardDir, "宁波市.dat").isFile());
		host.destroy();
	}
}
