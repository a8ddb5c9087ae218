/*
 * Starts WelcomeActivity as the launcher or a course link would, and checks which screen follows.
 * The cases are a new install, maintenance, a newer version (optional or forced), a downloaded
 * update file that gets deleted, no network, and a course link. `savedAccount` leaves a stored
 * account with the app's memory empty. `latest` edits the server's version record before start.
 * `next` consumes started intents one by one. A course link opens MainActivity_V2 and
 * CourseInfoActivityV3 together, checked without relying on order, either directly with a saved
 * account or after LoginActivity receives the courseID.
 */
package com.mirerio.mixmic.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.activity.main.WebviewActivity;
import com.mirerio.mixmic.activity.offline.OfflineMainActivity;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.HttpUtil;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Start-up, update and course link, started as the launcher starts WelcomeActivity. */
public class WelcomeActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshStart() {
		Constant.mContext = app;
		GlobalData.clearData();
	}

	private WelcomeActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume, so its start-up checks
		// begin here.
		return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
	}

	private Intent next(String what) {
		Intent[] got = new Intent[1];
		// Each call consumes one started intent, and the array lets the lambda keep it.
		waitFor(what, () -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
		return got[0];
	}

	/** A previous login on this device: the account is in the preferences, the app's memory is empty. */
	private void savedAccount() {
		// This leaves exactly one server session, which the maintenance test counts on.
		login();
		GlobalData.clearData();
	}

	/** The server's latest version. */
	private static void latest(String version, boolean forced, String notes) {
		// The Version object is edited in place, so the next version request sees the new values.
		JsonObject v = server.data.get("system").getAsJsonObject("Version");
		v.addProperty("LatestVersion", version);
		v.addProperty("IsForceUpdate", forced);
		v.addProperty("UpdateInfo", notes);
	}

	@Test
	public void newInstallShowsWelcomeImageThenLogin() {
		WelcomeActivity a = start(new Intent(app, WelcomeActivity.class));
		// With no saved account, the welcome image is set as a bitmap background before the login
		// screen opens.
		assertTrue(a.findViewById(R.id.layout_welcome0).getBackground() instanceof BitmapDrawable);
		assertEquals(LoginActivity.class.getName(), next("login screen").getComponent().getClassName());
	}

	@Test
	public void maintenanceOpensOfflinePageAndStops() {
		savedAccount();
		// Setting Maintain to "1" puts the server into maintenance mode.
		server.data.get("system").addProperty("Maintain", "1");
		WelcomeActivity a = start(new Intent(app, WelcomeActivity.class));
		Intent page = next("maintenance page");
		assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(ConfigUtil.URL_APP_OFFLINE, page.getStringExtra("url"));
		// The offline page opens full screen, and fetching its url returns the maintenance text.
		assertEquals("1", page.getStringExtra("fullscreen"));
		assertTrue(HttpUtil.getWebContent(page.getStringExtra("url")).contains("系统维护中"));
		assertTrue(a.isFinishing());
		// The single session is the one from `savedAccount`, so no login happened after the
		// maintenance page.
		assertEquals("no login after the maintenance page", 1, server.sessions.size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void newerVersionShowsPanelAndExitGoesOn() {
		savedAccount();
		// The nanoTime suffix ties the shown notes to this test's server value.
		String notes = "修复问题" + System.nanoTime();
		latest("1.2", false, notes);
		WelcomeActivity a = start(new Intent(app, WelcomeActivity.class));
		View panel = a.findViewById(R.id.layout_update);
		waitFor("update panel", () -> panel.getVisibility() == View.VISIBLE);
		// The installed version is 1.0 and the server offers 1.2, so the panel shows both.
		assertEquals("当前版本:1.0", text(a, R.id.tv_version));
		assertEquals("更新版本:1.2", text(a, R.id.tv_update_title));
		assertEquals(notes, text(a, R.id.tv_update_content));
		// Leaving an optional update goes on to the normal login path with the saved account.
		a.findViewById(R.id.btn_update_exit).performClick();
		assertEquals(WelcomeAdActivity.class.getName(), next("welcome ad").getComponent().getClassName());
	}

	@Test
	public void forcedUpdateHasNoWayPast() {
		savedAccount();
		latest("2.0", true, "必须更新");
		WelcomeActivity a = start(new Intent(app, WelcomeActivity.class));
		View panel = a.findViewById(R.id.layout_update);
		waitFor("update panel", () -> panel.getVisibility() == View.VISIBLE);
		// A forced update hides the exit button. Pressing it anyway closes the activity with no
		// next screen.
		assertEquals(View.GONE, a.findViewById(R.id.btn_update_exit).getVisibility());
		a.findViewById(R.id.btn_update_exit).performClick();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void updateFileNotSignedAsThisAppIsDeletedAndAppGoesOn() {
		savedAccount();
		latest("1.1", false, "新版本");
		WelcomeActivity a = start(new Intent(app, WelcomeActivity.class));
		View panel = a.findViewById(R.id.layout_update);
		waitFor("update panel", () -> panel.getVisibility() == View.VISIBLE);
		// Accepting the update starts the download.
		a.findViewById(R.id.btn_update_submit).performClick();
		Intent after = next("next screen after the download");
		assertEquals(WelcomeAdActivity.class.getName(), after.getComponent().getClassName());
		// The download reaches 100%, yet the failure toast shows and the file is gone from the
		// download folder. The app then carries on to the welcome ad.
		assertEquals("100%", text(a, R.id.tv_progress));
		assertEquals("下载失败!", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Constant.ROOT_SRC + "/download/" + WelcomeActivity.UPDATE_APKNAME).exists());
	}

	@Test
	public void noNetworkWithSavedAccountOpensOfflineMode() {
		savedAccount();
		// With no active network and a saved account, start-up goes to offline mode.
		noNetwork();
		start(new Intent(app, WelcomeActivity.class));
		assertEquals(OfflineMainActivity.class.getName(), next("offline mode").getComponent().getClassName());
	}

	@Test
	public void noNetworkWithoutAccountShowsNoLink() {
		noNetwork();
		WelcomeActivity a = start(new Intent(app, WelcomeActivity.class));
		// With no network and no account, the activity closes after the no-link toast and starts
		// nothing.
		waitFor("closing", a::isFinishing);
		assertNull("no screen opens", shadowOf(app).getNextStartedActivity());
		assertEquals(app.getString(R.string.noLink), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void courseLinkWithSavedAccountOpensCourseOverMain() {
		savedAccount();
		// The course ID comes from the courseID query parameter of the mixmic link.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("mixmic://course/open?courseID=c-102")));
		assertCourseOverMain();
		assertEquals("c-102", GlobalData.curCourseID);
	}

	@Test
	public void courseLinkWithoutAccountLogsInThenOpensCourse() {
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("mixmic://course/open?courseID=c-103")));
		Intent toLogin = next("login");
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// Without an account, the course ID travels to the login screen as an extra so that it
		// survives the login.
		assertEquals("c-103", toLogin.getStringExtra("courseID"));

		// The guide is marked as seen so the login goes straight to opening the course.
		app.getSharedPreferences("com.mirerio.mixmic.info", Context.MODE_PRIVATE).edit().putInt("isfirstlogin", 1).commit();
		// The login screen is built from the exact intent WelcomeActivity started, so it carries
		// the courseID extra.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		((TextView) login.findViewById(R.id.login_edit_customer)).setText("demo");
		((TextView) login.findViewById(R.id.login_edit_account)).setText("zhangsan");
		((TextView) login.findViewById(R.id.login_edit_pwd)).setText("123456");
		login.findViewById(R.id.login_btn_login).performClick();
		assertCourseOverMain();
		assertEquals("c-103", GlobalData.curCourseID);
	}

	/** startActivities([MainActivity_V2, CourseInfoActivityV3]): both screens open. */
	private void assertCourseOverMain() {
		// Both screens are started together, so their order in the queue is not relied on. The two
		// names are compared as a set.
		Set<String> opened = new HashSet<>();
		opened.add(next("first screen").getComponent().getClassName());
		opened.add(next("second screen").getComponent().getClassName());
		assertEquals(new HashSet<>(Arrays.asList(MainActivity_V2.class.getName(), CourseInfoActivityV3.class.getName())), opened);
	}

	private void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what the app reads as having no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private static String text(WelcomeActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
