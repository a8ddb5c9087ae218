/*
 * Checks the older Me screen, started by hand under the id "my" in a MainActivity's
 * LocalActivityManager after a fresh login. The tests read the profile and score texts and flip
 * the message-reminder switch. They also log out through the confirm panel, then check the stored
 * preferences, the GlobalData fields and the push registration held in the server's data.
 */
package com.mirerio.mixmic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.login.LoginActivity;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The older Me screen (nothing in the code opens it, so a tab host hosts it here). */
@Config(shadows = ShadowSandboxAuthority.class)
public class MyInfoActivityTest extends ServerTestBase {
	/**
	 * The Robolectric application, used as Constant.mContext, for preferences and for reading the
	 * activities that were started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		// GlobalData is static and outlives a test, so it is cleared before each login.
		GlobalData.clearData();
		login();
	}

	private MyInfoActivity open() {
		MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The id passed to startActivity must match the id passed to getActivity below; an unknown
		// id makes getActivity return null and the cast result null.
		host.getLocalActivityManager().startActivity("my", new Intent(host, MyInfoActivity.class));
		MyInfoActivity a = (MyInfoActivity) host.getLocalActivityManager().getActivity("my");
		shadowOf(a).setParent(host); // Robolectric's getParent() ignores LocalActivityManager's parent
		return a;
	}

	private static String text(MyInfoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void showsNicknameScoresAndDot() {
		MyInfoActivity a = open();
		assertEquals("小张", text(a, R.id.txt_my_nickname));
		assertEquals("培训部", text(a, R.id.txt_my_department_name));
		// The year score is filled in after the screen opens, so only it is polled; the test
		// expects the total score to be in place by the time the year score shows.
		waitFor("scores", () -> text(a, R.id.txt_my_year_score).equals(a.getString(R.string.user_tv_yearscore, "0")));
		assertEquals(a.getString(R.string.user_tv_totalscore, "40"), text(a, R.id.txt_my_total_score));
		View dot = a.findViewById(R.id.img_my_info_count);
		waitFor("unread dot", () -> dot.getVisibility() == View.VISIBLE);
	}

	@Test
	public void reminderSwitchIsSaved() {
		MyInfoActivity a = open();
		a.findViewById(R.id.switch_my_info_remind).performClick();
		// The switch starts on, so one click turns it off: the stored msg_remind must read "false"
		// (the "true" default would come back only if nothing were stored), GlobalData.Msg_Remind
		// must follow, and the off toast must show.
		assertEquals("false", PrefUtil.getPref(app, "msg_remind", "true"));
		assertFalse(GlobalData.Msg_Remind);
		assertEquals(app.getString(R.string.user_msg_remind_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutForgetsAccountAndOpensLogin() {
		// Marks the first-run guide as seen, so the last assertion can show that logout keeps this
		// key while it drops username and password.
		PrefUtil.setPref(app, "isfirstlogin", 1);
		MyInfoActivity a = open();
		a.findViewById(R.id.layout_my_cancel_login).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_cancel).getVisibility());
		// Empties the queue of started intents, so the next intent read is the one the confirm
		// button started.
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(R.id.btn_cancel_submit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		SharedPreferences prefs = app.getSharedPreferences(PrefUtil.STUDY_FILE, Context.MODE_PRIVATE);
		assertFalse(prefs.contains("username"));
		assertFalse(prefs.contains("password"));
		// MemberId is cleared some time after the click, so it is polled rather than asserted at
		// once.
		waitFor("memory cleared", () -> GlobalData.MemberId.isEmpty());
		// The first push registration in the server's system data must name the logged-in member
		// with Enable false, which shows that logout turned push off on the server.
		JsonObject reg = server.data.get("system").getAsJsonArray("PushRegistrations").get(0).getAsJsonObject();
		assertEquals("m-1001", reg.get("MemberID").getAsString());
		assertFalse(reg.get("Enable").getAsBoolean());
		assertEquals("the guide stays seen", 1, prefs.getInt("isfirstlogin", 0));
	}
}
