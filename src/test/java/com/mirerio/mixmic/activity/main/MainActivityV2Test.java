/*
 * Tests the main screen reached after login. MainActivity_V2 hosts each tab's activity in its body
 * through its LocalActivityManager, swapping icons and underline bars. It opens other screens from
 * the menu and shows an unread-message dot. It offers a bubble whose "go" action authorizes a task
 * on the server and opens a course, and covers a forced password change with an overlay. On resume
 * it uploads study time saved on the device. Background work is awaited by polling
 * GlobalData.curPopo, view visibility or server data. `next` consumes started intents by class
 * name.
 */
package com.mirerio.mixmic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.course.CourseCatalogActivity;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamCatalogActivity;
import com.mirerio.mixmic.activity.my.UpdatePasswordActivity;
import com.mirerio.mixmic.activity.offline.OfflineMainActivity;
import com.mirerio.mixmic.activity.qr.CaptureActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = ShadowSandboxAuthority.class)
/** The main screen after login: tabs, menu, unread dot, bubble, forced password change, upload, exit. */
public class MainActivityV2Test extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		GlobalData.clearData();
		// The bubble reply's arrival is detected by curPopo becoming non-null, so it is cleared
		// here to keep one test's reply from satisfying another's wait.
		GlobalData.curPopo = null;
		login();
	}

	private MainActivity_V2 open() {
		return Robolectric.buildActivity(MainActivity_V2.class).setup().get();
	}

	private String next(String what) {
		Intent[] got = new Intent[1];
		waitFor(what, () -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
		// Returns only the class name, because every check here compares screens by class.
		return got[0].getComponent().getClassName();
	}

	private static int icon(MainActivity_V2 a, int id) {
		// Reads the resource ID the icon's drawable was created from. For Today, _2 is the
		// selected image and _1 the unselected one.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tabsHostTheirScreensInTheBody() {
		MainActivity_V2 a = open();
		// The Today tab is hosted by default, with its underline and selected icon.
		assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof TodayActivityV3);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_line_main).getVisibility());
		assertEquals(R.drawable.btn_menu_home_2, icon(a, R.id.btn_main_today));

		a.findViewById(R.id.btn_main_study).performClick();
		assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof CourseCatalogActivity);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_line_course).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.layout_line_main).getVisibility());
		assertEquals(R.drawable.btn_menu_home_1, icon(a, R.id.btn_main_today));
		assertEquals(R.drawable.btn_menu_course_2, icon(a, R.id.btn_main_study));

		a.findViewById(R.id.btn_main_circle).performClick();
		assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof ExamCatalogActivity);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_line_exam).getVisibility());

		a.findViewById(R.id.btn_main_my).performClick();
		assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof MyInfoActivity2016);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_line_my).getVisibility());
		assertEquals(R.drawable.btn_menu_mine_2, icon(a, R.id.btn_main_my));
		// After three tab switches the body still holds one child, so each tab's view replaces the
		// last rather than stacking.
		assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.layout_main_container_body)).getChildCount());
	}

	@Test
	public void menuOpensFeedbackQrAndOfflineMode() {
		MainActivity_V2 a = open();
		View menu = a.findViewById(R.id.layout_main_menu);
		assertTrue("the menu shows from the start", menu.isShown());
		// The menu's top must be at or below the body's bottom, so the menu never covers the tab's
		// screen.
		assertTrue("below the tab's screen", a.findViewById(R.id.layout_main_container_body).getBottom() <= menu.getTop());
		// Clears intents started while the screen opened, so each `next` sees only the menu's
		// launch.
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(R.id.layout_main_menu_suggest).performClick();
		assertEquals(FeedbackActivity.class.getName(), next("feedback"));
		a.findViewById(R.id.layout_main_menu_qr_code).performClick();
		assertEquals(CaptureActivity.class.getName(), next("qr scan"));
		a.findViewById(R.id.layout_main_menu_offline).performClick();
		assertEquals(OfflineMainActivity.class.getName(), next("offline mode"));
		// Going to offline mode also closes the main screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void unreadDotFollowsServerCountAndHidesOnBroadcast() {
		MainActivity_V2 a = open();
		View dot = a.findViewById(R.id.iv_msg_remind);
		// The dot appears once the server's unread count arrives. The hide_msg_icon broadcast then
		// hides it.
		waitFor("unread dot", () -> dot.getVisibility() == View.VISIBLE);
		app.sendBroadcast(new Intent("hide_msg_icon"));
		waitFor("dot hidden", () -> dot.getVisibility() == View.GONE);

		// With every server message marked read, a fresh screen must not show the dot.
		for (JsonElement m : server.data.get("system").getAsJsonArray("Messages"))
			m.getAsJsonObject().addProperty("IsRead", true);
		GlobalData.curPopo = null;
		MainActivity_V2 b = open();
		// Waiting for the bubble reply gives the screen time to load the count before the dot is
		// checked.
		waitFor("count and bubble loaded", () -> GlobalData.curPopo != null);
		assertEquals(View.GONE, b.findViewById(R.id.iv_msg_remind).getVisibility());
	}

	@Test
	public void bubbleGoAuthorizesTaskThenOpensCourse() {
		MainActivity_V2 a = open();
		View popo = a.findViewById(R.id.layout_popo);
		waitFor("bubble", () -> popo.getVisibility() == View.VISIBLE);
		assertEquals("新课程推荐", ((TextView) a.findViewById(R.id.tv_popo_title)).getText().toString());
		assertEquals("去学习", ((TextView) a.findViewById(R.id.tv_popo_go)).getText().toString());
		// Clears earlier intents so `next` sees only the course screen started by "go".
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(R.id.tv_popo_go).performClick();
		assertEquals(CourseInfoActivityV3.class.getName(), next("course"));
		assertEquals("c-101", GlobalData.curCourseID);
		assertEquals(View.GONE, popo.getVisibility());
		// The authorization is recorded on the server for this member and bubble b-101.
		JsonObject task = server.data.get("system").getAsJsonArray("Authorizations").get(0).getAsJsonObject();
		assertEquals("m-1001", task.get("MemberID").getAsString());
		assertEquals("b-101", task.get("BubbleID").getAsString());
	}

	@Test
	public void refusedAuthorizationShowsToast() {
		MainActivity_V2 a = open();
		View popo = a.findViewById(R.id.layout_popo);
		waitFor("bubble", () -> popo.getVisibility() == View.VISIBLE);
		// Removing the bubble from the server makes the authorization fail. The popup still
		// closes, a toast shows and no course opens.
		server.data.get("system").getAsJsonArray("Bubbles").remove(0);
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(R.id.tv_popo_go).performClick();
		waitFor("popup closed", () -> popo.getVisibility() == View.GONE);
		assertEquals("授权访问失败！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void dismissedBubbleStaysHiddenForThisMember() {
		MainActivity_V2 a = open();
		View popo = a.findViewById(R.id.layout_popo);
		waitFor("bubble", () -> popo.getVisibility() == View.VISIBLE);
		a.findViewById(R.id.tv_popo_cancel).performClick();
		// Cancel hides the bubble at once, with no request to wait for.
		assertEquals(View.GONE, popo.getVisibility());

		GlobalData.curPopo = null;
		MainActivity_V2 b = open();
		waitFor("bubble reply", () -> GlobalData.curPopo != null);
		// The condition sleeps 300 ms and then holds, which gives the new screen time to act on
		// the reply before the check.
		waitFor("bubble handled", () -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return false;
			}
			return true;
		});
		// The server still offers b-101, yet the popup stays hidden, so the dismissal is
		// remembered for this member.
		assertEquals("b-101", GlobalData.curPopo.BubbleID);
		assertEquals(View.GONE, b.findViewById(R.id.layout_popo).getVisibility());
	}

	@Test
	public void forcedPasswordChangeOverlayHidesAfterChange() {
		// lisi's member record, m-1002, requires a password change, so the overlay shows as soon
		// as the screen opens.
		GlobalData.CustomerCode = "DEMO";
		GlobalData.UserName = "lisi";
		GlobalData.Pwd = "654321";
		assertEquals("success", ManagerLogin.login(app));
		MainActivity_V2 a = open();
		View overlay = a.findViewById(R.id.layout_force_update_password);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(R.id.tv_update_password).performClick();
		assertEquals(UpdatePasswordActivity.class.getName(), next("change password"));

		// The suffix from nanoTime modulo 1,000,000 gives a new password that differs from the old
		// one.
		String pwd = "np" + System.nanoTime() % 1000000;
		UpdatePasswordActivity u = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		((EditText) u.findViewById(R.id.et_old_password)).setText("654321");
		((EditText) u.findViewById(R.id.et_new_password)).setText(pwd);
		((EditText) u.findViewById(R.id.et_new_password_confirm)).setText(pwd);
		u.findViewById(R.id.btn_change_password).performClick();
		// The change reaches the server, which clears IsModifyPassword, and the overlay on the
		// still-open main screen hides.
		waitFor("overlay hidden", () -> overlay.getVisibility() == View.GONE);
		assertEquals(false, server.findMember("m-1002").get("IsModifyPassword").getAsBoolean());
	}

	@Test
	public void studyTimeSavedOnDeviceIsUploadedOnResume() {
		// The default tables are created before the insert. The inserted row holds 45 units of
		// study time for section c-103-s1.
		CommonDAO.InitDefaultSqlTables(app);
		CommonDAO dao = CommonDAO.getInstance(app);
		dao.openWrite();
		dao.insert("course_chapter_new", new String[] { "CourseID", "SectionID", "RunTime", "Location" },
				new String[] { "c-103", "c-103-s1", "45", "45" });
		dao.close();

		open();
		// Opening the screen resumes it, which uploads the row. The server record carries RunTime
		// 45, and the local RunTime is then reset to 0.
		waitFor("record on the server", () -> record("c-103-s1") != null);
		assertEquals(45, record("c-103-s1").get("RunTime").getAsInt());
		waitFor("local time cleared", () -> localRunTime("c-103-s1") == 0);
	}

	private static JsonObject record(String sectionId) {
		for (JsonElement e : server.data.get("course").getAsJsonArray("SectionRecords")) {
			JsonObject r = e.getAsJsonObject();
			// Records are matched by both member and section, so other members' records are
			// ignored.
			if (r.get("MemberID").getAsString().equals("m-1001") && r.get("SectionID").getAsString().equals(sectionId))
				return r;
		}
		return null;
	}

	private int localRunTime(String sectionId) {
		CommonDAO dao = CommonDAO.getInstance(app);
		dao.openRead();
		try (Cursor c = dao.get("course_chapter_new", new String[] { "RunTime" }, "SectionID=?", new String[] { sectionId }, null, null, null)) {
			// Returns -1 when no row exists, so a missing row is told apart from a cleared time of
			// 0.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			dao.close();
		}
	}

	@Test
	public void backTwiceExits() {
		MainActivity_V2 a = open();
		// The first Back only shows the press-again toast. The second Back finishes the screen and
		// leaves GlobalData.MemberId empty.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.common_exit_repeat_press), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		assertEquals("", GlobalData.MemberId);
	}
}
