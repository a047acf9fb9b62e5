/*
 * Drives the online and local diary screens against the test server. Helpers create a finished
 * ride with one section through the article API, or a ride kept in the phone's ride records, and
 * the tests build DiaryActivity or OfflineDiaryActivity with the extras their callers pass. Each
 * test waits for the list adapter to fill before reading rows, because the rows arrive
 * asynchronously. The tests then check the header figures, the map polyline, the owner's menu,
 * reminder marking and deletion, both when deletion works and when the server has already dropped
 * the diary.
 */
package com.zendano.bikeceo.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.bikeceo.activitys.CommentPage;
import com.zendano.bikeceo.common.RecDataUtils;
import com.zendano.bikeceo.trip.Write_Section;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.My_API;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The online diary page, the diary page of a ride kept on the phone. */
public class DiaryTest extends AppTestCase {

	/** A two-point track in a KML file, written as the ride recording writes it. */
	private String kml() {
		// Each call writes a fresh, uniquely named file under the app's temp folder, so tests
		// never share a track. CreateFile must come before the AddTrack calls, and each AddTrack
		// appends one point given as longitude, latitude and altitude.
		String path = app.getAppDir() + "/temp/" + uniqueName("ride") + ".kml";
		app.getXkml().CreateFile(path, "track", "my track");
		app.getXkml().AddTrack(path, "120.1410,30.2590,10");
		app.getXkml().AddTrack(path, "120.1500,30.2650,12");
		return path;
	}

	/** A finished ride on the server, as a ride's end uploads it, with one section. */
	private String diary(String uid) throws Exception {
		// The server answers with JSON whose aid names the new diary. The second and third
		// arguments come back in the header as 12.3km and 01:02:05, since 3725 seconds is 1 h, 2
		// min and 5 s. The section saved next becomes the first list row.
		String aid = new JSONObject(new Article_API().finishLiveOnkey(uid, "12345", "3725", "30.5", "18.2", "10", "85",
				kml(), "西湖一圈", -1)).getString("aid");
		new Article_API().saveArticleSection(Article_API.DIARY, null, uid, aid, "断桥残雪", null);
		return aid;
	}

	/**
	 * Returns only once the adapter holds more entries than headers, meaning at least one section
	 * row, so callers can read positions 1 and 2 without racing the load.
	 */
	private static DiaryActivity open(Intent intent) {
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class, intent).setup().get();
		ListView list = diary.findViewById(R.id.diary_listView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		return diary;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the positive button of the newest alert dialog, then idles briefly so the work the
	 * click posts runs before the caller waits on its outcome.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(10);
	}

	@Test
	public void ownDiaryOpenedByItsAidShowsRouteMapAndSections() throws Exception {
		String uid = logIn("diary");
		String aid = diary(uid);
		// as the ride screen opens it when a ride ends: aid only
		DiaryActivity diary = open(new Intent(app, DiaryActivity.class).putExtra("aid", aid));
		ListView list = diary.findViewById(R.id.diary_listView);
		View header = list.getAdapter().getView(1, null, list);
		assertEquals("西湖一圈", text(header, R.id.tv_hv_article_title));
		assertEquals("12.3km", text(header, R.id.tv_hv_article_milegage));
		assertEquals("01:02:05", text(header, R.id.tv_hv_article_duration));
		View row = list.getAdapter().getView(2, null, list);
		assertEquals("断桥残雪", text(row, R.id.tv_adapter_diary_content));
		MapView map = header.findViewById(R.id.maps_view_article);
		// The map is drawn asynchronously, so the test waits until the two-point track shows as
		// exactly one polyline.
		waitFor(() -> map.getMap().getPolylines().size() == 1);

		diary.findViewById(R.id.btn_diary_comment).performClick();
		Intent comment = shadowOf(diary).getNextStartedActivity();
		assertEquals(CommentPage.class.getName(), comment.getComponent().getClassName());
		assertEquals("diary", comment.getStringExtra("article_type"));

		// the owner's menu: write a section, then delete the diary
		View menu = more(diary);
		// The delete entry is enabled because the logged-in rider owns the diary. Writing a
		// section starts Write_Section with type 1.
		assertTrue(menu.findViewById(R.id.btn_diary_recycle).isEnabled());
		menu.findViewById(R.id.btn_diary_write).performClick();
		Intent write = shadowOf(diary).getNextStartedActivity();
		assertEquals(Write_Section.class.getName(), write.getComponent().getClassName());
		assertEquals(1, write.getIntExtra("type", 0));

		// Deleting asks for confirmation first. On success the screen finishes with RESULT_OK and
		// the rider's mileage list on the server comes back empty.
		more(diary).findViewById(R.id.btn_diary_recycle).performClick();
		confirm();
		waitFor(diary::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(diary).getResultCode());
		assertEquals("[]", new My_API().getMyMilleageList(uid, "0", "10", ""));
	}

