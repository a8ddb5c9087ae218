/*
 * Drives the password-recovery screen against the test server. `ask` fills the account and its
 * confirmation, then presses the button. `reply` waits for a result panel to appear, checks that
 * the form is hidden, and returns the panel's text. The tests check the panel text and how many
 * entries the server's PasswordMails array holds: a known account, an unknown one, one without a
 * mail, and a confirmation that does not match.
 */
package com.mirerio.mixmic.activity.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Find password, opened from the login screen before any login. */
public class FindPasswordActivityTest extends ServerTestBase {

	@Before
	public void noCompanyYet() {
		// Nothing from an earlier test's login may stay in memory, so the screen runs as it would
		// before any login.
		GlobalData.clearData();
	}

	private FindPasswordActivity ask(String account, String confirm) {
		FindPasswordActivity a = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_account)).setText(account);
		((EditText) a.findViewById(R.id.et_account_confirm)).setText(confirm);
		// The click only starts the request, so callers read results through `reply`, which waits
		// for them.
		a.findViewById(R.id.btn_find_password).performClick();
		return a;
	}

	private static String reply(FindPasswordActivity a, int panel, int text) {
		View p = a.findViewById(panel);
		// The result panel turning VISIBLE marks the server's answer. The form panel must then be
		// GONE, so only one panel shows at a time.
		waitFor("result panel", () -> p.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, a.findViewById(R.id.layout_find_password).getVisibility());
		return ((TextView) a.findViewById(text)).getText().toString();
	}

	@Test
	public void knownAccountShowsMaskedMail() {
		FindPasswordActivity a = ask("zhangsan", "zhangsan");
		assertEquals("zha*****@example.com", reply(a, R.id.layout_find_password_success, R.id.tv_email));
		// Exactly one entry in PasswordMails shows the server was asked once and recorded one mail
		// for the known account.
		assertEquals(1, server.data.get("system").getAsJsonArray("PasswordMails").size());
	}

	@Test
	public void unknownAccountAndMissingMailGiveReasons() {
		// The nanoTime suffix gives a name that no fixture account can hold.
		String nobody = "nobody" + System.nanoTime();
		assertEquals("请确认是否输入有效用户名", reply(ask(nobody, nobody), R.id.layout_find_password_fail, R.id.tv_reason));
		assertEquals("对应的Email不存在", reply(ask("lisi", "lisi"), R.id.layout_find_password_fail, R.id.tv_reason));
		// Neither failure path may record a mail.
		assertEquals(0, server.data.get("system").getAsJsonArray("PasswordMails").size());
	}

	@Test
	public void accountsThatDifferAreRefused() {
		FindPasswordActivity a = ask("zhangsan", "zhangsa");
		// No request is expected when the two entries differ, so idling the main looper is enough
		// for the toast to post.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请正确填写用户名！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_find_password).getVisibility());
		// The form stays visible and the server gets nothing, so the mismatch is refused on the
		// device alone.
		assertEquals(0, server.data.get("system").getAsJsonArray("PasswordMails").size());
	}
}
