/*
 * Tests footprints of the ride under way. The @Before step sets up a GPS test provider and the
 * ride service. startRide presses start on DataActivity and waits until the app's riding state is
 * 1. The first test checks TrackActivity's title and its pause and finish buttons against
 * DataActivity's timer and MyService. The second follows a footprint from the add button through
 * TrackPopWnd, a gallery result and TrackWriteDiaryActivity. It ends with the footprint in the
 * track list and, after the next GPS fix, as an interest point in the ride's KML. The third checks
 * that an empty text is refused and that a footprint with no ride under way fails.
 */
package com.zendano.bikeceo.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.bikeceo.common.MainService;
import com.zendano.bikeceo.common.MainServiceTest;
import com.zendano.bikeceo.tools.DataActivity;
import com.zendano.bikeceo.tools.DataActivityTest;
import com.zendano.service.MyService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Footprints of the ride under way, writing one from a photo. */
public class TrackActivityTest extends AppTestCase {

	/**
	 * The test GPS provider that fixes are fed through.
	 */
	private LocationManager lm;
	/**
	 * Kept so the first test can read the timer state after pausing from the track screen.
	 */
	private DataActivity data;

	@Before
	public void services() {
		lm = MainServiceTest.gps(app);
		MainServiceTest.rideService();
	}

	private void startRide() {
		data = Robolectric.buildActivity(DataActivity.class).setup().get();
		data.findViewById(R.id.btn_start_pause).performClick();
		// Starting the ride does not finish within the click, so the state is polled.
		waitFor(() -> app.getRidingState() == 1);
	}

	private static String text(TextView v) {
		return v.getText().toString();
	}

	@Test
	public void liveShownPausedResumedAndFinishedFromTheFootprints() throws Exception {
		logIn("tracked");
		startRide();
		TrackActivity track = Robolectric.buildActivity(TrackActivity.class).setup().get();
		TextView title = (TextView) track.findViewById(R.id.tv_track_title);
		waitFor(() -> text(title).length() > 0);
		// The title is filled after setup and begins with the date shown beside it.
		assertTrue(text(title).startsWith(text((TextView) track.findViewById(R.id.tv_track_date))));

		TextView pause = (TextView) track.findViewById(R.id.btn_track_pasue);
		pause.performClick();
		assertEquals("恢复", text(pause));
		// Pausing from the track screen moves DataActivity's timer to state 2, and resuming sets
		// MyService's timer to START.
		assertEquals(2, data.getTimerState());
		pause.performClick();
		assertEquals("暂停", text(pause));
		assertEquals(MyService.START, MyService.timerState);

		track.findViewById(R.id.btn_track_over).performClick();
		// Accepts the finish dialog; the ride must then ask for a name in a second dialog.
		DataActivityTest.confirm();
		assertEquals("起一个很酷的名字吧", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void footprintFromAPhotoListedAndMarkedInTheTrackAtTheNextFix() throws Exception {
		// MainService has to exist so that the fix near the end writes the pending footprint into
		// the KML.
		ServiceController<MainService> main = Robolectric.buildService(MainService.class).create();
		startRide();
		ActivityController<TrackActivity> track = Robolectric.buildActivity(TrackActivity.class).setup();
		track.get().findViewById(R.id.btn_fleet_add_point).performClick();
		TrackPopWnd wnd = Robolectric.buildActivity(TrackPopWnd.class, shadowOf(track.get()).getNextStartedActivity()).setup().get();
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DISPLAY_NAME, "peak.jpg");
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// An image row is inserted and a real 800 by 600 JPEG is written at its path, so the
		// writing screen gets a file it can load.
		Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Cursor c = app.getContentResolver().query(picked, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		c.moveToFirst();
		String photo = c.getString(0);
		new File(photo).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		((ViewGroup) ((ViewGroup) wnd.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		IntentForResult gallery = shadowOf(wnd).getNextStartedActivityForResult();
		// Delivers the picked image; the popup turns it into the file path it passes to the
		// writing screen.
		shadowOf(wnd).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		Intent writing = shadowOf(wnd).getNextStartedActivity();
		assertEquals(photo, writing.getStringExtra("picture_select"));

		TrackWriteDiaryActivity diary = Robolectric.buildActivity(TrackWriteDiaryActivity.class, writing).setup().get();
		((EditText) diary.findViewById(R.id.et_track_write_diary)).setText("山顶");
		diary.findViewById(R.id.btn_track_write_diary_write).performClick();
		// Publishing finishes both the writing screen and the popup.
		waitFor(diary::isFinishing);
		assertTrue(wnd.isFinishing());

		// Pausing and resuming makes the track screen load its list again, which now includes the
		// new footprint.
		track.pause().resume();
		ListView rows = (ListView) track.get().findViewById(R.id.xlst_track);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		View shown = rows.getAdapter().getView(0, null, rows);
		assertEquals("山顶", text((TextView) shown.findViewById(R.id.tv_adapter_track_diary_content)));
		assertNotNull(((ImageView) shown.findViewById(R.id.img_adapter_track_diary_pic)).getDrawable());

		// The footprint reaches the KML only with the next fix, where it appears as an interest
		// point named after its text.
		MainServiceTest.fix(lm, 0, 10);
		String kml = app.getAppDir() + "/data/kml/" + app.rideLog.getKmlName(null) + ".kml";
		assertTrue(app.getXkml().GetInterestPoints(kml).contains(":山顶:"));
		MainServiceTest.stop(main);
	}

	@Test
	public void emptyFootprintAndNoRideToAddItTo() {
		// No ride has been started in this test, and the picture path does not exist.
		Intent writing = new Intent(app, TrackWriteDiaryActivity.class).putExtra("picture_select", "/nowhere.jpg");
		TrackWriteDiaryActivity diary = Robolectric.buildActivity(TrackWriteDiaryActivity.class, writing).setup().get();
		diary.findViewById(R.id.btn_track_write_diary_write).performClick();
		assertEquals("请输入此刻的心情,再发布足迹哦！", ShadowToast.getTextOfLatestToast());
		((EditText) diary.findViewById(R.id.et_track_write_diary)).setText("山顶");
		diary.findViewById(R.id.btn_track_write_diary_write).performClick();
		// The failure toast comes from asynchronous work, so it is polled for.
		waitFor(() -> "添加足迹失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
