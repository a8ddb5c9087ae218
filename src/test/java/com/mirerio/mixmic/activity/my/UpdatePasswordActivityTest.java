/*
 * Exercises the change-password screen against the test server for the member logged in by
 * `login()`. `submit` builds the activity, fills the old, new and confirm fields, and presses the
 * button without waiting. Each test then checks the toast, whether the activity finished, and the
 * password held in `GlobalData.Pwd`, in preferences and on the server.
 */
package com.mirerio.mixmic.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Change password, opened from settings, the older Me screen or the forced-change overlay. */
public class UpdatePasswordActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		GlobalData.clearData();
		login();
	}

	/**
	 * This returns straight after the click. Callers decide whether to idle the looper or wait for
	 * the server reply.
	 */
	private UpdatePasswordActivity submit(String old, String pwd, String confirm) {
		UpdatePasswordActivity a = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_old_password)).setText(old);
		((EditText) a.findViewById(R.id.et_new_password)).setText(pwd);
		((EditText) a.findViewById(R.id.et_new_password_confirm)).setText(confirm);
		a.findViewById(R.id.btn_change_password).performClick();
		return a;
	}

	/**
	 * This sets the password that `ManagerLogin.login` reads from `GlobalData.Pwd` and returns
	 * that call's result string. It overloads the inherited `login()`.
	 */
	private static String login(String pwd) {
		GlobalData.Pwd = pwd;
		return ManagerLogin.login(RuntimeEnvironment.getApplication());
	}

	@Test
	public void newPasswordWorksAtNextLoginAndOldNoLonger() {
		// The nanosecond suffix gives each run a fresh password.
		String pwd = "pw" + System.nanoTime() % 100000000;
		UpdatePasswordActivity a = submit("123456", pwd, pwd);
		// Finishing is the screen's success signal, so the wait ends once the server has accepted
		// the change.
		waitFor("changed", a::isFinishing);
		assertEquals("修改密码成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(pwd, GlobalData.Pwd);
		// The new password is also saved under the "password" preference, so a later automatic
		// login uses it.
		assertEquals(pwd, PrefUtil.getPref(app, "password", ""));
		assertEquals("success", login(pwd));
		assertEquals("用户名或密码错误", login("123456"));
	}

	@Test
	public void checksBeforeSending() {
		// Each row pairs with the toast at the same index: an empty new password, a wrong old one,
		// a confirmation that does not match, and a 5-character password.
		String[][] cases = { { "123456", "", "abcdefg" }, { "654321", "abcdefg", "abcdefg" }, { "123456", "abcdefg", "abcdefh" },
				{ "123456", "abc12", "abc12" } };
		String[] toasts = { "请填写完整,不能为空!", "旧密码填写错误!", "两次输入的新密码不一致，请重新填写!", "密码长度必须6位以上!" };
		for (int i = 0; i < cases.length; i++) {
			UpdatePasswordActivity a = submit(cases[i][0], cases[i][1], cases[i][2]);
			// Idling runs the posted toast. The checks are local, so no server wait is needed.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
			assertFalse(a.isFinishing());
		}
		// The server password is unchanged after all four cases, which shows that no request was
		// sent for any of them.
		assertEquals("123456", server.findMember("m-1001").get("Password").getAsString());
	}

	@Test
	public void serverRefusalShowsItsReason() {
		// Changing the stored password makes the server reject "123456" as the old password, so
		// the refusal comes from the server, not from the local check.
		server.findMember("m-1001").addProperty("Password", "changed-elsewhere");
		UpdatePasswordActivity a = submit("123456", "abcdefg", "abcdefg");
		View loading = a.findViewById(R.id.loading);
		// The wait ends only after the loading view hides and a toast exists, meaning the reply
		// was handled.
		waitFor("reply", () -> loading.getVisibility() == View.GONE && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("旧密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// After a refusal the global password is left as it was.
		assertEquals("123456", GlobalData.Pwd);
		assertTrue(server.findMember("m-1001").get("Password").getAsString().equals("changed-elsewhere"));
	}
}
