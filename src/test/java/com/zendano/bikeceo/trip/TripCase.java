package com.zendano.bikeceo.trip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendano.AppTestCase;
import com.zendano.sdk.Article_API;

import java.io.File;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the tests of the trip, team, home page and car talk screens. */
public abstract class TripCase extends AppTestCase {

	/** A trip as riders make one: a finished ride, its footprints as sections, shared to the trips. */
	protected static String trip(String uid, String title, String kml, String... sections) throws Exception {
		Article_API api = new Article_API();
		String aid = new JSONObject(api.finishLiveOnkey(uid, "12345", "3725", "30.5", "20.1", "10", "340", kml, title, -1))
				.getString("aid");
		for (String text : sections)
			api.saveArticleSection(Article_API.DIARY, null, uid, aid, text, null);
		assertEquals("true", api.shareDiary2Trip(aid, uid));
		return aid;
	}

	/** A two-point track written with the app's KML library. */
	protected String kml() throws Exception {
		String path = File.createTempFile("route", ".kml").getPath();
		app.getXkml().CreateFile(path, "track", "test route");
		app.getXkml().AddTrack(path, "116.39,39.90,0.0");
		app.getXkml().AddTrack(path, "116.41,39.92,0.0");
		return path;
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Builds the screen started last, which must be of the given type. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return open(type, intent);
	}

	/** The list's adapter with its pull header, the caller's headers and the load-more footer. */
	protected static HeaderViewListAdapter rows(ListView list) {
		return (HeaderViewListAdapter) list.getAdapter();
	}

	protected static int rowCount(ListView list) {
		return list.getAdapter() == null ? 0 : rows(list).getWrappedAdapter().getCount();
	}

	protected static View row(ListView list, int i) {
		return rows(list).getWrappedAdapter().getView(i, null, list);
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Presses the positive button of the dialog shown last; returns that dialog's message. */
	protected static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
