/*
 * Checks the mine home screen and the profile editing reached from it. The tests seed the server
 * with a follower and a ride, then check the counters, unread badge and ride list. They also cover
 * the avatar chosen through TrackPopWnd and uploaded, and the info form saved and read back. Real
 * spinner selection is switched on for this class only, because the province and city pickers
 * react to each other's selection listeners.
 */
package com.zendano.bikeceo.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.track.TrackPopWnd;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.User_follow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import me.maxwin.view.XListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The mine home screen, the avatar, my info. */
public class MineHomeTest extends AccountCase {

	/** Spinners tell their listener of a selection after laying out its row, as on a device. */
	@BeforeClass
	public static void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void fakeSpinners() {
		// Cleared after the class so other test classes keep Robolectric's default spinner
		// behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void homeShowsProfileCountersBadgeRidesAndMenu() throws Exception {
		String name = uniqueName("me");
		String uid = register(name, "secret1");
		app.setUid(uid);
		new User_follow().follow_user(register(uniqueName("fan"), "secret1"), uid);
		new Article_API().finishLiveOnkey(uid, "12500.0", "3600", "30", "20", "10", "50", null, "晨骑", -1);

		MineTabsActivity home = (MineTabsActivity) mineTab();
		waitFor(() -> "1".equals(text(home, R.id.tv_my_fans)));
		assertEquals(name, text(home, R.id.tab2_username));
		assertEquals("0", text(home, R.id.tv_my_follows));
		// The ride total 12500.0 shows in whole kilometres as 12 km, while the ride row below
		// keeps one decimal, 12.5km.
		assertEquals("12 km", text(home, R.id.tv_my_mileage));
		assertEquals(View.VISIBLE, home.findViewById(R.id.ly_msgnum).getVisibility());
		assertEquals("1", text(home, R.id.tv_msgnum));
		XListView rides = home.findViewById(R.id.xlst_milleage_list);
		waitFor(() -> rides.getAdapter() != null && rides.getAdapter().getCount() > 2);
		View row = rides.getAdapter().getView(1, null, rides);
		assertEquals("晨骑", ((TextView) row.findViewById(R.id.tv_adapter_milleage_list_title)).getText().toString());
		assertEquals("12.5km", ((TextView) row.findViewById(R.id.tv_adapter_milleage_list_km)).getText().toString());
		// the diary opened from the row is deleted: the row goes
		rides.performItemClick(row, 1, 1);
		// The tab host, not the child screen, starts the diary for a result, so the intent is
		// taken from main. Deleting that diary on the server and returning RESULT_OK makes the
		// home reload its list, which is then down to header and footer.
		Intent diary = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
		new Article_API().recycleDiary(uid, diary.getStringExtra("aid"));
		shadowOf(home).receiveResult(diary, Activity.RESULT_OK, null);
		waitFor(() -> rides.getAdapter().getCount() == 2);

		click(home, R.id.btn_mine_more);
		// The more button shows a popup whose btn_pop_shoucang entry starts MyAttention.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pop_shoucang).performClick();
		assertEquals(MyAttention.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		click(home, R.id.tab2_followsBut);
		assertEquals(MyFollows.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Presses the avatar and checks that TrackPopWnd is asked for set_header. It then writes a 640
	 * by 480 JPEG into the cache and hands its path back as the img result, as the picker would,
	 * and returns the home screen that received it.
	 */
	private MineTabsActivity pickAvatar() throws Exception {
		MineTabsActivity home = Robolectric.buildActivity(MineTabsActivity.class).setup().get();
		click(home, R.id.btn_head);
		Intent pick = shadowOf(home).getNextStartedActivity();
		assertEquals(TrackPopWnd.class.getName(), pick.getComponent().getClassName());
		assertEquals("set_header", pick.getStringExtra("action"));
		File photo = new File(app.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("img", photo.getPath()));
		return home;
	}

	@Test
	public void newAvatarIsUploadedAndShownBack() throws Exception {
		String uid = logIn("av");
		MineTabsActivity home = pickAvatar();
		// The head image appears once the upload has answered.
		waitFor(() -> ((ImageView) home.findViewById(R.id.tab2_head)).getDrawable() != null);
		try (InputStream in = new URL("http://www.service.example/avatar/" + uid + ".jpg").openStream()) {
			assertEquals(0xFF, in.read()); // the uploaded JPEG, not the stand-in's default picture
		}
	}

	@Test
	public void failedAvatarUploadIsReported() throws Exception {
		// For an unknown uid the server refuses the upload, and the screen shows a toast and
		// leaves the head image empty.
		app.setUid("no-such-rider");
		MineTabsActivity home = pickAvatar();
		waitFor(() -> "上传头像失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(((ImageView) home.findViewById(R.id.tab2_head)).getDrawable());
	}

	@Test
	public void editedInfoIsSavedLoadedAgainAndNotShownToTheNextRider() throws Exception {
		String uid = logIn("mi");
		click(settings(uid), R.id.btn_my_info);
		MyInformation info = next(MyInformation.class);
		// Waits until the saved info has filled the form before editing it.
		waitFor(() -> text(info, R.id.apply_userinfo_update_nick).length() > 0);
		String name = uniqueName("mi");
		type(info, R.id.apply_userinfo_update_nick, name);
		type(info, R.id.et_userinfo_sign, "天天骑车");
		((RadioButton) info.findViewById(R.id.apply_userinfo_update_femaleRadio)).setChecked(true);
		Spinner province = info.findViewById(R.id.province), city = info.findViewById(R.id.city);
		province.setSelection(10); // 河北, also a district of 天津
		// Each idle lets the province selection update the city spinner before its entry 1 is
		// picked.
		idleFor(100);
		city.setSelection(1);
		idleFor(100);
		click(info, R.id.btn_userinfo_update);
		idleFor(1000);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		// Rebuilt from the same intent, the screen loads back what was saved, including the
		// province and city by name.
		MyInformation again = Robolectric.buildActivity(MyInformation.class, info.getIntent()).setup().get();
		waitFor(() -> name.equals(text(again, R.id.apply_userinfo_update_nick)));
		idleFor(100);
		Spinner province2 = again.findViewById(R.id.province), city2 = again.findViewById(R.id.city);
		assertEquals("河北", province2.getSelectedItem());
		assertEquals("保定", city2.getSelectedItem());
		assertEquals("天天骑车", text(again, R.id.et_userinfo_sign));
		assertTrue(((RadioButton) again.findViewById(R.id.apply_userinfo_update_femaleRadio)).isChecked());

		// A second rider logs in. The home must show this rider's name both once built and again
		// after a pause and resume, whose refresh must not bring back the earlier rider.
		String next = uniqueName("mi");
		app.setUid(register(next, "secret1"));
		ActivityController<MineTabsActivity> home = Robolectric.buildActivity(MineTabsActivity.class).setup();
		waitFor(() -> next.equals(text(home.get(), R.id.tab2_username)));
		home.pause().resume();
		Thread.sleep(500); // the refresh thread that onResume starts
		waitFor(() -> next.equals(text(home.get(), R.id.tab2_username)));
	}
}
