/*
 * Opens HomePage for a registered rider with "fuid" and "tab" 2. The first test checks what a
 * logged-in visitor sees: the title, the mileage of a ride finished through Article_API, the rides
 * list, following, and the events entry in the popup menu. The second checks that following is
 * refused for a guest and for the rider's own page. Each page opened is kept in controller so the
 * test can destroy it before opening the next.
 */
package com.zendano.bikeceo.homepage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.zendano.R;
import com.zendano.bikeceo.mine.MyHuodongActivity;
import com.zendano.bikeceo.trip.TripCase;
import com.zendano.sdk.Article_API;
import com.zendano.sdk.User_follow;

import me.maxwin.view.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Another rider's home page: profile, follow, rides and the events menu. */
public class HomePageTest extends TripCase {

	private ActivityController<HomePage> controller;

	/** The page as the avatar of a trip, a comment or a map marker opens it. */
	private HomePage page(String fuid) {
		controller = Robolectric.buildActivity(HomePage.class, new Intent(app, HomePage.class).putExtra("fuid", fuid).putExtra("tab", 2)).setup();
		return controller.get();
	}

	@Test
	public void showsTheRiderTheirRidesAndIsFollowed() throws Exception {
		String name = uniqueName("star");
		String fuid = register(name, "secret1");
		// The first figure, 15360, is shown as 15.4km: 15.36 rounded to one decimal.
		String aid = new org.json.JSONObject(new Article_API().finishLiveOnkey(fuid, "15360", "3600", "30", "15", "5", "50", null,
				"Evening spin", -1)).getString("aid");
		String uid = logIn("fan");
		HomePage page = page(fuid);
		waitFor(() -> (name + "的主页").equals(text(page, R.id.tv_homepage_title)));
		assertEquals("15.4km", text(page, R.id.tv_home_mileage));
		XListView rides = page.findViewById(R.id.xlst_milleage_home_list);
		waitFor(() -> rowCount(rides) == 1);
		assertEquals("Evening spin", text(row(rides, 0), R.id.tv_adapter_milleage_list_title));
		assertEquals("15.4km", text(row(rides, 0), R.id.tv_adapter_milleage_list_km));
		// Position 1 is the first ride, past the header, and it opens that ride by its aid.
		rides.performItemClick(null, 1, 1);
		assertEquals(aid, shadowOf(page).getNextStartedActivity().getStringExtra("aid"));

		page.findViewById(R.id.homepage_attention).performClick();
		waitToast("关注成功");
		assertEquals("取消关注", text(page, R.id.tv_add_follow));
		assertEquals("true", new User_follow().is_or_un_follow(uid, fuid));

		page.findViewById(R.id.btn_home_more).performClick();
		((View) ReflectionHelpers.getField(page, "popView")).findViewById(R.id.btn_pop_huodong).performClick();
		Intent events = shadowOf(page).getNextStartedActivity();
		assertEquals(MyHuodongActivity.class.getName(), events.getComponent().getClassName());
		assertEquals(fuid, events.getStringExtra("uid"));
		controller.destroy();
	}

	@Test
	public void followNeedsALoginAndAnotherRider() throws Exception {
		String fuid = register(uniqueName("star"), "secret1");
		HomePage guest = page(fuid);
		guest.findViewById(R.id.homepage_attention).performClick();
		waitToast("登陆后才能关注哦");
		controller.destroy();

		// Logging in as the page's own rider makes the visitor the rider to be followed, which is
		// refused.
		app.setUid(fuid);
		page(fuid).findViewById(R.id.homepage_attention).performClick();
		waitToast("不能关注自己");
		controller.destroy();
	}
}
