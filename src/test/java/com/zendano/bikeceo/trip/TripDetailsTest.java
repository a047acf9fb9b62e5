/*
 * Covers reading a shared trip in TripDetailsActivity and acting on it. Each test creates its trip
 * on the server with TripCase.trip, then opens the screen through details, which keeps the
 * controller and the section list in fields and waits for the expected row count. The tests cover
 * the header with route data and map, article and section comments, paged section comments,
 * writing a section, favourites, and sharing. The more helper opens the popup and reaches its
 * buttons through the private popView field. User names come from uniqueName, so repeated runs do
 * not clash on the shared server. Rows are counted from the wrapped adapter, so the list's headers
 * and footer never count.
 */
package com.zendano.bikeceo.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.amap.api.maps.MapView;
import com.zendano.R;
import com.zendano.bikeceo.activitys.CommentPage;
import com.zendano.bikeceo.tools.TrackMapActivity;
import com.zendano.sdk.Article_API;

import java.io.File;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView1;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Read an article, comment on it or a section, write a section, favourite, share. */
public class TripDetailsTest extends TripCase {

	/**
	 * Kept so tests can pause, resume or destroy the screen they opened.
	 */
	private ActivityController<TripDetailsActivity> controller;
	/**
	 * rowCount and row read this list's wrapped adapter, so its pull header, article header and
	 * footer are left out.
	 */
	private XListView1 list;

	/** The article as the trip lists open it (aid, fuid), or as "my articles" does (aid only); waits for its rows. */
	private TripDetailsActivity details(String aid, String fuid, int rows) {
		// The fuid extra is null in most tests, which opens the article the way "my articles"
		// does.
		controller = Robolectric.buildActivity(TripDetailsActivity.class,
				new Intent(app, TripDetailsActivity.class).putExtra("aid", aid).putExtra("fuid", fuid)).setup();
		list = controller.get().findViewById(R.id.articlelist_listView);
		// Sections load after setup; a trip with no sections still yields one row.
		waitFor(() -> rowCount(list) == rows);
		return controller.get();
	}

	/** A button of the "more" popup. */
	private static View more(TripDetailsActivity details, int id) {
		details.findViewById(R.id.btn_trip_more).performClick();
		// popView is a private field that holds the popup's content, so renaming it breaks this
		// helper.
		return ((View) ReflectionHelpers.getField(details, "popView")).findViewById(id);
	}

	@Test
	public void articleShowsRouteDataSectionsAndTheTrackOnTheMap() throws Exception {
		String uid = register(uniqueName("writer"), "secret1");
		// Two sections make two rows below the article header.
		TripDetailsActivity details = details(trip(uid, "Lakeside loop", kml(), "Left at dawn", "Lunch by the lake"), uid, 2);
		// Position 0 of the header adapter is the pull header, and position 1 is the article
		// header with the title and route data.
		View header = rows(list).getView(1, null, list);
		assertEquals("Lakeside loop", text(header, R.id.tv_hv_article_title));
		// The trip's distance of 12345 becomes 12.345 km, shown as "12.3km".
		assertEquals("12.3km", text(header, R.id.tv_hv_article_milegage));
		assertEquals("Lunch by the lake", text(row(list, 1), R.id.adapter_article_list_articleContent));
		MapView map = header.findViewById(R.id.maps_view_article);
		// The track is drawn once the KML has loaded, so the test polls for it.
		waitFor(() -> map.getMap().getPolylines().size() == 1);

		header.findViewById(R.id.btn_article_view_map).performClick();
		// The map screen receives a local KML path under the "kml" extra, and the file there must
		// exist.
		assertTrue(new File(next(details, TrackMapActivity.class).getIntent().getStringExtra("kml")).isFile());
	}

	@Test
	public void articleWithoutSectionsShowsItsOwnText() throws Exception {
		String name = uniqueName("writer"), uid = register(name, "secret1");
		app.setUid(uid);
		// With no KML and no sections, the single row shows the article itself.
		details(trip(uid, "Quiet ride", null), uid, 1);
		assertEquals("Quiet ride", text(row(list, 0), R.id.adapter_article_list_articleContent));
		assertEquals("by " + name, text(row(list, 0), R.id.tv_trip_user_name));
		row(list, 0).findViewById(R.id.adapter_article_list_followBut).performClick(); // a row with no section to like
		waitToast("关注章节失败");
	}

	@Test
	public void commentsOnTheArticleAndOnASection() throws Exception {
		String aid = trip(register(uniqueName("writer"), "secret1"), "Coast road", null, "Wind", "Rain");
		logIn("reader");
		TripDetailsActivity details = details(aid, null, 2);
		details.findViewById(R.id.btn_trip_details_comment).performClick();
		CommentPage page = next(details, CommentPage.class);
		((EditText) page.findViewById(R.id.commentpage_txt)).setText("Nice coast");
		page.findViewById(R.id.commentpage_sendBut).performClick();
		// Lets the send complete before the toast is checked.
		idleFor(1000);
		waitToast("评论成功");
		// The comment is checked on the server, not only on the screen.
		assertTrue(new Article_API().getArticleCommentList(2, aid, "0", "30", "").contains("Nice coast"));

		row(list, 1).findViewById(R.id.adapter_article_list_commentBut).performClick();
		CommentPageList comments = next(details, CommentPageList.class);
		EditText box = comments.findViewById(R.id.article_comments_commentContent);
		comments.findViewById(R.id.article_comments_commentBut).performClick();
		// An empty comment sets an error on the box and is not sent.
		assertEquals("评论内容不能为空！", box.getError().toString());
		box.setText("Soaked!");
		comments.findViewById(R.id.article_comments_commentBut).performClick();
		idleFor(1000);
		waitToast("评论成功");
		waitFor(() -> rowCount((XListView) comments.findViewById(R.id.article_comments_listView)) == 2);
		controller.pause().resume(); // back: the sections reload while the old rows are drawn
		// Draws section row 1 again and again for a second while the reload runs, so any clash
		// between old rows and new data shows up.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;)
			row(list, 1);
		idleFor(100);
		// The section comment raised section row 1's comment count, while row 0's follow count
		// stayed at 0.
		assertEquals("1", text(row(list, 1), R.id.tv_trip_comment_count));
		assertEquals("0", text(row(list, 0), R.id.tv_trip_follow_count));
	}

