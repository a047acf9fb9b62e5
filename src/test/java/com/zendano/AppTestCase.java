package com.zendano;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;
import android.os.Looper;

import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.sdk.My_API;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** The app under Robolectric with the backend stand-in up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected BikeCeoApp app;

	@BeforeClass
	public static void startBackend() {
		BackendServer.start();
	}

	@Before
	public void setUpApp() {
		app = (BikeCeoApp) RuntimeEnvironment.getApplication();
		// ActivityGroup's LocalActivityManager launches through ActivityThread, which on SDK 35 asks
		// the package manager about SDK sandbox activities, a call Robolectric doesn't serve
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/** Ends MainService's loops and waits for its threads, so none reaches into the next test's app. */
	@After
	public void stopAppThreads() throws InterruptedException {
		app.bAppExiting = true;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (Arrays.toString(t.getStackTrace()).contains("MainService$")) {
				t.interrupt();
				t.join(2000);
			}
	}

	/** Runs the main looper until the app's worker threads have brought about the condition. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Lets the main looper's clock run on, for delayed messages. */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A new rider registered on the backend; returns the uid. */
	protected static String register(String name, String password) throws Exception {
		return new My_API().saveMyInfo(name + "@mail.example", name, password, password,
				null, null, null, null, null, null, null);
	}

	protected static String uniqueName(String prefix) {
		return prefix + UUID.randomUUID().toString().substring(0, 8);
	}

	/** Registers a rider and logs the app in as it. */
	protected String logIn(String prefix) throws Exception {
		String uid = register(uniqueName(prefix), "secret1");
		app.setUid(uid);
		return uid;
	}
}
