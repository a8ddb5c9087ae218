package com.mirerio.mixmic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The older main screen (issue 6), opened by offline mode's "go online". */
@Config(shadows = ShadowSandboxAuthority.class)
public class MainActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		GlobalData.clearData();
		login();
	}

	@Test
	public void tabsAndMenuWork() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof TodayActivityV3);
		a.findViewById(R.id.btn_main_my).performClick();
		assertTrue(a.getLocalActivityManager().getCurrentActivity() instanceof MyInfoActivity2016);
		assertEquals(R.drawable.btn_menu_mine_2,
				shadowOf(((ImageView) a.findViewById(R.id.btn_main_my)).getDrawable()).getCreatedFromResId());
		shadowOf(app).clearNextStartedActivities();
		a.findViewById(R.id.layout_main_menu_suggest).performClick();
		assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreadDotShowsAndHidesOnBroadcast() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View dot = a.findViewById(R.id.iv_msg_remind);
		waitFor("unread dot", () -> dot.getVisibility() == View.VISIBLE);
		app.sendBroadcast(new Intent("hide_msg_icon"));
		waitFor("dot hidden", () -> dot.getVisibility() == View.GONE);
	}
}
