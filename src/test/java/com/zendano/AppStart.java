package com.zendano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendano.bikeceo.BicycleTravelActivity;
import com.zendano.bikeceo.StartAnimation;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a user would, with the backend stand-in up, and prints what its screens
 * hold: the splash, the first-run guide, then each slot of the tab host. Not part of the test
 * run; README: mvn test -Dtest=AppStart
 */
public class AppStart extends AppTestCase {

	@Test
	public void start() throws Exception {
		Activity screen = Robolectric.buildActivity(StartAnimation.class).setup().get();
		show(screen);
		while (!(screen instanceof BicycleTravelActivity)) {
			Activity current = screen;
			waitFor(() -> shadowOf(current).peekNextStartedActivity() != null);
			Intent next = shadowOf(current).getNextStartedActivity();
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			show(screen);
			if (!(screen instanceof BicycleTravelActivity))
				screen.onBackPressed();
		}
		for (int tab : new int[] { R.id.btn_tab1, R.id.btn_tab2, R.id.btn_tab3, R.id.btn_tab4, R.id.btn_tab0 }) {
			screen.findViewById(tab).performClick();
			idleFor(3000);
			show(screen);
		}
	}

	private static void show(Activity screen) {
		idleFor(3000);
		System.out.println("==== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
