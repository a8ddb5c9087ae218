/*
 * Drives the download panel of CourseInfoActivity against the stub server and checks the files it
 * leaves on disk. Each test logs in and empties the video folder. It then caches the course row
 * through the course list and builds the screen once curCourseID is set. Clicks on the panel's
 * pause button start, stop and resume the task. The downloaded bytes are compared with the files
 * the server serves, and OfflineCourseActivity must then list the finished course.
 */
package com.mirerio.mixmic.activity.course;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.offline.OfflineCourseActivity;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Course download: CourseInfoActivity's download panel. */
public class CourseDownloadTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		// Set before login, so the login and the screen have the test application as their shared
		// static context.
		Constant.mContext = app;
		login();
		// Removing the downloads of earlier tests matters because the exists and byte checks below
		// must only see files this test wrote.
		FileUtil.deleteDirectory(new File(ConfigUtil.GetVideoAbsPath()));
	}

	/** Opens the course as a member who found it in the course list (which caches its row locally). */
	private CourseInfoActivity open(String courseId, String courseName) {
		// Fetching the list filtered by the course name is what caches the row; the detail screen
		// is only built after this has succeeded.
		assertEquals("success", ManagerCourse.GetCourseList(app, WebserviceMethodFactory.FILTER_COURSE,
				WebserviceMethodFactory.SORT_COURSE, WebserviceMethodFactory.UUID_EMPTY, true, courseName));
		// The screen reads the course to show from this global, so it must be set before the
		// activity is built.
		GlobalData.curCourseID = courseId;
		CourseInfoActivity a = Robolectric.buildActivity(CourseInfoActivity.class).setup().get();
		// The counter reads "(done/total)" once the sections are known, so a leading bracket marks
		// the end of loading.
		waitFor("sections", () -> text(a, R.id.txt_curindex_download).startsWith("("));
		return a;
	}

	private static File served(String path) {
		// Resolved against the working directory: the copy of the file that the stub server hands
		// out.
		return new File("stubs/stubserver/data/files/" + path);
	}

	private static File saved(String url) {
		// A download is stored under the video folder, named by the MD5 of the last file name in
		// its URL, so the test derives the same path from the URL.
		return new File(ConfigUtil.GetVideoAbsPath() + Util.MD5(FileUtil.getFileNameFromUrl(url)));
	}

	private static String text(CourseInfoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertSameFile(File expected, File actual) throws Exception {
		assertTrue(actual + " downloaded", actual.isFile());
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}

	@Test
	public void zipCourseIsDownloadedWhereOfflineStudyReadsIt() throws Exception {
		CourseInfoActivity a = open("c-103", "领导力提升");
		assertEquals("(0/1)", text(a, R.id.txt_curindex_download));
		// The download icon only opens the panel; nothing is fetched until the pause button below
		// is clicked.
		a.findViewById(R.id.img_course_info_download).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_course_info_download).getVisibility());

		a.findViewById(R.id.btn_pause_download).performClick();
		waitFor("complete mark", () -> a.findViewById(R.id.btn_download_complete).getVisibility() == View.VISIBLE);
		assertEquals("(1/1)", text(a, R.id.txt_curindex_download));
		assertEquals("课程下载完成!", ShadowToast.getTextOfLatestToast());
		String zip = GlobalData.curCourseInfo.getZipFile();
		// A zip course is stored under the hashed name plus ".zip", not under the bare hashed name
		// used for videos.
		assertSameFile(served("course/zip/c-103.zip"), new File(saved(zip) + ".zip"));

		// A fresh offline screen reads what is on disk, so one row with this id shows the zip
		// landed where offline study looks.
		ListView offline = (ListView) Robolectric.buildActivity(OfflineCourseActivity.class).setup().get().findViewById(R.id.list_offline_course);
		waitFor("offline list", () -> offline.getAdapter().getCount() == 1);
		assertEquals("c-103", ((EntityCourseNew) offline.getAdapter().getItem(0)).getCourseID());
	}

	@Test
	public void videoChaptersStopAndResume() throws Exception {
		CourseInfoActivity a = open("c-101", "团队管理入门");
		assertEquals("(0/2)", text(a, R.id.txt_curindex_download));
		a.findViewById(R.id.img_course_info_download).performClick();

		View button = a.findViewById(R.id.btn_pause_download);
		// The first click starts the two-chapter task and the second stops it, which must give the
		// interrupted toast and no complete mark.
		button.performClick();
		button.performClick();
		waitFor("stop", () -> "下载已中断".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, a.findViewById(R.id.btn_download_complete).getVisibility());

		// A third click resumes, and the counter must still end at (2/2) with both chapters
		// byte-identical to the served files.
		button.performClick();
		waitFor("complete mark", () -> a.findViewById(R.id.btn_download_complete).getVisibility() == View.VISIBLE);
		assertEquals("(2/2)", text(a, R.id.txt_curindex_download));
		for (String s : new String[] { "c-101-s1", "c-101-s2" })
			assertSameFile(served("course/video/" + s + ".mp4"), saved(server.url() + "course/video/" + s + ".mp4"));

		// Once everything is on disk, the button only reports that the course is already
		// downloaded.
		button.performClick();
		assertEquals("[团队管理入门]下载已完成", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadWithoutNetworkKeepsNoFile() {
		CourseInfoActivity a = open("c-102", "高效沟通技巧");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, starting the task must end without writing the chapter file.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.findViewById(R.id.img_course_info_download).performClick();
		a.findViewById(R.id.btn_pause_download).performClick();
		ImageView button = (ImageView) a.findViewById(R.id.btn_pause_download);
		// The button's drawable returning to the start icon is the only sign here that the task
		// has ended.
		waitFor("task end", () -> shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.btn_download_start);
		assertFalse(saved(server.url() + "course/video/c-102-s1.mp4").exists());
		assertEquals(View.GONE, a.findViewById(R.id.btn_download_complete).getVisibility());
	}

	@Test
	public void courseThatCannotBeDownloadedHasNoDownloadButton() {
		// This course's download icon stays hidden, so the panel cannot be reached at all.
		CourseInfoActivity a = open("c-113", "消防安全常识");
		assertEquals(View.GONE, a.findViewById(R.id.img_course_info_download).getVisibility());
	}
}
