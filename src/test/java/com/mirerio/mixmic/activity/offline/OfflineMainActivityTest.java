/*
 * Covers the offline main screen: its embedded course list, the tabs that are blocked offline, and
 * the menu item that tries to go back online. Courses are prepared with the base class's `cache`
 * and `downloaded`. The go-online tests vary the stored credentials, the server's sessions and the
 * network, then check which screen starts next or which toast is shown, and how many server
 * sessions exist.
 */
package com.mirerio.mixmic.activity.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.login.LoginActivity;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** Offline mode: OfflineMainActivity as start-up, login and the main menu open it (no extras). */
public class OfflineMainActivityTest extends OfflineTestBase {

	private OfflineMainActivity open() {
		return Robolectric.buildActivity(OfflineMainActivity.class).setup().get();
	}

	/**
	 * This opens the extra menu, checks it is visible, and clicks its offline entry, which is the
	 * item that tries to go online.
	 */
	private void goOnline(OfflineMainActivity a) {
		a.findViewById(R.id.btn_offline_main_othermenu).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_offline_main_menu).getVisibility());
		a.findViewById(R.id.layout_offline_main_menu_offline).performClick();
	}

	@Test
	public void listsDownloadedCoursesAndOpensOne() throws Exception {
		cache("c-103", "领导力提升");
		downloaded("course/zip/c-103.zip");
		// c-104 is cached but has no file, so it must not be listed. Only courses with a
		// downloaded file appear.
		cache("c-101", "团队管理入门");
		downloaded("course/video/c-101-s2.mp4");
		cache("c-104", "会议组织与主持");
		noNetwork();

		OfflineMainActivity a = open();
		// The course list runs as an embedded activity under the id "-1" in the local activity
		// manager.
		OfflineCourseActivity list = (OfflineCourseActivity) a.getLocalActivityManager().getActivity("-1");
		ListView lv = (ListView) list.findViewById(R.id.list_offline_course);
		waitFor("downloaded courses", () -> lv.getAdapter().getCount() > 0);
		Set<String> names = new HashSet<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.txt_offline_course_item_title)).getText().toString());
		assertEquals(Set.of("领导力提升", "团队管理入门"), names);

		for (int id : new int[] { R.id.btn_offline_main_today, R.id.btn_offline_main_study, R.id.btn_main_circle, R.id.btn_offline_main_my }) {
			// The toasts are reset before each tab, so each tab click has to raise its own
			// offline-mode toast.
			ShadowToast.reset();
			a.findViewById(id).performClick();
			assertEquals("当前为离线模式", ShadowToast.getTextOfLatestToast());
		}

		lv.performItemClick(null, 0, 0);
		assertEquals(OfflineCourseInfoActivity.class.getName(), next("course").getComponent().getClassName());
		// Opening a row stores that row's course ID in `GlobalData.curCourseID`, which the course
		// screen reads.
		assertEquals(((com.mirerio.mixmic.entity.EntityCourseNew) lv.getAdapter().getItem(0)).getCourseID(), GlobalData.curCourseID);
	}

	@Test
	public void goOnlineLogsInAndOpensTheMainScreenThatUploadsStudyTime() {
		OfflineMainActivity a = open();
		// With no sessions left, exactly one session afterwards shows that going online logged in
		// once.
		server.sessions.clear();
		goOnline(a);
		Intent main = next("main screen");
		assertEquals(MainActivity_V2.class.getName(), main.getComponent().getClassName());
		assertEquals(1, server.sessions.size());
	}

	@Test
	public void goOnlineWithOutdatedPasswordOpensLogin() {
		// A stored password the server rejects sends the member to the login screen instead of the
		// main screen.
		GlobalData.Pwd = "000000";
		OfflineMainActivity a = open();
		goOnline(a);
		assertEquals(LoginActivity.class.getName(), next("login screen").getComponent().getClassName());
	}

	@Test
	public void goOnlineWhenCompanyIsFullStaysOffline() {
		// Customer "FULL" already has a session for m-2002, so this login is refused because the
		// online limit is reached.
		GlobalData.CustomerCode = "FULL";
		GlobalData.UserName = "wangwu";
		GlobalData.Pwd = "111111";
		server.newSession("m-2002");
		OfflineMainActivity a = open();
		goOnline(a);
		waitFor("limit toast", () -> "当前在线人数已达上限，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void goOnlineWithoutNetworkSaysSo() {
		noNetwork();
		OfflineMainActivity a = open();
		server.sessions.clear();
		goOnline(a);
		// Without a network the toast appears straight after the click, and no login request
		// reaches the server.
		assertEquals("连接服务器失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(0, server.sessions.size());
	}
}
