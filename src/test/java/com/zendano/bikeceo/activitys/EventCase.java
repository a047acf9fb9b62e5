package com.zendano.bikeceo.activitys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendano.AppTestCase;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.sdk.Activity_API;

import java.io.File;
import java.io.FileWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests of events, rides and live rides share: events made through the app's sdk, and screen readers. */
public abstract class EventCase extends AppTestCase {
	protected static final String KML_DIR = "/mnt/sdcard/BikeCeo/data/kml/";

	/** A route file in the app's folder: a named point and a two-point track; returns its file name. */
	protected static String kml(String name) throws Exception {
		new File(KML_DIR).mkdirs();
		try (FileWriter w = new FileWriter(KML_DIR + name + ".kml")) {
			w.write("<kml><Document><Placemark><name>Gate</name><Point><coordinates>116.40,39.91,50</coordinates></Point></Placemark>"
					+ "<Placemark><LineString><coordinates>116.40,39.91,50 116.41,39.92,60</coordinates></LineString></Placemark></Document></kml>");
		}
		return name + ".kml";
	}

	protected static String newEvent(String uid, String title, String kml) throws Exception {
		return new Activity_API().saveActivity(null, uid, title, "Beijing", "Summer Palace", "2030-05-01 08:00", "East Gate",
				null, "42", "4h", "A ride", null, kml == null ? null : KML_DIR + kml, "12345", null);
	}

	protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
		BicycleTravelActivity.instance = null;
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next screen started for this class, skipping others started before it. */
	protected static Intent started(Class<?> screen) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(screen.getName()))
				return i;
		throw new AssertionError(screen.getSimpleName() + " not started");
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** A list row as drawn; position 0 is the header. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps "load more" under the list. */
	protected static void more(ListView list) {
		list.findViewById(com.zendano.R.id.xlistview_footer_content).performClick();
		idleFor(2000);
	}

	protected static int rows(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Presses the positive button of the latest dialog. */
	protected static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}
}
