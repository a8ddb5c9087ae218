/*
 * Checks the Me tab as it runs inside MainActivity_V2. Each test logs in, builds the host, clicks
 * its "my" button and takes the child activity that LocalActivityManager made current. One test
 * waits for the profile text, the total score, the unread marker and the avatar bitmap, which
 * arrive after the tab opens. The other test clicks each row and checks which activity class the
 * click starts. It then checks that opening the messages hides the host's own unread marker.
 */
package com.mirerio.mixmic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.course.CourseMyActivity;
import com.mirerio.mixmic.activity.exam.ExamMyActivity;
import com.mirerio.mixmic.activity.my.FavouriteActivity;
import com.mirerio.mixmic.activity.my.MyInfoActivitySetting2016;
import com.mirerio.mixmic.activity.my.MySubscribeActivity;
import com.mirerio.mixmic.activity.my.SystemMessageActivity;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The Me tab, hosted by the main screen's "my" tab. */
@Config(shadows = ShadowSandboxAuthority.class)
public class MyInfoActivity2016Test extends ServerTestBase {
	/**
	 * The Robolectric application, shared as Constant.mContext and used to read the activities
	 * that clicks start.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by meTab so rowsOpenTheirScreens can read the host's own views; it stays null until
	 * meTab runs.
	 */
	private MainActivity_V2 host;

	@Before
	public void loggedIn() {
		// GlobalData is static and outlives a test, so it is cleared before logging in. The
		// application context is put in place before login so the login already sees it.
		Constant.mContext = app;
		GlobalData.clearData();
		login();
	}

	private MyInfoActivity2016 meTab() {
		host = Robolectric.buildActivity(MainActivity_V2.class).setup().get();
		host.findViewById(R.id.btn_main_my).performClick();
		// The local manager's current activity is the Me tab only because the click above switched
		// to it; if another tab were current, this cast would throw.
		MyInfoActivity2016 me = (MyInfoActivity2016) host.getLocalActivityManager().getCurrentActivity();
		shadowOf(me).setParent(host); // Robolectric's getParent() ignores LocalActivityManager's parent
		return me;
	}

	private String clickOpens(MyInfoActivity2016 me, int id) {
		// Empties the queue of started intents, so the intent read next is the one this click
		// started and not one left by an earlier click.
		shadowOf(app).clearNextStartedActivities();
		me.findViewById(id).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		// Gives null when the click started nothing, so assertEquals reports a mismatch instead of
		// failing with a NullPointerException.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void showsMemberScoreAvatarAndUnreadDot() {
		MyInfoActivity2016 me = meTab();
		assertEquals("张三", ((TextView) me.findViewById(R.id.txt_my_nickname)).getText().toString());
		assertEquals("培训部", ((TextView) me.findViewById(R.id.txt_my_depart)).getText().toString());
		TextView total = me.findViewById(R.id.txt_my_total_score);
		String expected = me.getString(R.string.user_tv_totalscore, "40");
		// The score, marker and avatar are filled in after the screen opens, so each is polled
		// with waitFor; the name and department are expected at once.
		waitFor("total score", () -> expected.equals(total.getText().toString()));
		View dot = me.findViewById(R.id.img_my_info_count);
		waitFor("unread dot", () -> dot.getVisibility() == View.VISIBLE);
		ImageView avatar = me.findViewById(R.id.img_my_user_logo);
		waitFor("avatar", () -> avatar.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void rowsOpenTheirScreens() {
		MyInfoActivity2016 me = meTab();
		assertEquals(FavouriteActivity.class.getName(), clickOpens(me, R.id.layout_my_favourite));
		assertEquals(CourseMyActivity.class.getName(), clickOpens(me, R.id.layout_my_course));
		assertEquals(ExamMyActivity.class.getName(), clickOpens(me, R.id.layout_my_exam));
		assertEquals(MySubscribeActivity.class.getName(), clickOpens(me, R.id.layout_my_subscribe));
		assertEquals(FeedbackActivity.class.getName(), clickOpens(me, R.id.layout_my_feedback));
		assertEquals(MyInfoActivitySetting2016.class.getName(), clickOpens(me, R.id.btn_widget_setting));

		// The host's marker must be visible first, so the later wait for GONE proves that opening
		// the system messages hid it.
		View hostDot = host.findViewById(R.id.iv_msg_remind);
		waitFor("host unread dot", () -> hostDot.getVisibility() == View.VISIBLE);
		assertEquals(SystemMessageActivity.class.getName(), clickOpens(me, R.id.btn_widget_msg));
		waitFor("host dot hidden", () -> hostDot.getVisibility() == View.GONE);
	}
}
