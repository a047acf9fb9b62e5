/*
 * Walks the launch path: the splash must finish itself and start either the guide or the tab host.
 * nextAfterSplash is the shared entry; it polls the main looper until the splash has started its
 * next screen. The later-run test writes app state and preferences before the splash is built,
 * because the splash reads them when it starts.
 */
package com.zendano.bikeceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.zendano.R;
import com.zendano.bikeceo.activitys.ActivityTabsActivity;
import com.zendano.bikeceo.activitys.EventCase;
import com.zendano.bikeceo.activitys.Reply_comments;
import com.zendano.sdk.My_API;
import com.zendano.tool.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Splash, version check, first-run guide, tab host. */
public class StartTest extends EventCase {

	private Intent nextAfterSplash() {
		StartAnimation splash = Robolectric.buildActivity(StartAnimation.class).setup().get();
		ShadowActivity shadow = shadowOf(splash);
		waitFor(() -> shadow.peekNextStartedActivity() != null);
		assertTrue(splash.isFinishing());
		return shadow.getNextStartedActivity();
	}

	@Test
	public void firstRunShowsTheGuideThenTheTabHost() {
		Intent guide = nextAfterSplash();
		assertEquals(Guidance.class.getName(), guide.getComponent().getClassName());

		Guidance guidance = Robolectric.buildActivity(Guidance.class, guide).setup().get();
		// Five taps on the guide image are what this test uses to get past the guide; after them,
		// the guide must have started the tab host.
		for (int i = 0; i < 5; i++)
			guidance.findViewById(R.id.img_guidance).performClick();
		Intent main = shadowOf(guidance).getNextStartedActivity();
		assertEquals(BicycleTravelActivity.class.getName(), main.getComponent().getClassName());

		Robolectric.buildActivity(BicycleTravelActivity.class, main).setup();
		assertNotNull(ActivityTabsActivity.instance);
	}

	/** An event ride the server ended meanwhile is finished on start, its 12.5 km sent in metres. */
	@Test
	public void laterRunGoesStraightToTheTabHost() throws Exception {
		String uid = logIn("later");
		// Riding state 1, plus an event id in the ride log, is the in-progress event ride the
		// splash must settle. setData records 12.5 as its distance, and the last assert reads
		// ride_mileage 12.5 back from the server, within 0.01.
		app.setRidingState(1);
		app.rideLog.setActivityId(newEvent(uid, uniqueName("Tour"), null), uid);
		app.rideLog.setData(uid, 12.5f, 0, 3600, 30, 20, 50, 80);
		// guide_need set to false in bikeceo_guide is what sends the splash straight to the tab
		// host instead of the guide.
		app.getSharedPreferences("bikeceo_guide", 0).edit().putBoolean("guide_need", false).commit();
		assertEquals(BicycleTravelActivity.class.getName(), nextAfterSplash().getComponent().getClassName());
		assertEquals("您参加的活动已结束,\n 已更新数据到我的里程", toast());
		assertEquals(12.5, new JSONObject(new My_API().get_my_info(uid)).getDouble("ride_mileage"), 0.01);
	}

	/** Screens that no other screen starts still open with their layouts. */
	@Test
	public void unlinkedScreensOpen() {
		Robolectric.buildActivity(Tool.class).setup();
		Robolectric.buildActivity(Set.class).setup();
		// The reply box is prefilled from the username extra: "bob" gives "@bob:".
		Reply_comments reply = Robolectric.buildActivity(Reply_comments.class, new Intent().putExtra("username", "bob")).setup().get();
		assertEquals("@bob:", ((EditText) reply.findViewById(R.id.reply_comments_content)).getText().toString());
	}
}
