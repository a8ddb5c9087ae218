/*
 * Checks the screen shown after login. `login()` stores the company's welcome ad in GlobalData.
 * WelcomeAdActivity loads its picture, waits, then opens MainActivity_V2 and finishes. If the
 * company's ad has no picture, the activity moves on to the main screen right away.
 */
package com.mirerio.mixmic.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Welcome ad: the company's welcome page fetched at login, then the main screen. */
public class WelcomeAdActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void fresh() {
		Constant.mContext = app;
		GlobalData.clearData();
	}

	@Test
	public void showsCompanyPictureThenMain() {
		login();
		// The login reply filled GlobalData.welcomeAd, and its Picture path ends in the served
		// image.
		assertTrue(GlobalData.welcomeAd.Picture.endsWith("ad/welcome.png"));
		WelcomeAdActivity a = Robolectric.buildActivity(WelcomeAdActivity.class).setup().get();
		ImageView ad = a.findViewById(R.id.iv_welcome_ad);
		// The picture loads asynchronously. A width of 16 matches the bitmap the test server
		// serves.
		waitFor("ad picture", () -> ad.getDrawable() instanceof BitmapDrawable);
		assertEquals(16, ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth());
		assertNull(shadowOf(app).getNextStartedActivity());
		// Nothing starts while the picture shows. Advancing the main looper by two seconds fires
		// the delayed move to the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertNotNull(main);
		assertEquals(MainActivity_V2.class.getName(), main.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void companyWithoutPictureGoesStraightToMain() {
		// Logs in directly through ManagerLogin as a FULL-company user, whose welcome ad has no
		// picture.
		GlobalData.CustomerCode = "FULL";
		GlobalData.UserName = "wangwu";
		GlobalData.Pwd = "111111";
		assertEquals("success", ManagerLogin.login(app));
		WelcomeAdActivity a = Robolectric.buildActivity(WelcomeAdActivity.class).setup().get();
		// The main screen is already queued once setup() returns, so no wait is needed.
		assertEquals(MainActivity_V2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
