/*
 * Builds the tab host fresh in each test and drives it by clicking its tab buttons. It then checks
 * which activity the LocalActivityManager holds under a tab tag, and what the tab labels read. The
 * riding state is set directly on the app object and decides what the middle button does, so each
 * change is followed by a click and idleFor(0) before the check.
 */
package com.zendano.bikeceo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.bikeceo.mine.MineTabsActivity;
import com.zendano.bikeceo.mine.MyLogin;
import com.zendano.bikeceo.riding.RidePlanningActivity;
import com.zendano.service.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tab host's riding slot and two pages, the "mine" slot, the footprint refusal and the exit dialog. */
public class TabHostTest extends AppTestCase {

	private BicycleTravelActivity open() {
		return Robolectric.buildActivity(BicycleTravelActivity.class).setup().get();
	}

	private String title(BicycleTravelActivity host, int id) {
		return ((TextView) host.findViewById(id)).getText().toString();
	}

	@Test
	public void middleButtonOpensRidePlanningOrSwapsPagesWhileRiding() {
		Robolectric.buildService(MyService.class).create();
		BicycleTravelActivity host = open();
		host.findViewById(R.id.btn_tab2).performClick();
		idleFor(0);
		assertTrue(host.getLocalActivityManager().getActivity("tab2") instanceof RidePlanningActivity);
		assertEquals("首页", title(host, R.id.tv_tab0));

		// At riding state 1 the same middle button no longer opens ride planning; the tab0 and
		// tab4 labels change instead.
		app.setRidingState(1);
		host.findViewById(R.id.btn_tab2).performClick();
		idleFor(0);
		assertEquals("数据", title(host, R.id.tv_tab0));
		assertEquals("音乐", title(host, R.id.tv_tab4));

		// Back at state 0, tab3 is refused with a toast, and the middle button restores the tab0
		// label.
		app.setRidingState(0);
		host.findViewById(R.id.btn_tab3).performClick();
		assertEquals("您还没有开始骑行,无法添加足迹", ShadowToast.getTextOfLatestToast());

		host.findViewById(R.id.btn_tab2).performClick();
		idleFor(0);
		assertEquals("首页", title(host, R.id.tv_tab0));
	}

	@Test
	public void mineSlotShowsLoginUntilLoggedIn() throws Exception {
		BicycleTravelActivity host = open();
		host.findViewById(R.id.btn_tab4).performClick();
		assertTrue(host.getLocalActivityManager().getActivity("tab4") instanceof MyLogin);

		logIn("tab");
		// tab4 is left and selected again after logIn, so the slot is looked up with a uid set and
		// must now hold MineTabsActivity rather than MyLogin.
		host.findViewById(R.id.btn_tab0).performClick();
		host.findViewById(R.id.btn_tab4).performClick();
		assertTrue(host.getLocalActivityManager().getActivity("tab4") instanceof MineTabsActivity);
	}

	@Test
	public void backAsksBeforeLeavingAndForgetsAnUnrememberedLogin() throws Exception {
		logIn("exit");
		BicycleTravelActivity host = open();
		// Only ACTION_DOWN is sent; that alone must bring up the confirm dialog.
		host.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(dialog).getMessage().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// bAppExiting is polled with waitFor rather than read at once. Once it flips, the host
		// must be finishing, and the uid set by logIn must be cleared.
		waitFor(() -> app.bAppExiting);
		assertTrue(host.isFinishing());
		assertEquals(null, app.getUid());
	}
}
