package com.zendano.bikeceo.mine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.bikeceo.BicycleTravelActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Steps shared by the account and mine-screen tests. */
abstract class AccountCase extends AppTestCase {

	protected BicycleTravelActivity main;

	/** The tab host from the app's start, switched to the "我的" tab; returns the screen shown there. */
	protected Activity mineTab() {
		main = Robolectric.buildActivity(BicycleTravelActivity.class).setup().get();
		main.findViewById(R.id.btn_tab4).performClick();
		return main.getLocalActivityManager().getActivity("tab4");
	}

	/** The settings screen, as MineTabsActivity opens it. */
	protected MyTabSheZhi settings(String uid) {
		return Robolectric.buildActivity(MyTabSheZhi.class, new Intent(app, MyTabSheZhi.class).putExtra("uid", uid)
				.putExtra("user_name", "rider").putExtra("avatar", "")).setup().get();
	}

	/** Builds the screen started last, which must be of the given type. */
	protected <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	protected static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	protected static void waitToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Logs in through the login screen and waits for its answer. */
	protected static void logInWith(MyLogin login, String account, String password, String answer) {
		type(login, R.id.mylogin_account, account);
		type(login, R.id.mylogin_password, password);
		click(login, R.id.mine_login);
		idleFor(1000);
		waitToast(answer);
	}
}
