/*
 * Tests the live ride screens on top of the EventCase helpers: LiveActivity's list of personal and
 * event rides with paging, and LiveDetailsActivity for a running group ride with its map, notes,
 * comments, collecting and joining. send types into a box, taps a button and idles 1000 ms;
 * groupRide registers an organiser and starts a new event for them. The second test runs as a
 * single chain because the join at its end sets the riding state that the final alert depends on.
 */
package com.zendano.bikeceo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.maps.MapView;
import com.zendano.R;
import com.zendano.bikeceo.activitys.CommentPage;
import com.zendano.bikeceo.activitys.EventCase;
import com.zendano.bikeceo.fleet.NearbyActivity;
import com.zendano.bikeceo.trip.CommentPageList;
import com.zendano.sdk.Activity_API;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class LiveTest extends EventCase {

	private static void send(Activity a, int box, String text, int button) {
		type(a, box, text);
		click(a, button);
		idleFor(1000);
	}

	/** A running group ride of a new event; returns the organiser's uid. */
	private static String groupRide(String name, String title) throws Exception {
		String host = register(name, "secret1");
		new Activity_API().startActivity(newEvent(host, title, null), host);
		return host;
	}

	/** All rides and event rides, paged by the last rider, still paging after a visit to "nearby". */
	@Test
	public void liveListShowsRidesAndEventRides() throws Exception {
		String title = uniqueName("Ride"), name = uniqueName("org");
		Article_API api = new Article_API();
		// Eleven personal rides, 0 to 10, plus the event ride give more than a first page of 10
		// rows, so paging has something to load.
		for (int i = 0; i <= 10; i++)
			api.startPersonLive(null, register(uniqueName("r"), "secret1"), title + i, title + i, null, null, null, null, null, null, null, null, null);
		String host = groupRide(name, title + "E");
		LiveActivity live = open(LiveActivity.class, new Intent());
		ListView list = (ListView) live.findViewById(R.id.xlst_live_list);
		waitFor(() -> rows(list) == 10);
		// Rows 1 and 2 are the event ride and ride 10, the two started last, so the first page
		// holds the event and rides 10 down to 2, and row 11 after paging is ride 1.
		assertEquals(title + "E活动中" + name + "的直播", text(row(list, 1), R.id.tv_adapter_live_list_content));
		assertEquals(title + "10直播中", text(row(list, 2), R.id.tv_adapter_live_list_content));
		click(live, R.id.btn_live_home_nearby);
		started(NearbyActivity.class);
		more(list);
		waitFor(() -> rows(list) > 10);
		assertEquals(title + "1直播中", text(row(list, 11), R.id.tv_adapter_live_list_content));

		click(live, R.id.btn_live_home_activity);
		waitFor(() -> text(row(list, 1), R.id.tv_adapter_live_list_content).equals(title + "E直播中"));
		list.performItemClick(null, 1, 1);
		Intent details = started(LiveDetailsActivity.class);
		assertEquals(host, details.getStringExtra("live_uid"));
		assertEquals("1", details.getStringExtra("is_activity"));
	}

	/** A group ride's riders on the map, a note commented and liked, the ride collected and commented with a reply, then joined. */
	@Test
	public void followGroupRideCommentAndJoinIt() throws Exception {
		String host = groupRide(uniqueName("org"), uniqueName("Loop"));
		Article_API api = new Article_API();
		// The live details' article_id is the group ride's article, which the note and the comment
		// queries below refer to.
		String group = new org.json.JSONObject(api.getLiveDetails(host)).getString("article_id");
		new My_API().updateMyPosition(host, "116.4", "39.9", "50");
		// The note's time is given in seconds since the epoch.
		api.saveLiveSection(null, host, group, "At the gate", null, System.currentTimeMillis() / 1000);
		String me = logIn("fan");
		Intent intent = new Intent().putExtra("live_uid", host).putExtra("is_activity", "1");
		LiveDetailsActivity d = open(LiveDetailsActivity.class, intent);
		ListView list = (ListView) d.findViewById(R.id.lst_live_details);
		waitFor(() -> rows(list) == 1);
		assertEquals("车队直播", text(d, R.id.tv_live_details_title));
		// The map row carries one marker, from the position the organiser reported above.
		assertEquals(1, ((MapView) row(list, 1).findViewById(R.id.maps_view_live)).getMap().getMapScreenMarkers().size());

		row(list, 2).findViewById(R.id.adapter_livedetails_list_commentBut).performClick();
		CommentPageList notes = open(CommentPageList.class, started(CommentPageList.class));
		send(notes, R.id.article_comments_commentContent, "Nice", R.id.article_comments_commentBut);
		// The comment is sent from the notes page, and the details list must then show a comment
		// count of 1 for that note.
		waitFor(() -> "1".equals(text(row(list, 2), R.id.tv_live_comment_count)));
		View note = row(list, 2);
		assertEquals("0", text(note, R.id.tv_live_follow_count));
		note.findViewById(R.id.adapter_livedetails_list_followBut).performClick();
		// Liking raises the note's count from 0 to 1 at once, with no wait.
		assertEquals("1", text(note, R.id.tv_live_follow_count));
		click(d, R.id.btn_live_details_collect);
		assertEquals("收藏成功", toast());

		click(d, R.id.btn_live_details_comment);
		CommentPage page = open(CommentPage.class, started(CommentPage.class));
		ListView comments = (ListView) page.findViewById(R.id.read_function_listView);
		send(page, R.id.commentpage_txt, "Go go", R.id.commentpage_sendBut);
		waitFor(() -> rows(comments) == 2);
		row(comments, 2).findViewById(R.id.adapte_comment2_reply).performClick();
		// Sending right after the reply tap is refused as empty before the reply text is added.
		click(page, R.id.commentpage_sendBut);
		assertEquals("评论内容不能为空", toast());
		((EditText) page.findViewById(R.id.commentpage_txt)).append(" too");
		click(page, R.id.commentpage_sendBut);
		idleFor(1000);
		waitFor(() -> rows(comments) == 3);
		// The stored reply ends in "too" and has a parent_id starting with a non-zero digit, so it
		// is saved as a reply to the first comment.
		assertTrue(api.getArticleCommentList(1, group, "0", "30", "").matches(".*too\",\"create_time\":\\d+,\"parent_id\":\"[1-9].*"));
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
		// Back only finishes the comment page; no other activity is started.
		assertNull(shadowOf(app).getNextStartedActivity());

		click(d, R.id.btn_live_details__join);
		LiveJoinActivity join = open(LiveJoinActivity.class, started(LiveJoinActivity.class));
		click(join, R.id.btn_live_join);
		assertEquals("红色*所对应内容不能为空", toast());
		type(join, R.id.et_live_join_username, "Fan");
		click(join, R.id.btn_live_join);
		assertEquals("联系方式至少选填一项", toast());
		type(join, R.id.tv_live_join_tel, "13900000000");
		click(join, R.id.btn_live_join);
		assertEquals("成功加入直播", toast());
		// A successful join finishes both the join form and the details page and sets the riding
		// state to 1.
		assertTrue(join.isFinishing() && d.isFinishing());
		assertEquals(1, app.getRidingState());
		assertTrue(api.getLiveFriends(group).contains("\"uid\":\"" + me + "\""));

		click(open(LiveDetailsActivity.class, intent), R.id.btn_live_details__join);
		// Once riding, opening the details again and tapping join raises an alert instead of the
		// form.
		assertEquals("您已经在直播中，如果想加入该直播活动，请先退出当前直播", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
