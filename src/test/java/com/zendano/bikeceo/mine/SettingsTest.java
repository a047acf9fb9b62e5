/*
 * Tests the settings screen, opened with the uid, name and avatar extras that the mine tab passes,
 * and the screens and dialogs it leads to. These cover location reporting, the cache, help, about,
 * logout, the update check, the avatar upload, feedback and the recommended-riders popup. A child
 * screen is opened by clicking its button and building the activity from the intent the click
 * started. Dialogs are answered through Robolectric's latest-dialog shadows. Outcomes are read
 * from toasts, app state and the backend APIs.
 */
package com.zendano.bikeceo.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.sdk.My_API;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The settings screen as the mine tab opens it, and the screens it leads to. */
public class SettingsTest extends AppTestCase {

	private MyTabSheZhi settings(String uid) {
		Intent intent = new Intent(app, MyTabSheZhi.class).putExtra("uid", uid).putExtra("user_name", "rider")
				.putExtra("avatar", "");
		// setup runs create, start and resume, so the screen is in the state the mine tab would
		// leave it.
		return Robolectric.buildActivity(MyTabSheZhi.class, intent).setup().get();
	}

	/**
	 * Works only for buttons that start an activity, since getNextStartedActivity otherwise yields
	 * no intent to build from.
	 */
	private static <T extends Activity> T open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		return Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The short idle lets work posted by the button's handler run before the test reads the
		// result.
		idleFor(10);
	}

	private static void tap(View view) {
		// A down and an up event with the same time, both at (1,1) inside the view, go through its
		// touch handling instead of performClick.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Clicks the button showing this text: the popup's buttons have only android:onClick. */
	private static void click(View view, String text) {
		// Searches the whole view tree and clicks every Button whose text matches, not just the
		// first one.
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			view.performClick();
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				click(((ViewGroup) view).getChildAt(i), text);
	}

	@Test
	public void switchClearCacheHelpAboutAndLogOut() throws Exception {
		String uid = logIn("set");
		// Reporting is switched on first, so the later 0 shows that the tap toggled it.
		app.setReportLoc(1);
		// Both a cached preference set and a cache file are seeded, so clearing the cache must
		// empty each of them.
		app.getSharedPreferences("json_cache_trip", 0).edit().putString("list", "[]").commit();
		File cached = new File("/mnt/sdcard/BikeCeo/data/cache/page.json");
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		MyTabSheZhi sheZhi = settings(uid);

		// The toggle is the first child of the report row and reacts to touch, so it gets raw
		// touch events.
		tap(((LinearLayout) sheZhi.findViewById(R.id.ly_report_loc)).getChildAt(0));
		assertEquals(0, app.getReportLoc());

		sheZhi.findViewById(R.id.btn_clear_cookie).performClick();
		confirm();
		assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
		assertFalse(cached.exists());
		assertTrue(app.getSharedPreferences("json_cache_trip", 0).getAll().isEmpty());

		QuickHelpActivity help = open(sheZhi, R.id.btn_quick_help, QuickHelpActivity.class);
		// The help list has 11 entries and the about layout has 6 children; these counts are fixed
		// by the screens' content.
		assertEquals(11, ((ListView) help.findViewById(R.id.list_quick_help)).getAdapter().getCount());
		About about = open(sheZhi, R.id.btn_about, About.class);
		assertEquals(6, ((LinearLayout) about.findViewById(R.id.ly_about)).getChildCount());

		sheZhi.findViewById(R.id.btn_log_out).performClick();
		confirm();
		// Logging out clears the app uid, shows a toast and closes the settings screen.
		assertNull(app.getUid());
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
		assertTrue(sheZhi.isFinishing());
	}

	@Test
	public void updateOfferAndAFailedDownload() throws Exception {
		MyTabSheZhi sheZhi = settings(logIn("upd"));
		// The newer version is on offer only while the click runs; the finally block puts 2.15
		// back so other tests see no update, even if the click throws.
		BackendServer.setLatestVersion("2.16");
		try {
			sheZhi.findViewById(R.id.btn_check_update).performClick();
		} finally {
			BackendServer.setLatestVersion("2.15");
		}
		assertEquals("检测到有新版本，是否需要更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		confirm();
		// the stand-in's package is not this app's, so the signer check refuses it
		waitFor(() -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the download progress dialog must have been dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void avatarStaysWhenItsUploadFails() throws Exception {
		// A uid the server does not know makes the avatar upload fail.
		app.setUid("no-such-rider");
		MyTabSheZhi sheZhi = settings("no-such-rider");
		File picked = new File(app.getAppDir() + "/temp/" + uniqueName("pick") + ".png");
		// Writes a real 40×40 PNG, so the screen has an image file to upload from the given path.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
		sheZhi.findViewById(R.id.btn_shezhi_header).performClick();
		// Hands the picked file to the screen as the result of the picker that the header click
		// started.
		shadowOf(sheZhi).receiveResult(shadowOf(sheZhi).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("img", picked.getPath()));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		ImageView avatar = sheZhi.findViewById(R.id.img_shezhi);
		// With the upload failed, the avatar still shows the default_header drawable instead of
		// the picked image.
		assertEquals(R.drawable.default_header, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void feedbackChecksItsFieldsThenSends() throws Exception {
		Opinion opinion = open(settings(logIn("fb")), R.id.btn_feed_back, Opinion.class);
		EditText email = opinion.findViewById(R.id.opinion_email);
		EditText content = opinion.findViewById(R.id.opinion_content);
		// Submitting empty fields sets an error on each field at once.
		opinion.findViewById(R.id.opinion_submit).performClick();
		assertEquals("邮箱不能为空", email.getError().toString());
		assertEquals("意见内容不能为空", content.getError().toString());

		email.setText("not-an-address");
		content.setText("地图很好用");
		opinion.findViewById(R.id.opinion_submit).performClick();
		idleFor(1000);
		// A malformed address is refused only after the submit's idle period, with its own
		// message.
		assertEquals("邮箱格式不合法", email.getError().toString());

		email.setText("rider@mail.example");
		opinion.findViewById(R.id.opinion_submit).performClick();
		idleFor(1000);
		// With valid fields the feedback is sent, and the toast starts with 您的反馈已提交.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您的反馈已提交"));
	}

	@Test
	public void followRecommendedRidersCountsEachOnce() throws Exception {
		// Two fresh riders are registered first, so the recommendation list has at least two
		// entries.
		register(uniqueName("near"), "secret1");
		register(uniqueName("near"), "secret1");
		String uid = logIn("rec");
		// The popup takes the list as a "data" extra, so it is fetched here with the same API call
		// the app uses.
		String data = new My_API().getRecommendList(uid, "116.40", "39.90", "0", "8");
		RecommendPopWnd pop = Robolectric.buildActivity(RecommendPopWnd.class,
				new Intent(app, RecommendPopWnd.class).putExtra("data", data)).setup().get();
		idleFor(100);
		int shown = ((GridView) pop.findViewById(R.id.glist_pop_recommend)).getAdapter().getCount();
		assertTrue(shown >= 2);

		View root = pop.getWindow().getDecorView();
		// 全选 selects every shown rider before 关注 follows them.
		click(root, "全选");
		click(root, "关注");
		waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
		// The second 关注 must not follow anyone again: new_follows still equals the number shown,
		// counting each rider once.
		click(root, "关注");
		idleFor(100);
		click(root, "跳过");
		assertEquals(Activity.RESULT_OK, shadowOf(pop).getResultCode());
		assertEquals(shown, shadowOf(pop).getResultIntent().getIntExtra("new_follows", 0));
		// The backend then lists at least one followed uid for this rider.
		assertTrue(new My_API().get_myFollows(uid, "0", "10").contains("\"uid\""));
	}
}
