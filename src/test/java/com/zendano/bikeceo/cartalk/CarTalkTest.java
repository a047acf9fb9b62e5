/*
 * Drives CarTalkActivity under Robolectric three ways: as the first tab of BicycleTravelActivity,
 * as a standalone screen that is paused and resumed after its WebView history gains a story entry,
 * and with a "home_url" extra that makes btn_cartalk_fanhui visible. Each test first goes through
 * waitLoaded until the shadow WebView reports the expected URL, so no assertion runs before the
 * page load has been requested.
 */
package com.zendano.bikeceo.cartalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zendano.R;
import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.trip.TripCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The car talk tab, and the same screen opening an ad link. */
public class CarTalkTest extends TripCase {

	private static void waitLoaded(CarTalkActivity talk, String url) {
		WebView web = talk.findViewById(R.id.webview_cartalk);
		// The shadow's last loaded URL records the loadUrl call itself, so this matches as soon as
		// the activity asks for the page, with no rendering involved.
		waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()));
	}

	@Test
	public void tabLoadsTheCarTalkPage() {
		BicycleTravelActivity main = Robolectric.buildActivity(BicycleTravelActivity.class).setup().get();
		main.findViewById(R.id.btn_tab1).performClick();
		// The tab's screen runs as a child activity of the LocalActivityManager under the id
		// "tab1", so it is fetched from there rather than started by an Intent.
		CarTalkActivity talk = (CarTalkActivity) main.getLocalActivityManager().getActivity("tab1");
		waitLoaded(talk, "http://www.media.example/index.php?action=bikemedia");
		assertEquals(View.INVISIBLE, talk.findViewById(R.id.btn_cartalk_fanhui).getVisibility());
	}

	@Test
	public void aPageOpenedFromTheListStaysAfterLeavingTheApp() throws Exception {
		ActivityController<CarTalkActivity> screen = Robolectric.buildActivity(CarTalkActivity.class).setup();
		waitLoaded(screen.get(), "http://www.media.example/index.php?action=bikemedia");
		WebView web = screen.get().findViewById(R.id.webview_cartalk);
		String story = "http://www.media.example/index.php?action=bikemedia&id=7";
		// Pushing the list page and then the story makes the story the current history entry,
		// which getUrl returns; the final check fails if resuming replaces it with the list page
		// again.
		shadowOf(web).pushEntryToHistory("http://www.media.example/index.php?action=bikemedia");
		shadowOf(web).pushEntryToHistory(story); // a tapped link, as a device's WebView keeps it
		screen.pause().resume();
		Thread.sleep(500); // the page load that onResume may start runs on a worker thread
		idleFor(0);
		assertEquals(story, web.getUrl());
	}

	@Test
	public void anAdLinkOpensWithAReturnButton() {
		String ad = "http://www.cycling.example/app.php";
		CarTalkActivity talk = open(CarTalkActivity.class, new Intent(app, CarTalkActivity.class).putExtra("home_url", ad));
		waitLoaded(talk, ad);
		View back = talk.findViewById(R.id.btn_cartalk_fanhui);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		// The return button finishes the activity instead of moving the WebView back through its
		// history.
		assertTrue(talk.isFinishing());
	}
}