	@Test
	public void moreCommentsLoadBelowTheRowsAlreadyRead() throws Exception {
		String aid = trip(register(uniqueName("writer"), "secret1"), "Long climb", null, "Pass");
		String uid = logIn("reader");
		Article_API api = new Article_API();
		String sid = new JSONArray(api.getArticleSections(2, aid, "0", "10", null)).getJSONObject(0).getString("sid");
		// Twelve comments are posted straight to the server, so the comment list has more than it
		// shows in its first load.
		for (int i = 0; i < 12; i++)
			api.commentSection(2, sid, null, uid, "Comment " + i, null);
		TripDetailsActivity details = details(aid, null, 1);
		row(list, 0).findViewById(R.id.adapter_article_list_commentBut).performClick();
		CommentPageList comments = next(details, CommentPageList.class);
		XListView view = comments.findViewById(R.id.article_comments_listView);
		waitFor(() -> rowCount(view) == 11);
		// The list is scrolled down before the footer is pressed, so the check below shows whether
		// the position held after more rows loaded.
		view.setSelection(9);
		idleFor(0);
		view.findViewById(R.id.xlistview_footer_content).performClick();
		idleFor(2000);
		waitFor(() -> rowCount(view) == 13);
		idleFor(0);
		// A first visible position above 0 means loading more did not jump back to the top.
		assertTrue(view.getFirstVisiblePosition() > 0);
	}

	@Test
	public void theAuthorWritesASectionThatShowsOnReturn() throws Exception {
		String uid = logIn("author");
		TripDetailsActivity details = details(trip(uid, "Hill climb", null, "Start"), null, 1);
		View write = more(details, R.id.btn_trip_details_write);
		// The write button is enabled for the logged-in author.
		assertTrue(write.isEnabled());
		write.performClick();
		Write_Section section = next(details, Write_Section.class);
		section.findViewById(R.id.write_section_publish).performClick();
		// An empty section is refused with a toast, and the screen stays open for the second try.
		waitToast("章节内容不能为空！");
		((EditText) section.findViewById(R.id.write_section_Content)).setText("Summit reached");
		section.findViewById(R.id.write_section_publish).performClick();
		waitFor(section::isFinishing);

		// Resuming reloads the sections, and the new one appears as row 1.
		controller.pause().resume();
		waitFor(() -> rowCount(list) == 2);
		assertEquals("Summit reached", text(row(list, 1), R.id.adapter_article_list_articleContent));
	}

	@Test
	public void favouritesTheArticleAndASection() throws Exception {
		String aid = trip(register(uniqueName("writer"), "secret1"), "Forest track", null, "Pines");
		String uid = logIn("fan");
		TripDetailsActivity details = details(aid, null, 1);
		Article_API api = new Article_API();
		// The same popup button adds the favourite, and pressing it again removes it; each change
		// is confirmed on the server.
		more(details, R.id.btn_trip_details_collect).performClick();
		waitToast("收藏成功");
		assertEquals("true", api.isArticleFollow(2, aid, uid));
		more(details, R.id.btn_trip_details_collect).performClick();
		waitToast("取消了收藏");
		assertEquals("false", api.isArticleFollow(2, aid, uid));

		View row = row(list, 0);
		row.findViewById(R.id.adapter_article_list_followBut).performClick();
		// The section's follow count changes on the row at once, before the server is checked.
		assertEquals("1", text(row, R.id.tv_trip_follow_count));
		String sid = new JSONArray(api.getArticleSections(2, aid, "0", "10", null)).getJSONObject(0).getString("sid");
		assertEquals("true", api.isSectionFollow(2, sid, uid));
	}

	@Test
	public void sharesAScreenshotOnlyWhenLoggedIn() throws Exception {
		String aid = trip(register(uniqueName("writer"), "secret1"), "Bridge run", kml(), "Bridges");
		details(aid, null, 1).findViewById(R.id.btn_trip_details_share).performClick();
		// With no login, sharing shows a dialog and does not start the share screen.
		assertEquals("你尚未登录！现在登录!", String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// The first screen is destroyed before logging in, so details can build a new one.
		controller.destroy();

		logIn("sharer");
		TripDetailsActivity details = details(aid, null, 1);
		details.findViewById(R.id.btn_trip_details_share).performClick();
		waitFor(() -> {
			idleFor(100); // the share screen opens 500 ms after the screenshot
			return shadowOf(details).peekNextStartedActivity() != null;
		});
		WXEntryActivity share = next(details, WXEntryActivity.class);
		String content = share.getIntent().getStringExtra("content");
		// The shared text ends with the article's aid, and the screenshot file must exist.
		assertTrue(content.endsWith("aid=" + aid));
		assertTrue(new File(share.getIntent().getStringExtra("img")).isFile());
		share.findViewById(R.id.btn__popshare_weixin).performClick();
		// The started intent carries the actual send intent under EXTRA_INTENT, the way a chooser
		// does, and that send intent holds the same text.
		Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(content, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
