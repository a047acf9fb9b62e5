package com.zendano;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own shadows of TabHost, TabActivity and ActivityGroup keep tabs without starting
 * their activities; these let the framework run its own code, so the app's tab screens show
 * their tabs as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@RealObject
	private TabHost realTabHost;
	private boolean constructing;

	/** TabHost's own constructor body; the View constructors it reaches go on as usual. */
	@Implementation
	@Override
	protected void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		if (constructing) {
			super.__constructor__(context, attrs, defStyleAttr, defStyleRes);
			return;
		}
		constructing = true;
		reflector(TabHostReflector.class, realTabHost).__constructor__(context, attrs, defStyleAttr, defStyleRes);
		constructing = false;
	}

	@ForType(TabHost.class)
	interface TabHostReflector {
		@Direct
		void __constructor__(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes);
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}
}
