/*
 * Base class for Robolectric tests that use one LearningServer per JVM. The static initializer
 * starts it from stubs/stubserver/data and writes its URL into the mixmic.server and
 * mixmic.offline system properties, which happens before any subclass test runs. The server data
 * is reset before each test. login() signs in through the app's own ManagerLogin. waitFor drives
 * the main looper until an asynchronous result appears.
 */
package com.mirerio.mixmic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.ManagerLogin;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.LearningServer;

/** Starts the stand-in learning server once and points the app's settings at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
	protected static final LearningServer server;

	static {
		try {
			server = new LearningServer(new File("stubs/stubserver/data"));
			String url = server.start();
			System.setProperty("mixmic.server", url);
			System.setProperty("mixmic.offline", url + "app_offline.htm");
		} catch (IOException e) {
			// A start failure aborts class initialisation, so every subclass fails instead of
			// running without a server.
			throw new ExceptionInInitializerError(e);
		}
	}

	@Before
	public void resetServer() throws IOException {
		// Runs before every test, so changes one test makes (cleared sessions, added records) do
		// not reach the next.
		server.reset();
	}

	/** Logs in as the seed member zhangsan of company DEMO through the app's own login call. */
	protected static void login() {
		// Constant.mContext must be set before the login call runs.
		Constant.mContext = RuntimeEnvironment.getApplication();
		GlobalData.CustomerCode = "DEMO";
		GlobalData.UserName = "zhangsan";
		GlobalData.Pwd = "123456";
		assertEquals("success", ManagerLogin.login(RuntimeEnvironment.getApplication()));
	}

	/** Idles the main looper until the condition holds, for 10 s at most. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is 10000 ms from the call; because the condition is checked after each
		// idle, one that already holds returns after a single pass.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				// The 20 ms pause lets background threads post their results to the main looper
				// between idles.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// The interrupt status is restored and polling continues until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		// This is reached only after the deadline passes, and the message names the awaited
		// condition.
		fail("timed out waiting for " + what);
	}
}
