/*
 * Drives the app's push handling through broadcasts alone. A message action must raise a
 * notification whose text and content intent are checked, and a click action must start the splash
 * screen as a launcher. Each broadcast is followed by idleFor(0), so work the receiver posts to
 * the main looper runs before the shadows are read.
 */
package com.zendano.bikeceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zendano.AppTestCase;

import org.junit.Test;

/** A pushed message shown as a notification that opens the app, as does a click the push service reports. */
public class PushTest extends AppTestCase {

	@Test
	public void messageNotifiedAndClicksOpenTheApp() {
		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.MESSAGE").putExtra("message_string", "今晚夜骑"));
		idleFor(0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("今晚夜骑", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent is a PendingIntent; its shadow gives back the Intent it wraps, so the
		// target screen is read without sending it.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(StartAnimation.class.getName(), open.getComponent().getClassName());

		app.sendBroadcast(new Intent("com.baidu.android.pushservice.action.notification.CLICK"));
		idleFor(0);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(StartAnimation.class.getName(), started.getComponent().getClassName());
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
	}
}
