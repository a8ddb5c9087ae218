/*
 * Checks the course detail screens V1, V2 and V4 against the stub server: names, progress, section
 * rows, resources and exam rows. A shared helper sets curCourseID and builds the given screen. It
 * then waits until the row count, the course name and the last row's text are all present. Further
 * helpers hold a section reload on the server side to show that the rows already on screen stay
 * until the main thread applies the result. They also rewrite a resource in the server data and
 * click it, covering both a plain link and a document whose download breaks partway.
 */
package com.mirerio.mixmic.activity.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.LearningServer;

/** The other course details: V2 from the study map, V1 and V4, opened after curCourseID is set. */
public class CourseInfoActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		// Cleared so that a course left by an earlier test cannot pass the waits for a different
		// course.
		GlobalData.curCourseInfo = null;
	}

	/**
	 * The wait also needs the last row's percent text, so the adapter holds bound data and not
	 * only a count.
	 */
	private <T extends Activity> T open(Class<T> screen, String courseId, int rows) {
		GlobalData.curCourseID = courseId;
		T a = Robolectric.buildActivity(screen).setup().get();
		ListView sections = a.findViewById(R.id.list_course_info_section);
		waitFor("sections", () -> sections.getAdapter().getCount() == rows && text(a, R.id.txt_course_info_coursename).length() > 0
				&& row(sections, rows - 1).length() > 0);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int row) {
		// Passing null as the convert view inflates and binds a fresh row, so the text is the
		// adapter's current value for that position.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txt_course_info_section_percent)).getText().toString();
	}

	@Test
	public void v2ShowsProgressAndSections() {
		CourseInfoActivityV2 a = open(CourseInfoActivityV2.class, "c-102", 2);
		assertEquals("高效沟通技巧", text(a, R.id.txt_course_info_coursename));
		assertEquals("66%", text(a, R.id.txt_course_info_progress));
		assertEquals(app.getString(R.string.course_info_catalog, "管理技能/沟通技巧"), text(a, R.id.txt_course_info_catalog));
		ListView sections = a.findViewById(R.id.list_course_info_section);
		assertEquals("100%", row(sections, 0));
		assertEquals("33%", row(sections, 1));
	}

	@Test
	public void v1ShowsSectionsAndResources() {
		CourseInfoActivity a = open(CourseInfoActivity.class, "c-101", 3);
		assertEquals("团队管理入门", text(a, R.id.txt_course_info_coursename));
		a.findViewById(R.id.layout_course_info_menu_resource).performClick();
		ListView res = a.findViewById(R.id.list_course_info_resource);
		waitFor("resources", () -> res.getAdapter().getCount() == 1);
		assertEquals("团队管理手册", ((TextView) res.getAdapter().getView(0, null, res).findViewById(R.id.txt_course_info_resource_title)).getText().toString());
		assertEquals("pdf", ((TextView) res.getAdapter().getView(0, null, res).findViewById(R.id.txt_course_info_resource_type)).getText().toString());
	}

	@Test
	public void v4ShowsExamRowsWithTheirScore() {
		CourseInfoActivityV4 a = open(CourseInfoActivityV4.class, "c-112", 2);
		assertEquals("产品基础知识", text(a, R.id.txt_course_info_coursename));
		ListView sections = a.findViewById(R.id.list_course_info_section);
		assertEquals("0%", row(sections, 0));
		// In V4 an exam row shows a score in this field where a study row shows a percentage.
		assertEquals("50分", row(sections, 1));
	}

	/** Starts a section reload that gets this reply; the main looper is not run after it is sent. */
	private void reloadWithoutRunningTheMainLooper(String reply) {
		// asked tells the test that the request has reached the server; go holds the reply until
		// the test has stopped waiting.
		CountDownLatch asked = new CountDownLatch(1), go = new CountDownLatch(1);
		server.api("Course.Course.GetCourseSection", r -> {
			asked.countDown();
			try {
				// Blocks the server thread for at most ten seconds; after that the reply is sent
				// anyway.
				go.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// An interrupted wait turns into a 500 failure instead of a reply.
				throw new LearningServer.Fail(500, "服务器错误");
			}
			return JsonParser.parseString(reply);
		});
		// The screens reload their sections on this broadcast.
		app.sendBroadcast(new Intent("refresh"));
		waitFor("reload", () -> asked.getCount() == 0);
		// The reply is released only after the wait has returned, so from here on only the main
		// looper still stands between it and the screen.
		go.countDown();
	}

	/** A section reload fills its own list and hands it to the adapter on the main thread. */
	private void reloadKeepsTheShownRows(Class<? extends Activity> screen, String courseId, int rows) throws Exception {
		Activity a = open(screen, courseId, rows);
		ListView sections = a.findViewById(R.id.list_course_info_section);
		// The one-row reply differs from every opened course's row count, so any change of count
		// shows the reload reached the adapter.
		reloadWithoutRunningTheMainLooper("[{\"SectionID\":\"s-new\",\"ScoTitle\":\"新章节\",\"SectionType\":1}]");
		// The main looper is not run here, so the reload's result cannot reach the screen yet.
		long end = System.currentTimeMillis() + 2000;
		// Polls for up to 2000 ms in 10 ms sleeps; sleeping does not run the main looper, so the
		// count must still equal the rows shown.
		while (sections.getAdapter().getCount() == rows && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals("rows while the reload runs", rows, sections.getAdapter().getCount());
		// waitFor then lets the result through, and the list becomes the single row from the
		// reply.
		waitFor("reloaded", () -> sections.getAdapter().getCount() == 1);
	}

	@Test
	public void v1SectionReloadKeepsTheShownRows() throws Exception {
		reloadKeepsTheShownRows(CourseInfoActivity.class, "c-101", 3);
	}

	@Test
	public void v2SectionReloadKeepsTheShownRows() throws Exception {
		reloadKeepsTheShownRows(CourseInfoActivityV2.class, "c-102", 2);
	}

	@Test
	public void v4SectionReloadKeepsTheShownRows() throws Exception {
		reloadKeepsTheShownRows(CourseInfoActivityV4.class, "c-112", 2);
	}

	/** The exam state, like the rows, changes only when the reload reaches the screen. */
	@Test
	public void v2ExamRowKeepsTheShownStateWhileAReloadRuns() throws Exception {
		CourseInfoActivityV2 a = open(CourseInfoActivityV2.class, "c-112", 2);
		// The reply marks the exam row as testable, but that state must not show until the reload
		// reaches the screen.
		reloadWithoutRunningTheMainLooper("[{\"SectionID\":\"c-112-s1\",\"ScoTitle\":\"产品线概览\",\"SectionType\":1},"
				+ "{\"SectionID\":\"t-prod-01\",\"ScoTitle\":\"产品基础知识考试\",\"SectionType\":2,\"CanTest\":true}]");
		Thread.sleep(1000);
		ListView sections = a.findViewById(R.id.list_course_info_section);
		// Row 1 is the exam; because the shown state is still the old one, the click gives the
		// not-yet-studied message.
		sections.performItemClick(null, 1, 1);
		assertEquals("the shown exam cannot be taken yet", app.getString(R.string.msg_unstudy_course), ShadowToast.getTextOfLatestToast());
	}

	/** Gives course c-101 one resource and opens its row. */
	private void openResource(String extension, String url) {
		JsonObject c101 = server.data.get("course").getAsJsonArray("Courses").get(0).getAsJsonObject();
		// Guards the index 0 lookup: the first course in the server data must be c-101 for the
		// edit to affect the screen opened below.
		assertEquals("c-101", c101.get("CourseID").getAsString());
		JsonObject res = c101.getAsJsonArray("Resources").get(0).getAsJsonObject();
		res.addProperty("Extension", extension);
		res.addProperty("FileUrl", url);
		CourseInfoActivity a = open(CourseInfoActivity.class, "c-101", 3);
		a.findViewById(R.id.layout_course_info_menu_resource).performClick();
		ListView list = a.findViewById(R.id.list_course_info_resource);
		waitFor("resources", () -> list.getAdapter().getCount() == 1);
		// The open-file area of the freshly bound first row is what starts opening the resource.
		list.getAdapter().getView(0, null, list).findViewById(R.id.layout_course_resource_openfile).performClick();
	}

	@Test
	public void v1ResourceWithSecureLinkOpensThatLink() {
		// With no extension and an https URL, the resource opens as a link and the started
		// activity carries that URL unchanged.
		openResource("", "https://127.0.0.1/res/guide");
		assertEquals("https://127.0.0.1/res/guide", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void v1DocumentCutOffPartwayIsNotKept() throws Exception {
		// A one-off server on a free loopback port, so a broken download can be staged.
		HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		cut.createContext("/", ex -> {
			// A length of 0 makes the reply chunked; the handler writes 5000 zero bytes and then
			// throws, so the body ends partway through.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(new byte[5000]);
			ex.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		cut.start();
		File doc = new File(ConfigUtil.GetDocumentAbsPath() + "cut.pdf");
		doc.getParentFile().mkdirs();
		// Deleting any earlier copy first means the final exists check can only see a file from
		// this download.
		doc.delete();
		try {
			openResource("pdf", "http://127.0.0.1:" + cut.getAddress().getPort() + "/doc/cut.pdf");
			waitFor("download failed", () -> "下载失败!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Stopped in finally so the port is released even when the toast never comes.
			cut.stop(0);
		}
		// The failure toast alone is not enough: the partial file must also be gone.
		assertFalse(doc.exists());
	}
}
