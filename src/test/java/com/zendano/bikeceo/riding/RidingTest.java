/*
 * Tests two riding flows through EventCase's helpers. One is the three-step event publishing, from
 * the events home through route import, time and contacts to publishing; it then looks up the
 * event through the API and its details screen. The other is the ride start from the tab host's
 * riding slot: a quick start, then a named ride with a planned route. These checks cover the live
 * article on the server, the local ride record and the app's riding state. Later steps reuse
 * activities and intents captured earlier, so each test's steps must run in their written order.
 */
package com.zendano.bikeceo.riding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.activitys.ActivityDetailsActivity;
import com.zendano.bikeceo.activitys.ActivityHomeActivity;
import com.zendano.bikeceo.activitys.EventCase;
import com.zendano.bikeceo.tools.RoutePlanActivity;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;
import com.zendano.service.MyService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RidingTest extends EventCase {

	/** Publish from the events home in three steps with a route from the app's folder; the event is then listed and found. */
	@Test
	public void eventCreatedInThreeStepsIsListedAndFound() throws Exception {
		logIn("org");
		// The route file is created under the given name, and the picker's rows are searched for
		// that name.
		String title = uniqueName("Tour"), route = kml(uniqueName("route"));
		click(open(ActivityHomeActivity.class, new Intent()), R.id.btn_activity_home_fabu);
		CreateHuodongActivity step1 = open(CreateHuodongActivity.class, started(CreateHuodongActivity.class));
		click(step1, R.id.btn_create_activity_next);
		// An empty event name blocks the first step with a toast.
		assertEquals("活动名称不能为空", toast());
		type(step1, R.id.et_activity_name, title);
		click(step1, R.id.btn_kml_import_create_activity);
		Intent pick = started(KmlFileListActivity.class);
		KmlFileListActivity files = open(KmlFileListActivity.class, pick);
		ListView list = (ListView) files.findViewById(R.id.list_kml);
		int i = 0;
		// Finds the picker row whose name matches the route created above.
		while (!text(row(list, i), R.id.tv_list_kml_name).equals(route))
			i++;
		list.performItemClick(null, i, i);
		// Passes the picker's result back to step 1 as the answer to the pick intent, as
		// onActivityResult would.
		shadowOf(step1).receiveResult(pick, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		assertEquals(route, text(step1, R.id.tv_kmlname_create_activity));
		click(step1, R.id.btn_create_activity_next);

		CreateHuodong1Activity step2 = open(CreateHuodong1Activity.class, started(CreateHuodong1Activity.class));
		click(step2, R.id.btn_create_activity_next1);
		// With no start time or places set, step 2 shows one dialog naming all three.
		assertEquals("请设置开始时间,填写集合地,目的地", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((TextView) step2.findViewById(R.id.tv_activity_start_time)).setText("2031-03-04 09:15");
		click(step2, R.id.tv_activity_start_time);
		confirm();
		type(step2, R.id.et_activity_gather_place, "North Gate");
		type(step2, R.id.et_activity_dest_place, "Lake");
		click(step2, R.id.btn_create_activity_next1);
		// A contact, either QQ or a phone number, is required before publishing.
		assertEquals("需要留下QQ 或手机号才能发布哦!", toast());
		type(step2, R.id.et_activity_cract_qq, "10001");
		click(step2, R.id.btn_create_activity_next1);

		CreatHuodong2Activity step3 = open(CreatHuodong2Activity.class, started(CreatHuodong2Activity.class));
		// Step 3 fills in the mileage from the imported route.
		assertEquals("1.4", text(step3, R.id.et_activity_mileage));
		type(step3, R.id.et_activity_gather_city, "Beijing");
		click(step3, R.id.btn_create_activity_now);
		waitFor(() -> ("您的" + title + "活动已经发布成功").equals(toast()));
		// Publishing closes all three step screens.
		assertTrue(step1.isFinishing() && step2.isFinishing() && step3.isFinishing());
		Activity_API api = new Activity_API();
		assertTrue(api.getActivityLatest("0", "10", null).contains(title));
		String found = api.searchActivity(title, "0", "10", null);
		// The search result must hold the title and a kml entry with an http url, which shows that
		// the route file was uploaded with the event.
		assertTrue(found, found.matches(".*\"title\":\"" + title + "\".*\"kml\":\\[\\{\"url\":\"http.*"));
		ActivityDetailsActivity d = open(ActivityDetailsActivity.class, new Intent().putExtra("aid", new JSONArray(found).getJSONObject(0).getString("aid")));
		// The details screen loads asynchronously, so the wait is for the view and the server's
		// departure time together.
		waitFor(() -> d.findViewById(R.id.tv_hv_activity_departure_time) != null && "2031-03-04 09:15".equals(text(d, R.id.tv_hv_activity_departure_time)));
	}

	/** Quick start in the tab host's riding slot, then a named ride with a planned route; the ride state and the tab host follow. */
	@Test
	public void quickStartAndNamedRideStartRiding() throws Exception {
		// The service is created before the tab host, so starting a ride finds it running.
		Robolectric.buildService(MyService.class).create();
		BicycleTravelActivity host = Robolectric.buildActivity(BicycleTravelActivity.class).setup().get();
		click(host, R.id.btn_tab2);
		idleFor(0);
		// The planning screen is kept and reused after the tab switches below, because the tab
		// host keeps the same child.
		RidePlanningActivity plan = (RidePlanningActivity) host.getLocalActivityManager().getActivity("tab2");
		String name = uniqueName("rider"), me = register(name, "secret1");
		click(host, R.id.btn_tab4); // logged in there, back to the riding slot the tab host kept
		app.setUid(me);
		click(host, R.id.btn_tab2);
		idleFor(0);
		Thread.sleep(500); // the rider's name, fetched on resume
		click(plan, R.id.btn_quick_start);
		// A quick start sets the riding state to 1 and renames the first tab to 数据.
		waitFor(() -> app.getRidingState() == 1);
		assertEquals("数据", text(host, R.id.tv_tab0));
		JSONObject live = new JSONObject(new Article_API().getLiveDetails(me));
		// The quick ride's title is built from the rider's name and ends with 分.
		assertTrue(live.getString("title").startsWith(name) && live.getString("title").endsWith("分"));
		int rec = app.rideRec.getLatestRideRecId(me); // the footprints' record
		// The local ride record and the server's live ride share the same aid.
		assertEquals(live.getString("aid"), app.rideRec.getAid(rec));
		app.rideRec.setStatus(1, rec); // as finishing the quick ride would

		click(plan, R.id.btn_ride_start);
		RideStartActivity start = Robolectric.buildActivity(RideStartActivity.class, started(RideStartActivity.class)).setup().get();
		click(start, R.id.btn_start_now);
		// A named ride needs a name first.
		assertEquals("骑行名称不能为空", toast());
		type(start, R.id.et_riding_name_start, "Evening loop");
		click(start, R.id.btn_kml_create_start);
		Intent planned = started(RoutePlanActivity.class);
		// The route planner gets the ride's title as "ride_title".
		assertEquals("Evening loop", planned.getStringExtra("ride_title"));
		shadowOf(start).receiveResult(planned, Activity.RESULT_OK, new Intent().putExtra("kml_name", kml("evening")).putExtra("route_len", 1400));
		// The returned kml name is shown as the route of the ride.
		assertEquals("evening.kml", text(start, R.id.tv_kmlname_start));
		click(start, R.id.btn_start_now);
		waitFor(start::isFinishing);
		// After the start screen closes, both the server's live ride and the latest local record
		// carry the new title.
		assertTrue(new Article_API().getLiveDetails(me).contains("\"title\":\"Evening loop\""));
		assertEquals("Evening loop", app.rideRec.getTitle(app.rideRec.getLatestRideRecId(me)));
	}
}
