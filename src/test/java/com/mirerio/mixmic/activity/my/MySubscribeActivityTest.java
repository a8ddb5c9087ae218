/*
 * Checks the subscriptions screen against the test server after a login, with the global
 * subscription list emptied so that only this screen's own load can fill the grids. Each tab hosts
 * its own GridView, so `grid` looks it up inside that tab's container, and `item`, `name` and
 * `tap` build row views straight from the adapter. The edit test submits a change and then checks
 * the result two ways: it polls the reloaded `GlobalData.listMySubscribe` through `type`, and it
 * asks the service again through `subscribedToday` for the courses Today would list.
 */
package com.mirerio.mixmic.activity.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.course.CourseActivityV2;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** My subscriptions, opened from Today or the My tab with no extras. */
public class MySubscribeActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private MySubscribeActivity screen;

	@Before
	public void open() {
		// The static context has to point at this test's application before `login()` and the
		// activity build, because both run with it.
		Constant.mContext = app;
		login();
		// Emptying the list first means the wait below passes only on rows this activity loaded,
		// not on rows a previous test left behind.
		GlobalData.listMySubscribe = new ArrayList<>();
		screen = Robolectric.buildActivity(MySubscribeActivity.class).setup().get();
		// The first tab's grid must hold exactly one catalog before any test runs, so every test
		// starts from the same loaded state.
		waitFor("subscriptions", () -> grid(R.id.list_course_catalog_fenlei) != null && grid(R.id.list_course_catalog_fenlei).getAdapter().getCount() == 1);
	}

	/**
	 * Both tabs reuse the same GridView id, so the search starts from the given tab container to
	 * get the right grid.
	 */
	private GridView grid(int list) {
		return screen.findViewById(list).findViewById(R.id.gv_course_catalog);
	}

	/**
	 * This returns a fresh row view from the adapter, not a laid-out child, so it works before
	 * layout. Each call reflects the adapter's state at that moment, which is why the mark is read
	 * again after the tap.
	 */
	private static View item(GridView g, int position) {
		return g.getAdapter().getView(position, null, g);
	}

	private static String name(GridView g, int position) {
		return ((TextView) item(g, position).findViewById(R.id.tv_exam_catalog_name_gridview)).getText().toString();
	}

	/**
	 * The fresh row view is passed as the clicked view, and the position is passed as both
	 * position and id.
	 */
	private static void tap(GridView g, int position) {
		g.performItemClick(item(g, position), position, position);
	}

	@Test
	public void twoTabsListTheSubscribedCatalogsAndOpenTheirCourses() {
		GridView catalogs = grid(R.id.list_course_catalog_fenlei);
		assertEquals("领导力", name(catalogs, 0));
		// Clicking the zone header makes the second list visible, which the assertion below
		// depends on.
		screen.findViewById(R.id.layout_course_catalog_zhuanqu).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.list_course_catalog_zhuanqu).getVisibility());
		GridView zones = grid(R.id.list_course_catalog_zhuanqu);
		assertEquals(1, zones.getAdapter().getCount());
		assertEquals("新员工专区", name(zones, 0));

		tap(catalogs, 0);
		// Tapping a catalog starts the course list screen, and it must carry that catalog's name
		// and ID as extras.
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(CourseActivityV2.class.getName(), list.getComponent().getClassName());
		assertEquals("领导力", list.getStringExtra("catalogName"));
		assertEquals("cat-lead", list.getStringExtra("catalogID"));
	}

	@Test
	public void editTogglesAndDoneSubmitsSoTodayFollows() {
		// Four courses are listed before the edit, which gives a baseline for the shorter list
		// checked at the end.
		assertEquals(4, subscribedToday().size());
		TextView edit = screen.findViewById(R.id.txt_widget_btn_collection);
		edit.performClick();
		assertEquals(app.getString(R.string.btn_edit_complete), edit.getText().toString());
		GridView catalogs = grid(R.id.list_course_catalog_fenlei);
		// In edit mode a subscribed catalog starts unmarked, and tapping it shows the mark.
		assertEquals("subscribed: not marked", View.GONE, item(catalogs, 0).findViewById(R.id.iv_select).getVisibility());
		tap(catalogs, 0);
		assertEquals(View.VISIBLE, item(catalogs, 0).findViewById(R.id.iv_select).getVisibility());
		edit.performClick();
		assertEquals(app.getString(R.string.btn_edit), edit.getText().toString());
		// The second click on edit submits the change. The poll waits for the reload: the led
		// catalog ends at Type 0, or is gone (`type` also returns 0), and the zone ends at Type 1.
		waitFor("reloaded after submit", () -> type("cat-lead") == 0 && type("zone-new") == 1);
		assertEquals(0, grid(R.id.list_course_catalog_fenlei).getAdapter().getCount());

		ArrayList<String> today = new ArrayList<>();
		for (EntityCourseNew c : subscribedToday())
			today.add(c.getCourseID());
		// Only these two courses remain on Today, in this order, once the catalog is unsubscribed.
		assertEquals("[c-112, c-111]", today.toString());
	}

	@Test
	public void editAfterAFailedLoad() {
		// With no sessions the server refuses the load, so the activity rebuilt below hits the
		// failure path.
		server.sessions.clear();
		GlobalData.listMySubscribe = new ArrayList<>();
		screen = Robolectric.buildActivity(MySubscribeActivity.class).setup().get();
		waitFor("failure", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		TextView edit = screen.findViewById(R.id.txt_widget_btn_collection);
		edit.performClick();
		// Edit mode still toggles even though nothing was loaded.
		assertEquals(app.getString(R.string.btn_edit_complete), edit.getText().toString());
	}

	private ArrayList<EntityCourseNew> subscribedToday() {
		// The service is called directly with 7 and 5. The assertion requires "success", and the
		// method returns the global list that the call fills.
		assertEquals("success", ManagerCourse.GetSubscribeCourseList(app, 7, 5, "", ""));
		return GlobalData.listSubscribeCourse;
	}

	private static int type(String catalogId) {
		// The loop runs over a copy so a reload that replaces or changes the list mid-poll cannot
		// disturb it. A catalog that is missing yields 0.
		for (com.mirerio.mixmic.entity.EntitySubscribe s : new ArrayList<>(GlobalData.listMySubscribe))
			if (s.CatalogID.equals(catalogId))
				return s.Type;
		return 0;
	}
}
