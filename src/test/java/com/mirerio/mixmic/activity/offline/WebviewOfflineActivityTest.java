/*
 * Drives the offline web player that `play()` reaches the way a member does: cache course c-103,
 * copy its zip, go offline, open the course screen, press play, then build the player from the
 * intent that was started. `page` calls the JavaScript bridge named "Android" directly, standing
 * in for the course page. The `tag` helpers read values from the XML that the bridge returns. The
 * main test records study time through the bridge, restores Wi-Fi, and checks that the main screen
 * uploads the time to the server and then clears the local total.
 */
package com.mirerio.mixmic.activity.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.activity.main.MainActivity_V2;
import com.mirerio.mixmic.activity.main.WebviewOfflineActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Offline player: WebviewOfflineActivity as the offline course opens it; the page's bridge calls. */
public class WebviewOfflineActivityTest extends OfflineTestBase {
	/**
	 * The player page's folder under the video prefix.
	 */
	private static final String PAGE_DIR = "mixplayer/Course/MobilePlay/";

	/** Opens the downloaded web course c-103 offline and presses play, as the member does. */
	private WebviewOfflineActivity play() throws Exception {
		cache("c-103", "领导力提升");
		downloaded("course/zip/c-103.zip");
		noNetwork();
		GlobalData.curCourseID = "c-103";
		OfflineCourseInfoActivity info = Robolectric.buildActivity(OfflineCourseInfoActivity.class).setup().get();
		TextView name = (TextView) info.findViewById(R.id.txt_offline_course_info_coursename);
		waitFor("course", () -> name.getText().toString().equals("领导力提升"));
		info.findViewById(R.id.img_offline_course_info_play).performClick();
		return Robolectric.buildActivity(WebviewOfflineActivity.class, next("player")).setup().get();
	}

	private static Object page(WebviewOfflineActivity a, String method, Object... args) throws Exception {
		// The bridge is looked up as the page's "Android" object. The method is matched by name
		// only, and the first match is invoked with the given arguments.
		Object bridge = shadowOf((WebView) a.findViewById(R.id.wv_common)).getJavascriptInterface("Android");
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		throw new NoSuchMethodException(method);
	}

	private static String tag(String xml, String section, String tag) {
		// The regex finds the given section's SectionID and then the first following element with
		// the tag, taking the shortest match, so each value is read within that section's record.
		Matcher m = Pattern.compile("<SectionID>" + section + "</SectionID>.*?<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
		assertTrue(tag + " of " + section, m.find());
		return m.group(1);
	}

	private static String tag(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">").matcher(xml);
		assertTrue(tag, m.find());
		return m.group(1);
	}

	@Test
	public void pageReadsCourseRecordsStudyTimeAndMainScreenUploadsIt() throws Exception {
		WebviewOfflineActivity a = play();
		ShadowWebView wv = shadowOf((WebView) a.findViewById(R.id.wv_common));
		String prefix = ConfigUtil.GetVideoNamePrefix();
		// The page URL carries the course, member, customer, member name and client as query
		// parameters.
		assertEquals("file:" + prefix + PAGE_DIR + "courseofflineV2.htm?courseid=c-103&memberid=m-1001&customerid=c-demo&name=张三&client=android",
				wv.getLastLoadedUrl());
		assertTrue(new File(prefix + PAGE_DIR + "courseofflineV2.htm").isFile());

		String course = (String) page(a, "getcourse", "c-103");
		assertEquals("领导力提升", tag(course, "CourseName"));
		assertEquals("1", tag(course, "CourseType"));
		String sections = (String) page(a, "getcoursesection", "c-103", "m-1001");
		assertEquals("300", tag(sections, "c-103-s2", "SecLength"));
		// the page opens a section at ../../../ + CourseHref + ScoHref from its own folder
		File sco = new File(prefix + PAGE_DIR + "../../../" + tag(course, "CourseHref") + tag(sections, "c-103-s2", "ScoHref"));
		assertTrue(sco + " is the unpacked section", sco.getCanonicalFile().isFile());

		// Two updates of 30 and 15 seconds for the same section add up to a total run time of 45.
		// The location passed last, "45", is kept.
		assertEquals("success", page(a, "updatecoursesection", "c-103-s1", "c-103", 30, 30, 10, "incomplete", 0, "30", "", ""));
		assertEquals("success", page(a, "updatecoursesection", "c-103-s1", "c-103", 15, 45, 15, "incomplete", 0, "45", "", ""));
		sections = (String) page(a, "getcoursesection", "c-103", "m-1001");
		assertEquals("45", tag(sections, "c-103-s1", "TotalRunTime"));
		assertEquals("45", tag(sections, "c-103-s1", "Location"));
		assertEquals("incomplete", tag(sections, "c-103-s1", "RunStatus"));

		// A connected Wi-Fi network is restored so the main screen can upload.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Starting the main screen uploads the locally recorded time. The server record shows 45,
		// and the local total is then reset to 0.
		Robolectric.buildActivity(MainActivity_V2.class).setup();
		waitFor("record on the server", () -> record("c-103-s1") != null);
		assertEquals(45, record("c-103-s1").get("RunTime").getAsInt());
		waitFor("local time cleared", () -> {
			try {
				return tag((String) page(a, "getcoursesection", "c-103", "m-1001"), "c-103-s1", "TotalRunTime").equals("0");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void courseWithNoLastStudiedSectionStillListsAllSections() throws Exception {
		WebviewOfflineActivity a = play();
		CommonDAO dao = CommonDAO.getInstance(app);
		dao.openWrite();
		// Clearing LastStudySectionID leaves the course without a last studied section. The
		// section XML must still list every section, marked as not the start, and be closed.
		dao.update("course", new String[] { "LastStudySectionID" }, new String[] { null }, " CourseID=? ", new String[] { "c-103" });
		dao.close();
		String sections = (String) page(a, "getcoursesection", "c-103", "m-1001");
		assertEquals("false", tag(sections, "c-103-s2", "IsStartSection"));
		assertTrue(sections.endsWith("</CourseSection>"));
	}

	@Test
	public void exitAsksFirstThenCloses() throws Exception {
		WebviewOfflineActivity a = play();
		// The bridge's exit call asks for confirmation before closing, and the positive button
		// finishes the activity.
		page(a, "exit");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	private static JsonObject record(String sectionId) {
		// The server object is locked while its records are walked, so the read does not
		// interleave with updates made under the same lock.
		synchronized (server) {
			for (JsonElement e : server.data.get("course").getAsJsonArray("SectionRecords")) {
				JsonObject r = e.getAsJsonObject();
				if (r.get("MemberID").getAsString().equals("m-1001") && r.get("SectionID").getAsString().equals(sectionId))
					return r;
			}
		}
		return null;
	}
}
