/*
 * Tests CourseActivityV2 against the LearningServer after logging in and fetching the course
 * catalog through ManagerCourse. Each test picks the screen's mode with intent extras and waits
 * for the list to settle. The modes are a catalog name and ID, the recommended-filter name, a
 * pipe-separated relationCourseList, or the boolean gwjfkc. Rows are read from the adapter wrapped
 * by the list's header adapter, so row indexes start at the first course, while item clicks must
 * add getHeaderViewsCount. Tests that need other data edit server.data in place before opening,
 * through fillPageTwo and completeSection.
 */
package com.mirerio.mixmic.activity.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.HttpUtil;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** The course list, opened from the catalogs, Today's links and an exam. */
public class CourseActivityV2Test extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private CourseActivityV2 screen;

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		// Cleared first, so courses cached by an earlier test are not mixed into this fetch.
		GlobalData.listCourse.clear();
		assertEquals("success", ManagerCourse.GetCourseCatlog(app, 1, true));
	}

	private void open(String... extras) {
		Intent i = new Intent(app, CourseActivityV2.class);
		// Extras come as key/value pairs: open("catalogName", "管理技能", "catalogID", "cat-mgmt")
		// puts two string extras, and an odd count indexes past the end of the array.
		for (int k = 0; k < extras.length; k += 2)
			i.putExtra(extras[k], extras[k + 1]);
		screen = Robolectric.buildActivity(CourseActivityV2.class, i).setup().get();
	}

	private PullRefreshListView list() {
		return screen.findViewById(R.id.list_course);
	}

	private ListAdapter rows() {
		// The list carries header and footer views, so its adapter is a HeaderViewListAdapter;
		// unwrapping it gives positions counted from the first course.
		return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private String text(int row, int id) {
		// A fresh row view is built on each call instead of reading an on-screen child, so rows
		// scrolled out of view can be read too.
		return ((TextView) rows().getView(row, null, list()).findViewById(id)).getText().toString();
	}

	private void waitRows(int n) {
		waitFor(n + " rows", () -> rows().getCount() == n);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private void pick(int gridId, int position) {
		GridView g = screen.findViewById(gridId);
		// The built cell, its position and the position as id stand in for a user tap on that
		// cell.
		g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
	}

	private int row(String courseName) {
		for (int i = 0; i < rows().getCount(); i++)
			if (text(i, R.id.txt_course_item_title).equals(courseName))
				return i;
		// Fails the test when no row carries that title.
		throw new AssertionError(courseName + " not listed");
	}

	/** 管理技能 holds 11 seed courses; 10 more, older than all but 领导力提升, make 21: it opens page two. */
	private static void fillPageTwo() {
		JsonArray courses = server.data.get("course").getAsJsonArray("Courses");
		JsonObject model = null;
		for (JsonElement e : courses)
			if (e.getAsJsonObject().get("CourseID").getAsString().equals("c-109"))
				model = e.getAsJsonObject();
		for (int i = 1; i <= 10; i++) {
			JsonObject c = model.deepCopy();
			c.addProperty("CourseID", "c-page-" + i);
			c.addProperty("CourseName", "分页课程" + i);
			c.addProperty("AddTime", String.format("2026-01-%02d 08:00:00", 12 + i));
			courses.add(c);
		}
	}

	@Test
	public void catalogListPagesAndOpensACourse() {
		fillPageTwo();
		open("catalogName", "管理技能", "catalogID", "cat-mgmt");
		// Twenty rows means a full first page has loaded.
		waitRows(20);
		assertEquals("管理技能", ((TextView) screen.findViewById(R.id.txt_widget_btn_back)).getText().toString());
		assertEquals("新任经理必修", text(0, R.id.txt_course_item_title));
		int comm = row("高效沟通技巧");
		assertEquals("66%已学习", text(comm, R.id.txt_course_item_schedule));
		assertEquals("管理技能/沟通技巧", text(comm, R.id.txt_course_item_time));

		// mEndRootView is the list footer; clicking it asks for the next page.
		list().mEndRootView.performClick();
		waitRows(21);
		assertEquals("领导力提升", text(20, R.id.txt_course_item_title));

		// The first course row sits at index getHeaderViewsCount(); opening it must pass the
		// catalog ID on and set c-111 as the current course.
		list().performItemClick(null, list().getHeaderViewsCount(), 0);
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(CourseInfoActivityV3.class.getName(), info.getComponent().getClassName());
		assertEquals("cat-mgmt", info.getStringExtra("catalogID"));
		assertEquals("c-111", GlobalData.curCourseID);
	}

	@Test
	public void failedLoadMoreAsksForTheSamePageAgain() {
		fillPageTwo();
		open("catalogName", "管理技能", "catalogID", "cat-mgmt");
		waitRows(20);
		// With the sessions gone, the next request is rejected. After a fresh login, the same
		// footer click must fetch page two again, not skip ahead, so row 20 is 领导力提升.
		server.sessions.clear();
		list().mEndRootView.performClick();
		waitFor("failure toast", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		login();
		list().mEndRootView.performClick();
		waitRows(21);
		assertEquals("领导力提升", text(20, R.id.txt_course_item_title));
	}

	@Test
	public void filterPanelNarrowsSortsAndResets() {
		open("catalogName", "管理技能", "catalogID", "cat-mgmt");
		waitRows(11);
		click(R.id.btn_widget_filter);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_filter_condition).getVisibility());
		pick(R.id.gv_filter_filter, 1);
		pick(R.id.gv_filter_order, 1);
		GridView catalogs = screen.findViewById(R.id.gv_filter_catalog);
		// The catalog grid holds three entries here, and index 1 is 领导力, as the selected-catalog
		// text confirms.
		assertEquals(3, catalogs.getAdapter().getCount());
		pick(R.id.gv_filter_catalog, 1);
		assertEquals("领导力", ((TextView) screen.findViewById(R.id.tv_selected_catalog)).getText().toString());
		click(R.id.btn_confirm);
		// Confirming closes the panel and reloads with the picked filter, order and catalog,
		// leaving two courses in the asserted order.
		waitRows(2);
		assertEquals(View.GONE, screen.findViewById(R.id.layout_filter_condition).getVisibility());
		assertEquals("团队管理入门", text(0, R.id.txt_course_item_title));
		assertEquals("领导力提升", text(1, R.id.txt_course_item_title));

		click(R.id.btn_widget_filter);
		// Reset restores the catalog the screen was opened with, and confirming again brings back
		// all 11 rows.
		click(R.id.btn_reset);
		assertEquals("管理技能", ((TextView) screen.findViewById(R.id.tv_selected_catalog)).getText().toString());
		click(R.id.btn_confirm);
		waitRows(11);
		assertEquals("新任经理必修", text(0, R.id.txt_course_item_title));
	}

	@Test
	public void todaysRecommendedLinkFixesFilterAndSort() {
		// Opening with the recommended-filter label as catalogName and no catalogID fixes the
		// filter, so the filter button is hidden and the first row shows the recommend badge.
		open("catalogName", app.getString(R.string.course_menu_filter_item_course_recommend));
		waitRows(5);
		assertEquals(View.GONE, screen.findViewById(R.id.btn_widget_filter).getVisibility());
		assertEquals("团队管理入门", text(0, R.id.txt_course_item_title));
		assertEquals(View.VISIBLE, rows().getView(0, null, list()).findViewById(R.id.txt_course_item_recommend).getVisibility());
		assertEquals("产品基础知识", text(1, R.id.txt_course_item_title));
	}

	@Test
	public void examRelatedCoursesOnly() {
		// relationCourseList is a pipe-separated list of course IDs; only those courses are
		// listed, and the back title falls back to the generic course title.
		open("relationCourseList", "c-104|c-113");
		waitRows(2);
		assertEquals(app.getString(R.string.common_back_title_course), ((TextView) screen.findViewById(R.id.txt_widget_btn_back)).getText().toString());
		assertEquals("消防安全常识", text(0, R.id.txt_course_item_title));
		assertEquals("会议组织与主持", text(1, R.id.txt_course_item_title));
	}

	@Test
	public void noMatchShowsTheEmptyView() {
		// An ID that matches no course yields no rows, so the empty view shows and the list is
		// hidden.
		open("relationCourseList", "c-unknown");
		waitFor("empty view", () -> screen.findViewById(R.id.layout_no_result).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list().getVisibility());
	}

	@Test
	public void scoreModeShowsBeansAndFiltersByPassStatus() {
		// The section is completed before opening, so c-102 already counts as passed when the
		// score mode loads.
		completeSection("c-102", "c-102-s2");
		Intent i = new Intent(app, CourseActivityV2.class);
		// gwjfkc is a boolean extra, so open(), which only puts strings, cannot be used.
		i.putExtra("gwjfkc", true);
		screen = Robolectric.buildActivity(CourseActivityV2.class, i).setup().get();
		waitRows(3);
		// Earned beans load asynchronously and are expected to start with 4, with the upper limit
		// text containing 20.
		waitFor("beans", () -> ((TextView) screen.findViewById(R.id.txt_score_huode)).getText().toString().startsWith("4"));
		assertTrue(((TextView) screen.findViewById(R.id.txt_score_shangxian)).getText().toString().contains("20"));
		assertEquals(View.VISIBLE, rows().getView(row("领导力提升"), null, list()).findViewById(R.id.iv_zx).getVisibility());
		click(R.id.btn_widget_filter);
		// Index 1 of the pass-status grid narrows the list to the single completed course.
		pick(R.id.gv_filter_passstatus, 1);
		click(R.id.btn_confirm);
		waitRows(1);
		assertEquals("高效沟通技巧", text(0, R.id.txt_course_item_title));
		assertEquals(View.VISIBLE, rows().getView(0, null, list()).findViewById(R.id.iv_complete).getVisibility());
	}

	@Test
	public void comingBackFromACourseRefreshesItsRow() {
		open("catalogName", "管理技能", "catalogID", "cat-mgmt");
		waitRows(11);
		studyAndComeBack(row("时间管理"));
	}

	/** Opens the row's course, studies it in the web player and comes back. */
	private void studyAndComeBack(int row) {
		// Precondition: the row starts at 0%. row is an adapter index, so the header count is
		// added for the click. The started intent builds a CourseInfoActivityV3, which is expected
		// to load c-105 into GlobalData.curCourseInfo.
		assertEquals("0%已学习", text(row, R.id.txt_course_item_schedule));
		list().performItemClick(null, row + list().getHeaderViewsCount(), row);
		Intent intent = shadowOf(app).getNextStartedActivity();
		ActivityController<CourseInfoActivityV3> info = Robolectric.buildActivity(CourseInfoActivityV3.class, intent).setup();
		waitFor("course info", () -> GlobalData.curCourseInfo != null && "c-105".equals(GlobalData.curCourseInfo.getCourseID()));
		// The web player page is requested directly over HTTP and must name the course; after this
		// request the row is expected to reach 100%.
		assertTrue(HttpUtil.getWebContent(coursePage("c-105")).contains("时间管理"));
		// Pause, stop and destroy follow the order of leaving the screen, and returning from it is
		// what should trigger the row refresh.
		info.pause().stop().destroy();
		waitFor("the row refreshed", () -> text(row, R.id.txt_course_item_schedule).equals("100%已学习"));
	}

	static String coursePage(String courseId) {
		try {
			// Built from the logged-in member's IDs; RealName is URL-encoded as UTF-8 because it
			// can hold non-ASCII characters.
			return server.url() + "study/lmsv2/mobilecourseredirect.aspx?client=android&courseid=" + courseId + "&memberid="
					+ GlobalData.MemberId + "&customerid=" + GlobalData.CustomerID + "&realname=" + URLEncoder.encode(GlobalData.RealName, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			// Every JVM must support UTF-8, so this branch only wraps a checked exception.
			throw new AssertionError(e);
		}
	}

	/** Marks a section of the seed member's course as completed on the server. */
	static void completeSection(String courseId, String sectionId) {
		// Looks for the record of that section belonging to member m-1001 and marks it completed.
		// If there is none, it appends a completed record with zero run time and location.
		// courseId is used only for the new record.
		JsonArray recs = server.data.get("course").getAsJsonArray("SectionRecords");
		for (JsonElement e : recs)
			if (e.getAsJsonObject().get("SectionID").getAsString().equals(sectionId) && e.getAsJsonObject().get("MemberID").getAsString().equals("m-1001")) {
				e.getAsJsonObject().addProperty("RunStatus", "completed");
				// Only the first matching record is changed.
				return;
			}
		JsonObject rec = new JsonObject();
		rec.addProperty("MemberID", "m-1001");
		rec.addProperty("CourseID", courseId);
		rec.addProperty("SectionID", sectionId);
		rec.addProperty("RunTime", 0);
		rec.addProperty("Location", 0);
		rec.addProperty("RunStatus", "completed");
		rec.addProperty("StudyTime", "2026-12-01 08:00:00");
		recs.add(rec);
	}
}
