/*
 * Drives SearchActivityV2 against the JSON data in server.data. Each test first adds courses,
 * exams or document settings, opens the screen with a searchtype extra ("1" for courses and exams,
 * "3" for documents), types a keyword and clicks search. It then waits until the pull-refresh
 * list's header and footer stop showing their busy labels. The helpers count result rows without
 * the header and footer, read course names from the adapter and row texts from the views on
 * screen, and hold a server reply on two latches so a test can act between the request and the
 * reply. Pages hold 20 results.
 */
package com.mirerio.mixmic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.course.Node;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SearchActivityV2Test extends ServerTestBase {

	/**
	 * The Robolectric application, used as Constant.mContext, for strings and for reading the
	 * activities that were started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Constant.mContext = app;
		login();
		// The catalog trees and result lists live statically in GlobalData, so they are reset to
		// keep one test's tree or results out of the next.
		GlobalData.treeAdapter = null;
		GlobalData.treeAdapterDocument = null;
		GlobalData.listCourseSearch.clear();
		GlobalData.listExamDoing.clear();
		// the Today tab, which opens the search, has loaded the catalog tree
		assertEquals("success", ManagerCourse.GetCourseCatlog(app, 1, true));
	}

	@Test
	public void emptyKeywordSearchesNothing() {
		SearchActivityV2 a = open("1");
		// An empty-keyword search has no busy label to wait on, so the test sleeps for a second,
		// runs what is queued on the main looper, and still expects no rows.
		sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count(a));
	}

	@Test
	public void coursesByKeywordPageByPageAndAResultOpensTheCourse() {
		// rand makes the keyword unique, so courses that earlier tests added to the shared server
		// data never match this search.
		String kw = "课" + rand();
		JsonArray courses = addCourses(kw);
		SearchActivityV2 a = open("1");
		search(a, kw);
		// 22 courses match and the first page holds 20. kw-22 is first because addCourses gives
		// higher numbers later add times and the default order puts the newest first.
		assertEquals(20, count(a));
		assertEquals(kw + "-22", rows(a, R.id.txt_course_item_title).get(0));
		loadMore(a);
		// The second page brings the last 2, so 20 + 2 = 22; a third load-more adds nothing
		// because no more courses match.
		assertEquals(22, count(a));
		loadMore(a);
		assertEquals(22, count(a));
		for (String t : titles(a))
			assertTrue(t, t.startsWith(kw));

		// Position 0 is the list header, so position 1 is the first result, kw-22, and that is the
		// course the click must set as GlobalData.curCourseID.
		list(a).performItemClick(list(a).getChildAt(1), 1, 1);
		assertEquals(CourseInfoActivityV3.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(find(courses, "CourseName", kw + "-22").get("CourseID").getAsString(), GlobalData.curCourseID);
	}

	@Test
	public void failedLoadMoreAsksForTheSamePageAgain() {
		String kw = "页" + rand();
		addCourses(kw);
		SearchActivityV2 a = open("1");
		search(a, kw);
		// Dropping every server session makes the next page request fail while the screen still
		// holds page one.
		server.sessions.clear();
		loadMore(a);
		assertEquals(app.getString(R.string.msg_load_failed), ShadowToast.getTextOfLatestToast());
		// Still 20 rows after the failure. After a fresh login the next load-more brings exactly
		// the last 2, so the failed attempt did not move the page on.
		assertEquals(20, count(a));
		login();
		loadMore(a);
		assertEquals(22, count(a));
	}

	@Test
	public void examsByKeywordPageByPageAndAResultOpensTheExam() {
		String kw = "考" + rand();
		JsonArray exams = server.data.get("exam").getAsJsonArray("Exams");
		JsonObject model = find(exams, "TestingID", "t-fire-01");
		// Makes 22 copies of an existing exam. Names and exam numbers use two-digit counters
		// (kw-01 to kw-22), but TestingIDs use the plain number (t-kw-1).
		for (int i = 1; i <= 22; i++) {
			JsonObject e = model.deepCopy();
			e.addProperty("TestingID", "t-" + kw + "-" + i);
			e.addProperty("ExamNo", String.format("KS%s%02d", kw, i));
			e.addProperty("TestingName", String.format("%s-%02d", kw, i));
			exams.add(e);
		}
		SearchActivityV2 a = open("1");
		// Opening the condition filter and choosing exams switches what is searched; the condition
		// label must then read the exam label before the search runs.
		a.findViewById(R.id.layout_condition_filter).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_search_items).getVisibility());
		a.findViewById(R.id.btn_study_serach_exam).performClick();
		assertEquals("考试", ((TextView) a.findViewById(R.id.tv_condition)).getText().toString());
		search(a, kw);
		assertEquals(20, count(a));
		assertEquals(kw + "-01", rows(a, R.id.txt_exam_name).get(0));
		loadMore(a);
		assertEquals(22, count(a));

		list(a).performItemClick(list(a).getChildAt(1), 1, 1);
		assertEquals(ExamDetailActivityV2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The first row is named kw-01, but its ID uses the unpadded counter, so
		// GlobalData.curExamID must be t-kw-1.
		assertEquals("t-" + kw + "-1", GlobalData.curExamID);
	}

	@Test
	public void courseFiltersSortsAndCatalogRunTheSearchAgain() {
		String kw = "筛" + rand();
		JsonArray courses = server.data.get("course").getAsJsonArray("Courses");
		JsonArray comments = server.data.get("course").getAsJsonArray("Comments");
		// name, AddTime, StudyCount, recommended, catalog, comment score
		Object[][] rows = { { "A", "2026-01-01", 5, 1, "cat-lead", 8 }, { "B", "2026-03-01", 50, 0, "cat-comm", 2 },
				{ "C", "2026-02-01", 20, 1, "cat-fire", 6 }, { "D", "2026-04-01", 1, 0, "cat-prod-intro", 10 } };
		List<JsonObject> mine = new ArrayList<>();
		for (Object[] r : rows) {
			// Each course is a copy of c-101 with a fresh ID and the row's values. Each also gets
			// one comment from another member, whose Score is the appraisal value that the sort
			// check below orders by.
			JsonObject c = course(kw + r[0], r[1] + " 08:00:00", (Integer) r[2], (Integer) r[3], (String) r[4]);
			courses.add(c);
			mine.add(c);
			JsonObject cm = new JsonObject();
			cm.add("CourseID", c.get("CourseID"));
			cm.addProperty("MemberID", "m-1002");
			cm.addProperty("Score", (Integer) r[5]);
			cm.addProperty("Comment", "好");
			cm.addProperty("AddTime", "2026-11-01 08:00:00");
			comments.add(cm);
		}
		SearchActivityV2 a = open("1");
		search(a, kw);
		// The default order is AddTime, newest first; the months in rows give D, B, C, A.
		assertEquals(names(kw, "D", "B", "C", "A"), titles(a));

		a.findViewById(R.id.layout_course_filter).performClick();
		// Only A and C have recommended set to 1, and they keep the newest-first order, so C comes
		// before A.
		a.findViewById(R.id.btn_course_filter_recommend).performClick();
		done(a);
		assertEquals(names(kw, "C", "A"), titles(a));
		a.findViewById(R.id.layout_course_filter).performClick();
		a.findViewById(R.id.btn_course_filter_all).performClick();
		done(a);
		assertEquals(4, titles(a).size());

		int[] sorts = { R.id.btn_course_sort_appraise_asc, R.id.btn_course_sort_appraise_desc, R.id.btn_course_sort_studentcount_asc,
				R.id.btn_course_sort_studentcount_desc, R.id.btn_course_sort_release_asc, R.id.btn_course_sort_release_desc };
		// Each sort button's expected order is worked out from rows through the button's own
		// label. A label with the appraisal word sorts by comment score, a label with the
		// headcount word sorts by StudyCount, and any other label sorts by AddTime. A label
		// meaning highest, most or newest reverses the order. For example, appraisal highest-first
		// on scores 8, 2, 6, 10 gives D, A, C, B.
		for (int id : sorts) {
			a.findViewById(R.id.layout_course_sort).performClick();
			Button b = a.findViewById(id);
			b.performClick();
			String label = b.getText().toString();
			Comparator<Object[]> by = label.contains("评价") ? Comparator.comparingInt(r -> (Integer) r[5])
					: label.contains("人数") ? Comparator.comparingInt(r -> (Integer) r[2]) : Comparator.comparing(r -> (String) r[1]);
			if (label.contains("最高") || label.contains("最多") || label.contains("最新"))
				by = by.reversed();
			// clone copies the outer array, so rows keeps its original order for the later rounds
			// while sorted is reordered.
			Object[][] sorted = rows.clone();
			Arrays.sort(sorted, by);
			List<String> expected = new ArrayList<>();
			for (Object[] r : sorted)
				expected.add(kw + r[0]);
			done(a);
			assertEquals(label, expected, titles(a));
		}

		a.findViewById(R.id.layout_course_types).performClick();
		ListView tree = a.findViewById(R.id.list_course_menu_types);
		waitFor("the catalog tree", () -> tree.getAdapter() != null && tree.getAdapter().getCount() > 1);
		// Holds the last position whose node value is cat-mgmt; it stays -1 if the catalog tree
		// lacks that node.
		int pos = -1;
		for (int i = 0; i < tree.getAdapter().getCount(); i++)
			if ("cat-mgmt".equals(((Node) tree.getAdapter().getItem(i)).getValue()))
				pos = i;
		assertTrue("管理技能 in the tree", pos >= 0);
		// A null view is passed because the tree's item listener is only expected to need the
		// position.
		tree.performItemClick(null, pos, pos);
		done(a);
		// 管理技能 holds 领导力 (A) and 沟通技巧 (B)
		assertEquals(names(kw, "B", "A"), titles(a));
	}

	@Test
	public void noResultShowsTheEmptyView() {
		SearchActivityV2 a = open("1");
		search(a, "无此课程" + rand());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_no_result).getVisibility());
		assertEquals(View.GONE, list(a).getVisibility());
	}

	@Test
	public void failedSearchAndNoNetworkShowToasts() {
		SearchActivityV2 a = open("1");
		// An unknown session ID makes the server reject the search, which must show the
		// load-failed toast and leave the list empty.
		GlobalData.SessionID = "expired-" + rand();
		search(a, "管理");
		assertEquals(app.getString(R.string.msg_load_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(a));

		login();
		// With no active network the search must stop with the network-error toast and still show
		// no rows.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search(a, "管理");
		assertEquals(app.getString(R.string.common_network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(a));
	}

	@Test
	public void cancellingALockedDocumentTypeKeepsTheTypeBefore() {
		// Giving document catalog dc-1 an access code makes choosing that type ask for a password.
		find(server.data.get("course").getAsJsonArray("DocumentCatalogs"), "DocumentID", "dc-1").addProperty("AccessCode", "1234");
		SearchActivityV2 a = open("3");
		search(a, "");
		// An empty keyword lists every document of the test data, six in all.
		assertEquals(6, count(a));
		a.findViewById(R.id.layout_document_types).performClick();
		ListView tree = a.findViewById(R.id.list_document_menu_types);
		waitFor("the document types", () -> tree.getAdapter() != null && tree.getAdapter().getCount() > 1);
		int locked = position(tree, "dc-1");
		tree.performItemClick(null, locked, locked);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_document_info_password).getVisibility());
		a.findViewById(R.id.btn_document_info_cancelpassword).performClick();

		// A sort change runs the search again. It must still use the type in force before the
		// cancelled choice, which means all six rows and the types label still at its default
		// text.
		a.findViewById(R.id.layout_document_sort).performClick();
		a.findViewById(R.id.btn_document_sort_release_desc).performClick();
		done(a);
		assertEquals(6, count(a));
		assertEquals("分类", ((TextView) a.findViewById(R.id.tv_document_types)).getText().toString());
	}

	@Test
	public void documentDownloadCutByTheNetworkKeepsNoFileAndFails() throws Exception {
		// The handbook download is held at the server, so the network can be cut while the request
		// is in flight.
		CountDownLatch[] held = hold("doc/handbook.pdf");
		SearchActivityV2 a = openHandbook();
		documentRow(a).findViewById(R.id.img_document_item_open_download_file).performClick();
		assertTrue(held[0].await(10, TimeUnit.SECONDS));
		// The network is marked as gone first, and only then is the held reply let go.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		held[1].countDown();
		waitFor("the download", () -> ShadowToast.getLatestToast() != null);
		assertEquals("handbook.pdf下载失败!", ShadowToast.getTextOfLatestToast());
		// After the failure neither the finished file nor the partial .tmp file may remain in the
		// document folder.
		assertFalse(new File(ConfigUtil.GetDocumentAbsPath() + "handbook.pdf").exists());
		assertFalse(new File(ConfigUtil.GetDocumentAbsPath() + "handbook.pdf.tmp").exists());
	}

	@Test
	public void pausedDocumentDownloadStopsReading() throws Exception {
		CountDownLatch[] held = hold("doc/handbook.pdf");
		SearchActivityV2 a = openHandbook();
		View row = documentRow(a);
		row.findViewById(R.id.img_document_item_open_download_file).performClick();
		assertTrue(held[0].await(10, TimeUnit.SECONDS));
		row.findViewById(R.id.img_document_item_download_pause).performClick();
		held[1].countDown();
		// the main looper stays paused: a download read to its end shows its file before onCancelled deletes it
		File file = new File(ConfigUtil.GetDocumentAbsPath() + "handbook.pdf");
		// For two seconds, checked every 20 ms, the finished file must never appear while the main
		// looper is not run.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; sleep(20))
			assertFalse("read to the end after pause", file.exists());
		// Running the main looper now lets the pause handling finish, so the row must show its
		// open/download icon again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_document_item_open_download_file).getVisibility());
	}

	@Test
	public void pauseOnALeftoverPartialDocumentResetsTheRow() throws IOException {
		// A leftover partial file makes the row open showing download progress. Pausing must then
		// reset the row and delete the file.
		File tmp = new File(ConfigUtil.GetDocumentAbsPath() + "handbook.pdf.tmp");
		SearchActivityV2 a = openHandbook(tmp);
		View row = documentRow(a);
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_document_item_download_info).getVisibility());
		row.findViewById(R.id.img_document_item_download_pause).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_document_item_open_download_file).getVisibility());
		assertFalse(tmp.exists());
	}

	private SearchActivityV2 open(String type) {
		// The keyword extra is empty; the searchtype extra chooses what is searched.
		Intent intent = new Intent(app, SearchActivityV2.class).putExtra("keyword", "").putExtra("searchtype", type);
		return Robolectric.buildActivity(SearchActivityV2.class, intent).setup().get();
	}

	private static void search(SearchActivityV2 a, String keyword) {
		((EditText) a.findViewById(R.id.et_search_keyword)).setText(keyword);
		// Clicking search only starts the load, so done waits for it.
		a.findViewById(R.id.btn_search).performClick();
		done(a);
	}

	private static void loadMore(SearchActivityV2 a) {
		// mEndRootView is the list's footer; clicking it asks for the next page, and done then
		// waits for that load.
		list(a).mEndRootView.performClick();
		done(a);
	}

	/** Waits until the list has neither a refresh nor a load-more running. */
	private static void done(SearchActivityV2 a) {
		ListView l = list(a);
		// The header's first child is the refresh label and the footer's first child is the load
		// label; the wait ends once neither shows its busy text.
		TextView head = (TextView) ((ViewGroup) l.getAdapter().getView(0, null, l)).getChildAt(0);
		TextView end = (TextView) ((ViewGroup) list(a).mEndRootView).getChildAt(0);
		waitFor("the search", () -> !head.getText().toString().equals("正在刷新...") && !end.getText().toString().equals("正在加载..."));
	}

	private static PullRefreshListView list(SearchActivityV2 a) {
		return a.findViewById(R.id.list_search);
	}

	/** Result rows the adapter holds (header and footer excluded). */
	private static int count(SearchActivityV2 a) {
		ListView l = list(a);
		// The adapter count includes header and footer views. With 22 results, one header and one
		// footer, the adapter holds 24, and 24 - 1 - 1 gives 22.
		return l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The course names the result list holds, top to bottom. */
	private static List<String> titles(SearchActivityV2 a) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < count(a); i++)
			out.add(((EntityCourseNew) list(a).getItemAtPosition(i + 1)).getCourseName());
		return out;
	}

	/** The texts of a field in the result rows on screen, top to bottom. */
	private static List<String> rows(SearchActivityV2 a, int id) {
		List<String> out = new ArrayList<>();
		ListView l = list(a);
		for (int i = 0; i < l.getChildCount(); i++) {
			// Only rows on screen are read; views without the field, such as the header and
			// footer, give null and are skipped.
			TextView t = l.getChildAt(i).findViewById(id);
			if (t != null)
				out.add(t.getText().toString());
		}
		return out;
	}

	/** Searches the documents for 员工手册 (handbook.pdf), with neither its file nor a partial one on disk but those given. */
	private SearchActivityV2 openHandbook(File... leftovers) throws IOException {
		// Makes sure the document folder exists and deletes both the finished and the partial
		// file, so the row's start state comes only from the given leftovers.
		FileUtil.InitDefaultDirs();
		new File(ConfigUtil.GetDocumentAbsPath() + "handbook.pdf").delete();
		new File(ConfigUtil.GetDocumentAbsPath() + "handbook.pdf.tmp").delete();
		for (File f : leftovers)
			assertTrue(f.createNewFile());
		SearchActivityV2 a = open("3");
		search(a, "员工手册");
		return a;
	}

	/** The first document row on screen. */
	private static View documentRow(SearchActivityV2 a) {
		ListView l = list(a);
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i).findViewById(R.id.img_document_item_download_pause) != null)
				return l.getChildAt(i);
		throw new AssertionError("no document row");
	}

	private static int position(ListView tree, String value) {
		for (int i = 0; i < tree.getAdapter().getCount(); i++)
			if (value.equals(((Node) tree.getAdapter().getItem(i)).getValue()))
				return i;
		throw new AssertionError("no type " + value);
	}

	/** Holds the server's reply for a path: the first latch opens when the request arrives, the second lets the reply go. */
	private static CountDownLatch[] hold(String path) {
		CountDownLatch[] held = { new CountDownLatch(1), new CountDownLatch(1) };
		// The handler runs on the server's thread. It signals that the request arrived, then
		// blocks until the test counts down the second latch or 10 seconds pass, whichever comes
		// first.
		server.page(path, r -> {
			held[0].countDown();
			try {
				held[1].await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		});
		return held;
	}

	private static List<String> names(String kw, String... suffixes) {
		List<String> out = new ArrayList<>();
		for (String s : suffixes)
			out.add(kw + s);
		return out;
	}

	/** Adds 22 courses named kw-1 to kw-22, newest last, and returns the server's course list. */
	private static JsonArray addCourses(String kw) {
		JsonArray courses = server.data.get("course").getAsJsonArray("Courses");
		for (int i = 1; i <= 22; i++)
			courses.add(course(kw + "-" + i, String.format("2026-12-%02d 08:00:00", i), 0, 1, "cat-lead"));
		return courses;
	}

	private static JsonObject course(String name, String addTime, int studyCount, int recommend, String catalog) {
		// Copies c-101 so every field the screen reads is present, then overrides it with a random
		// ID and the given values; Zones is emptied.
		JsonObject c = find(server.data.get("course").getAsJsonArray("Courses"), "CourseID", "c-101").deepCopy();
		c.addProperty("CourseID", "c-" + UUID.randomUUID());
		c.addProperty("CourseName", name);
		c.addProperty("AddTime", addTime);
		c.addProperty("StudyCount", studyCount);
		c.addProperty("IsRecommend", recommend);
		c.addProperty("CatalogID", catalog);
		c.add("Zones", new JsonArray());
		return c;
	}

	private static JsonObject find(JsonArray a, String key, String value) {
		for (JsonElement e : a)
			if (e.getAsJsonObject().get(key).getAsString().equals(value))
				return e.getAsJsonObject();
		// Throws rather than returning null, so missing test data fails with the key and value
		// that were looked for.
		throw new AssertionError("no " + key + " " + value);
	}

	private static String rand() {
		// The first 6 characters of a random UUID, enough to keep keywords from clashing between
		// tests.
		return UUID.randomUUID().toString().substring(0, 6);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
