/*
 * Drives the login screen against the test server. `fill` builds a fresh activity and types the
 * three fields. `next` waits for and consumes the next started intent. Each test then checks the
 * toast, the screen that opens, the values left in GlobalData and the server's session map.
 * `guideSeen` writes the first-login flag so a login goes straight on; without it the two-page
 * guide appears first. Sessions created with `newSession` before a login set up the online-limit
 * case.
 */
package com.mirerio.mixmic.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.offline.OfflineMainActivity;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login: the form, its error paths, the first-use guide and the online limit. */
public class LoginActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void freshStart() {
		// App code reads the context from Constant.mContext, so it is pointed at the test
		// application before any activity is built.
		Constant.mContext = app;
		GlobalData.clearData();
	}

	private void guideSeen() {
		// Sets isfirstlogin to 1 in the preference file the app uses, which makes login skip the
		// guide. commit() writes synchronously, so the value is in place before the activity reads
		// it.
		app.getSharedPreferences("com.mirerio.mixmic.info", Context.MODE_PRIVATE).edit().putInt("isfirstlogin", 1).commit();
	}

	private LoginActivity fill(String customer, String account, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) a.findViewById(R.id.login_edit_customer)).setText(customer);
		((EditText) a.findViewById(R.id.login_edit_account)).setText(account);
		((EditText) a.findViewById(R.id.login_edit_pwd)).setText(password);
		return a;
	}

	/**
	 * The lambda cannot assign a local variable, so the polled intent is kept in a one-element
	 * array. Each call consumes one intent from the started-activity queue.
	 */
	private Intent next(String what) {
		Intent[] got = new Intent[1];
		waitFor(what, () -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
		return got[0];
	}

	@Test
	public void loginOpensWelcomeAdAndSavedAccountLogsInAtNextStart() {
		guideSeen();
		LoginActivity a = fill("demo", "zhangsan", "123456");
		a.findViewById(R.id.login_btn_login).performClick();
		assertEquals(WelcomeAdActivity.class.getName(), next("welcome ad").getComponent().getClassName());
		// The customer code was typed as "demo" and comes back stored upper-cased.
		assertEquals("DEMO", GlobalData.CustomerCode);
		assertEquals("张三", GlobalData.RealName);

		// Emptying memory and the server's sessions means only the saved account can produce the
		// next login.
		GlobalData.clearData();
		server.sessions.clear();
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		assertEquals(WelcomeAdActivity.class.getName(), next("welcome ad at the next start").getComponent().getClassName());
		assertEquals("m-1001", GlobalData.MemberId);
		// The new SessionID must be a live session on the server, which proves WelcomeActivity
		// logged in again on its own.
		assertTrue(server.sessions.containsKey(GlobalData.SessionID));
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		// The nanoTime suffix makes a password that cannot match.
		LoginActivity a = fill("DEMO", "zhangsan", "bad" + System.nanoTime());
		a.findViewById(R.id.login_btn_login).performClick();
		View loading = a.findViewById(R.id.loading);
		// The loading view returning to GONE marks the end of the request.
		waitFor("reply", () -> loading.getVisibility() == View.GONE);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void emptyFieldIsRefusedBeforeAnyRequest() {
		// A password of a single space is refused as empty, so the loading view never shows and no
		// session is created.
		LoginActivity a = fill("DEMO", "zhangsan", " ");
		a.findViewById(R.id.login_btn_login).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.noEmpty), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
		assertTrue(server.sessions.isEmpty());
	}

	@Test
	public void eyeShowsAndHidesPassword() {
		LoginActivity a = fill("DEMO", "zhangsan", "123456");
		TextView pwd = a.findViewById(R.id.login_edit_pwd);
		a.findViewById(R.id.iv_see_password).performClick();
		// The first press switches to the visible-password type. The second press restores TEXT
		// plus PASSWORD.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType());
		a.findViewById(R.id.iv_see_password).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType());
	}

	@Test
	public void firstLoginShowsTwoPageGuide() {
		// `guideSeen` is not called, so this counts as the first login and the guide replaces the
		// form.
		LoginActivity a = fill("DEMO", "zhangsan", "123456");
		a.findViewById(R.id.login_btn_login).performClick();
		View guide = a.findViewById(R.id.layout_guid);
		waitFor("guide", () -> guide.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.layout_login).getVisibility());
		View start = a.findViewById(R.id.btn_guid);
		assertEquals(View.GONE, start.getVisibility());

		// A fling from x=400 to x=300 with x-velocity -1000 is a left swipe to the guide's second
		// page, which is where the start button appears.
		long t = SystemClock.uptimeMillis();
		a.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 500, 0),
				MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 500, 0), -1000, 0);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertEquals(WelcomeAdActivity.class.getName(), next("welcome ad").getComponent().getClassName());
	}

	@Test
	public void onlineLimitCountsOtherMembersAndOffersOfflineMode() {
		guideSeen();
		// The assertion message treats m-2001 as wangwu's own earlier session, which must not
		// count against the FULL company's limit.
		server.newSession("m-2001");
		LoginActivity a = fill("FULL", "wangwu", "111111");
		a.findViewById(R.id.login_btn_login).performClick();
		assertEquals("his own earlier session does not count", WelcomeAdActivity.class.getName(), next("welcome ad").getComponent().getClassName());

		// A session for another member fills the limit, so the next login is refused with a dialog
		// and opens no screen.
		server.newSession("m-2002");
		a = fill("FULL", "wangwu", "111111");
		a.findViewById(R.id.login_btn_login).performClick();
		waitFor("limit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前在线人数已达上限。", shadowOf(d).getMessage().toString());
		assertNull(shadowOf(app).getNextStartedActivity());
		// The positive button takes the user into offline mode instead of logging in.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(OfflineMainActivity.class.getName(), next("offline mode").getComponent().getClassName());
	}
}