	@Test
	public void openedFromACommentReminderMarksItRead() throws Exception {
		String owner = logIn("diary");
		String aid = diary(owner);
		// A comment by a second, newly registered rider leaves one unread reminder for the owner.
		// Its id is passed below as the message list passes it.
		new Article_API().commentArticle(Article_API.DIARY, aid, "", register(uniqueName("fan"), "secret1"), "好美", "");
		JSONObject remind = new JSONArray(new My_API().getMyRemindList(owner, "0", "10", "0", null)).getJSONObject(0);
		assertEquals("1", new My_API().getRemindCounts(owner, "0"));
		// as the message list opens it
		open(new Intent(app, DiaryActivity.class).putExtra("aid", aid).putExtra("uid", owner)
				.putExtra("remid_id", remind.getString("id")).putExtra("remind_status", "0"));
		// Opening with that reminder id and a status of 0 marks it read, so the count drops from 1
		// to 0.
		assertEquals("0", new My_API().getRemindCounts(owner, "0"));
	}

	@Test
	public void deletingADiaryTheServerNoLongerHasFails() throws Exception {
		String uid = logIn("diary");
		String aid = diary(uid);
		DiaryActivity diary = open(new Intent(app, DiaryActivity.class).putExtra("aid", aid).putExtra("fuid", uid)
				.putExtra("is_route", "1").putExtra("is_kml", "1"));
		new Article_API().recycleDiary(uid, aid); // gone meanwhile, e.g. deleted on another phone
		more(diary).findViewById(R.id.btn_diary_recycle).performClick();
		confirm();
		// The failed delete shows a toast and leaves the screen open.
		waitFor(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(diary.isFinishing());
	}

	@Test
	public void localRideShowsItsDataAndEverySection() throws Exception {
		String uid = logIn("ride");
		// A record is created for the rider and its id read back, then its figures, title and
		// status are written to it.
		app.initRideRec();
		RecDataUtils rec = app.rideRec;
		rec.createRideRec(uid);
		int id = rec.getLatestRideRecId(uid);
		RecDataUtils.RideData data = new RecDataUtils.RideData();
		data.mileage = 12.34f;
		data.duration = 3725;
		data.kml = kml();
		data.createtime = System.currentTimeMillis() / 1000;
		rec.setDatas(data, id);
		rec.setTitle("早骑", id);
		rec.setStatus(1, id);
		RecDataUtils.TrackData photoOnly = new RecDataUtils.TrackData();
		photoOnly.createtime = data.createtime;
		// The photo footprint needs a real JPEG on disk, since its row must end up showing a
		// picture. The text footprint, written second and 60 seconds later, lands in row 3.
		photoOnly.imgpath = photoOnly.thumbpath = app.getAppDir() + "/temp/" + uniqueName("peak") + ".jpg";
		try (FileOutputStream out = new FileOutputStream(photoOnly.thumbpath)) {
			Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		rec.updateTrack(id, -1, photoOnly); // a footprint with a photo and no text
		RecDataUtils.TrackData words = new RecDataUtils.TrackData();
		words.content = "到了";
		words.createtime = data.createtime + 60;
		rec.updateTrack(id, -1, words);

		// as the mine tab opens a ride of this phone
		Intent intent = new Intent(app, OfflineDiaryActivity.class).putExtra("id", "" + id).putExtra("kml", data.kml);
		OfflineDiaryActivity diary = Robolectric.buildActivity(OfflineDiaryActivity.class, intent).setup().get();
		ListView list = diary.findViewById(R.id.offline_diary_listView);
		// Exactly two rows sit between headers and footers, one per footprint, so a footprint with
		// no text still gets its own row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == list.getHeaderViewsCount() + 2 + list.getFooterViewsCount());
		View header = list.getAdapter().getView(1, null, list);
		assertEquals("早骑", text(header, R.id.tv_hv_article_title));
		assertEquals("12.3km", text(header, R.id.tv_hv_article_milegage));
		assertEquals(1, ((MapView) header.findViewById(R.id.maps_view_article)).getMap().getPolylines().size());
		assertNotNull(((ImageView) list.getAdapter().getView(2, null, list).findViewById(R.id.img_adapter_diary_pic)).getDrawable());
		assertEquals("到了", text(list.getAdapter().getView(3, null, list), R.id.tv_adapter_diary_content));

		// After confirming, the screen finishes and the record is removed, so getRideData returns
		// null for its id.
		diary.findViewById(R.id.btn_offline_diary_recycle).performClick();
		confirm();
		waitFor(diary::isFinishing);
		assertNull(rec.getRideData(id));
	}

	/**
	 * Returns the content of the newest popup the application has shown, which holds the write and
	 * delete entries.
	 */
	private static View more(DiaryActivity diary) {
		diary.findViewById(R.id.btn_diary_more).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}
}
