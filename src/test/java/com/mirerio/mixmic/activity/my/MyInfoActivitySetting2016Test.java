/*
 * Exercises MyInfoActivitySetting2016 against the server, with GlobalData cleared and a fresh
 * login before each test. The avatar test also hosts MainActivity_V2 and keeps the Me tab's
 * ImageView. It walks the pick and crop results by hand through the activity shadow, writing the
 * cropped file itself before the crop result, then checks the uploaded bytes and the Me tab image.
 * Other tests click rows and read the started activity from the application shadow, or check
 * files, preferences and server data after logout.
 */
package com.mirerio.mixmic.activity.my;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.login.LoginActivity;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.activity.main.ShadowSandboxAuthority;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/** Settings, opened from the Me tab: reminder switch, avatar, password, about, logout. */
@Config(shadows = ShadowSandboxAuthority.class)
public class MyInfoActivitySetting2016Test extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		// clearData runs before login so the user state comes only from this login; the logout
		// test later waits for MemberId to become empty.
		GlobalData.clearData();
		login();
	}

	private MyInfoActivitySetting2016 open() {
		return Robolectric.buildActivity(MyInfoActivitySetting2016.class).setup().get();
	}

	/**
	 * Queued starts are cleared first so the class name comes from this click; returns the started
	 * activity's class name and throws NullPointerException if the click starts nothing.
	 */
	private String clickOpens(Activity a, int id) {
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(id).performClick();
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void reminderSwitchIsSaved() {
		MyInfoActivitySetting2016 a = open();
		a.findViewById(R.id.switch_my_info_remind).performClick();
		// The switch starts on, and one click stores the string false under msg_remind.
		assertEquals("false", PrefUtil.getPref(app, "msg_remind", "true"));
		assertEquals(app.getString(R.string.user_msg_remind_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void albumPictureIsCroppedUploadedAndShownOnMeTab() throws Exception {
		MainActivity_V2 host = Robolectric.buildActivity(MainActivity_V2.class).setup().get();
		// The Me tab is opened first so its avatar view exists and already shows a bitmap; the
		// last check proves the upload reaches that same view.
		host.findViewById(R.id.btn_main_my).performClick();
		ImageView meAvatar = host.getLocalActivityManager().getCurrentActivity().findViewById(R.id.img_my_user_logo);
		waitFor("old avatar", () -> meAvatar.getDrawable() instanceof BitmapDrawable);

		MyInfoActivitySetting2016 a = open();
		a.findViewById(R.id.layout_my_icon).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Item 0 of the chooser is the album, which starts ACTION_PICK for a result.
		shadowOf(choose).clickOnItem(0);
		ShadowActivity s = shadowOf(a);
		ShadowActivity.IntentForResult pick = s.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Any content URI serves as the pick result, and the activity answers by starting the crop
		// action.
		s.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ShadowActivity.IntentForResult crop = s.getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());

		// The crop result carries no data; the uploaded bytes come from this fixed temp file, so
		// it is written before the result is delivered.
		File cut = new File(Constant.ROOT_IMG_SRC + "/temp/tmpCut.jpg");
		// An 8 by 8 image gives a width the final check can tell apart from the old avatar.
		Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(cut)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		s.receiveResult(crop.intent, Activity.RESULT_OK, null);
		waitFor("upload", () -> app.getString(R.string.msg_control_success).equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(GlobalData.UserHeadImgUrl, GlobalData.UserHeadImgUrl.startsWith(server.url() + "upload/header/m-1001-"));
		try (InputStream in = new URL(GlobalData.UserHeadImgUrl).openStream()) {
			// The uploaded file must equal the cropped file byte for byte, so the JPEG is sent
			// unchanged.
			assertArrayEquals(Files.readAllBytes(cut.toPath()), in.readAllBytes());
		}
		waitFor("Me tab shows the new avatar", () -> meAvatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) meAvatar.getDrawable()).getBitmap().getWidth() == 8);
	}

	@Test
	public void passwordAndAboutRowsOpenTheirScreens() {
		MyInfoActivitySetting2016 a = open();
		assertEquals(UpdatePasswordActivity.class.getName(), clickOpens(a, R.id.layout_my_update_password));
		assertEquals(AboutActivity.class.getName(), clickOpens(a, R.id.layout_my_about));
		// Starting an activity under Robolectric only records the intent, so AboutActivity is
		// built separately to check its title bar.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.txt_widget_btn_back)).getText().toString());
		about.findViewById(R.id.layout_widget_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void logoutWithClearingDeletesFilesAndForgetsAccount() throws Exception {
		// A file in the documents folder shows whether logout with clearing removes stored
		// documents.
		File doc = new File(ConfigUtil.GetDocumentAbsPath(), "handbook.pdf");
		doc.getParentFile().mkdirs();
		Files.write(doc.toPath(), new byte[] { 1, 2, 3 });
		MyInfoActivitySetting2016 a = open();
		a.findViewById(R.id.tv_my_cancel_login).performClick();
		// The first click only shows the confirmation panel, and the checkbox selects clearing.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_cancel).getVisibility());
		((CheckBox) a.findViewById(R.id.cb_clear)).setChecked(true);
		assertEquals(LoginActivity.class.getName(), clickOpens(a, R.id.btn_cancel_submit));
		assertTrue(a.isFinishing());
		assertFalse(doc.exists());
		assertFalse(app.getSharedPreferences(PrefUtil.STUDY_FILE, Context.MODE_PRIVATE).contains("username"));
		// Push unregistration finishes in the background, so the server's registration list is
		// awaited until one entry is left.
		waitFor("push unregistered", () -> server.data.get("system").getAsJsonArray("PushRegistrations").size() == 1);
		waitFor("memory cleared", () -> GlobalData.MemberId.isEmpty());
	}
}
