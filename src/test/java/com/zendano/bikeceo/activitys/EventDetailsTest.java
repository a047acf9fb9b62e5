/*
 * Covers the event details page and the screens it starts: the route map and comments, joining and
 * leaving, the organiser's applicant list and start button, and the ride data page after an event.
 * Each test makes its users and event through the sdk, opens the page with details(), and waits in
 * header() until the comment list has both header views. Outcomes are checked on screen and also
 * by asking the server through the sdk, so a toast alone does not pass a test.
 */
package com.zendano.bikeceo.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.zendano.R;
import com.zendano.bikeceo.trip.WXEntryActivity;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Test;

public class EventDetailsTest extends EventCase {

	/** The route on the map, follow, a comment and a reply to it. */
	@Test
	public void detailsShowRouteAndTakeFollowCommentsAndReplies() throws Exception {
		// kml() writes a route with one point named Gate and a two-point line, so the map must
		// show one polyline and a marker titled Gate.
		String aid = newEvent(register(uniqueName("org"), "secret1"), uniqueName("Loop"), kml(uniqueName("route")));
		String me = logIn("rider");
		ActivityDetailsActivity d = details(aid);
		ListView list = (ListView) d.findViewById(R.id.list_activity_comment);
		header(d);
		AMap map = ((SupportMapFragment) d.getSupportFragmentManager().findFragmentById(R.id.maps_view_activity)).getMap();
		waitFor(() -> map.getPolylines().size() == 1);
		assertEquals("Gate", map.getMapScreenMarkers().get(0).getTitle());

		click(d, R.id.read_function_followBut);
		assertEquals("收藏成功", toast());
		assertEquals("true", new Activity_API().artivity_is_or_not_follow(aid, me));

		EditText box = (EditText) d.findViewById(R.id.tv_comment_activity);
		box.setText("Count me in");
		click(d, R.id.btn_comment_activity);
		idleFor(1000);
		// With two header views at positions 0 and 1, the first comment is drawn at position 2.
		waitFor(() -> rows(list) == 1);
		// shown in the server's zone, UTC+8, whatever the machine's
		long shown = LocalDateTime.parse(text(row(list, 2), R.id.adapte_comment2_time), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
				.toEpochSecond(ZoneOffset.ofHours(8));
		// The comment's shown time must lie within 120 seconds of the test's own clock.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - shown) < 120);
		row(list, 2).findViewById(R.id.adapte_comment2_reply).performClick();
		click(d, R.id.btn_comment_activity);
		// Sending right after the reply tap, with nothing added, must be refused. append, not
		// setText, then keeps the box's current text and adds to it.
		assertEquals("评论内容不能为空", toast());
		box.append(" see you");
		click(d, R.id.btn_comment_activity);
		idleFor(1000);
		waitFor(() -> rows(list) == 2);
		String comments = new Activity_API().get_comment_new(aid, "0", "10", null);
		// The stored reply must carry a parent_id starting with 1-9, which ties it to a comment
		// rather than leaving it top-level.
		assertTrue(comments, comments.matches(".*see you\",\"create_time\":\\d+,\"parent_id\":\"[1-9].*"));
	}

	private static ActivityDetailsActivity details(String aid) {
		return open(ActivityDetailsActivity.class, new Intent().putExtra("aid", aid));
	}

	private View header(ActivityDetailsActivity d) {
		ListView list = (ListView) d.findViewById(R.id.list_activity_comment);
		waitFor(() -> list.getHeaderViewsCount() == 2);
		return row(list, 1);
	}

	/** Apply through the form (its checks first), leave on the details page, and leave from the form. */
	@Test
	public void riderJoinsAndLeavesAnEvent() throws Exception {
		String aid = newEvent(register(uniqueName("org"), "secret1"), uniqueName("Loop"), null);
		String me = logIn("rider");
		// The profile is updated before the form opens; the form's prefill must then show the male
		// radio checked.
		new My_API().update_info(me, null, "1", null, null, null, null, null);
		Activity_API api = new Activity_API();
		ActivityDetailsActivity d = details(aid);
		View head = header(d);
		assertEquals("我要报名", text(head, R.id.btn_hv_activity_start));
		head.findViewById(R.id.btn_hv_activity_start).performClick();
		idleFor(1000);
		// This form intent is kept and reused later to reopen the form after an sdk apply.
		Intent form = started(ActivityJoinActiviy.class);
		ActivityJoinActiviy join = open(ActivityJoinActiviy.class, form);
		waitFor(() -> text(join, R.id.apply_activity_username).length() > 0);
		assertTrue(((RadioButton) join.findViewById(R.id.apply_activity_maleRadio)).isChecked());
		// The checks come in order: an empty name gives the first toast, a name with no contact
		// the second, and a QQ number then passes.
		type(join, R.id.apply_activity_username, "");
		click(join, R.id.btn_acitvity_join);
		assertEquals("必填资料不完整", toast());
		type(join, R.id.apply_activity_username, "Li");
		click(join, R.id.btn_acitvity_join);
		assertEquals("联系方式至少选填一项", toast());
		type(join, R.id.apply_activity_qqTxt, "10001");
		click(join, R.id.btn_acitvity_join);
		assertEquals("你已成功加入活动", toast());
		assertTrue(join.isFinishing());
		// The header view read before joining shows the new count without the page being reopened.
		assertEquals("1人加入", text(head, R.id.tv_hv_activity_join_count));

		head.findViewById(R.id.btn_hv_activity_start).performClick();
		confirm();
		assertEquals("已成功退出活动", toast());
		assertEquals("false", api.activity_is_or_not_apply(aid, me));

		// After an sdk apply, the reopened form loads with its name field disabled, and its button
		// then leaves the event after a confirm.
		api.apply_activity(aid, me, "", "1", "10001", "Li");
		ActivityJoinActiviy again = open(ActivityJoinActiviy.class, form);
		waitFor(() -> !again.findViewById(R.id.apply_activity_username).isEnabled());
		click(again, R.id.btn_acitvity_join);
		confirm();
		assertEquals("已成功退出活动", toast());
		assertEquals("false", api.activity_is_or_not_apply(aid, me));
	}

	/** The organiser removes an applicant, then starts the event, which starts riding. */
	@Test
	public void organiserRemovesAnApplicantAndStartsTheEvent() throws Exception {
		String host = logIn("org");
		String aid = newEvent(host, uniqueName("Loop"), null);
		String rider = register(uniqueName("rider"), "secret1");
		Activity_API api = new Activity_API();
		// The applicant gives a phone number but an empty QQ, so the row shows the QQ placeholder.
		api.apply_activity(aid, rider, "13900000000", "0", "", "Wang");
		ActivityDetailsActivity d = details(aid);
		View head = header(d);
		head.findViewById(R.id.btn_hv_activity_join).performClick();
		ApplyListActivity applys = open(ApplyListActivity.class, started(ApplyListActivity.class));
		ListView list = (ListView) applys.findViewById(R.id.xlst_apply_list);
		waitFor(() -> rows(list) == 1);
		View wang = row(list, 1);
		assertEquals("QQ: 未填写", text(wang, R.id.tv_adapter_apply_list_qq));
		wang.findViewById(R.id.btn_adapter_apply_list_del).performClick();
		confirm();
		// The toast is polled for, not read at once, because the removal result comes after the
		// confirm.
		waitFor(() -> "踢出用户成功！".equals(toast()));
		waitFor(() -> rows(list) == 0);
		assertEquals("false", api.activity_is_or_not_apply(aid, rider));

		head.findViewById(R.id.btn_hv_activity_start).performClick();
		confirm();
		// Starting the event must finish the details screen and set riding state 1. The server's
		// live details for the host must then name this event's activity_id.
		waitFor(d::isFinishing);
		assertEquals("活动已开始", text(head, R.id.btn_hv_activity_start));
		assertEquals(1, app.getRidingState());
		assertTrue(new Article_API().getLiveDetails(host).contains("\"activity_id\":\"" + aid + "\""));
	}

	/** After the event, every rider's data in pages of ten, and the page shared as a picture. */
	@Test
	public void finishedEventShowsRideDataAndSharesIt() throws Exception {
		String host = register(uniqueName("org"), "secret1");
		String aid = newEvent(host, uniqueName("Loop"), null);
		Article_API live = new Article_API();
		// startActivity's result is the group the riders join. Ten riders plus the host give
		// eleven finished rides, one more than a page of ten.
		String group = new Activity_API().startActivity(aid, host);
		for (int i = 0; i < 10; i++) {
			String rider = register(uniqueName("rider"), "secret1");
			live.joinLiveActivity(group, rider, "1", "Rider", "10001", "");
			finishRide(live, rider);
		}
		finishRide(live, host);
		logIn("viewer");
		ActivityDetailsActivity d = details(aid);
		header(d);
		click(d, R.id.btn_view_activity_data);
		HuodongDataActivity data = open(HuodongDataActivity.class, started(HuodongDataActivity.class));
		ListView list = (ListView) data.findViewById(R.id.activity_listView);
		waitFor(() -> rows(list) == 10);
		View first = row(list, 1);
		// finishRide sends "12345" and "20.46", which the row shows as 12.3 km and 20.5 km/h.
		assertEquals("里程：12.3 km", text(first, R.id.adapter_activity_titleContent));
		assertEquals("平均速度   20.5 km/h", text(first, R.id.adapter_activity_departure_city));
		more(list);
		waitFor(() -> rows(list) == 11);

		click(data, R.id.btn_huodong_data_share);
		// Each poll also moves the main looper's clock on by 500 ms, so delayed work can run
		// before a started activity appears.
		waitFor(() -> { idleFor(500); return shadowOf(app).peekNextStartedActivity() != null; });
		Intent share = started(WXEntryActivity.class);
		assertTrue(share.getStringExtra("content").startsWith("一次精彩的骑行"));
		// The img extra names a picture file, which must exist with content.
		assertTrue(new File(share.getStringExtra("img")).length() > 0);
	}

	/**
	 * Reads the rider's current live ride aid from the server and finishes that ride with fixed
	 * figures.
	 */
	private static void finishRide(Article_API live, String uid) throws Exception {
		String ride = new JSONObject(live.getLiveDetails(uid)).getString("aid");
		live.finishLive(ride, uid, "12345", "3600", "35.2", "20.46", "40", "90", null, null, System.currentTimeMillis() / 1000);
	}
}
