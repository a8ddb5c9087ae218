/*
 * Tests CourseCatalogActivity, the Study tab. Each test logs in, clears the cached catalog, zone
 * and subscription lists, sets DEFAULT_SHOW_TYPE to 1 and builds the screen, then waits until
 * section cat-safe exists as the sign that catalogs loaded. Sections are looked up by a tag equal
 * to their catalog ID. In browse mode, taps start CourseActivityV2 with catalogName and catalogID
 * extras. The iv_subscribe button toggles a subscribe mode in which taps only select catalogs, and
 * a second press submits the selection and reloads GlobalData.listMySubscribe from the server.
 */
package com.mirerio.mixmic.activity.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.entity.EntitySubscribe;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.LearningServer;

/** The Study tab: catalogs, zones, and the subscribe mode. */
public class CourseCatalogActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private CourseCatalogActivity screen;

	@Before
	public void openStudyTab() {
		Constant.mContext = app;
		login();
		GlobalData.listCourseCatalog.clear();
		GlobalData.listCourseCatalogZhuanqu.clear();
		// A new list object, not a cleared one, so later tests can detect when the screen replaces
		// it.
		GlobalData.listMySubscribe = new ArrayList<>();
		// DEFAULT_SHOW_TYPE is static, so it is set before the activity is built, and every test
		// sets it again.
		CourseCatalogActivity.DEFAULT_SHOW_TYPE = 1;
		screen = Robolectric.buildActivity(CourseCatalogActivity.class).setup().get();
		waitFor("catalog sections", () -> section("cat-safe") != null);
	}

	private View section(String catalogId) {
		// Returns null until the section tagged with that catalog ID has been built.
		return screen.findViewById(R.id.list_course_catalog_fenlei).findViewWithTag(catalogId);
	}

	private static void tap(GridView grid, int position) {
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private static String name(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_exam_catalog_name_gridview)).getText().toString();
	}

	/**
	 * Removes and returns the oldest recorded activity start, or null when nothing was started.
	 */
	private Intent next() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void catalogsAndZonesOpenTheirCourseLists() {
		View mgmt = section("cat-mgmt");
		assertEquals("管理技能", ((TextView) mgmt.findViewById(R.id.tv_course_catalog_name)).getText().toString());
		GridView children = mgmt.findViewById(R.id.gv_course_catalog);
		assertEquals(2, children.getAdapter().getCount());
		assertEquals("沟通技巧", name(children, 1));
		tap(children, 1);
		Intent list = next();
		assertEquals(CourseActivityV2.class.getName(), list.getComponent().getClassName());
		assertEquals("沟通技巧", list.getStringExtra("catalogName"));
		assertEquals("cat-comm", list.getStringExtra("catalogID"));

		// A section title opens its own catalog rather than one of its children.
		mgmt.findViewById(R.id.layout_course_catalog_title).performClick();
		assertEquals("cat-mgmt", next().getStringExtra("catalogID"));

		screen.findViewById(R.id.layout_course_catalog_zhuanqu).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.list_course_catalog_zhuanqu).getVisibility());
		// Zone grids reuse the gv_course_catalog id inside the zone panel.
		GridView zones = screen.findViewById(R.id.list_course_catalog_zhuanqu).findViewById(R.id.gv_course_catalog);
		assertEquals(2, zones.getAdapter().getCount());
		tap(zones, 0);
		list = next();
		assertEquals("新员工专区", list.getStringExtra("catalogName"));
		assertEquals("zone-new", list.getStringExtra("catalogID"));
	}

	@Test
	public void subscribeModeTogglesAndSubmits() {
		GridView children = section("cat-mgmt").findViewById(R.id.gv_course_catalog);
		screen.findViewById(R.id.iv_subscribe).performClick();
		tap(children, 1);
		// A tap in subscribe mode only selects the catalog.
		assertNull("a tap in subscribe mode opens nothing", next());
		// The list reference is kept, so the wait detects the reload by a new object rather than
		// by changed contents.
		ArrayList<EntitySubscribe> shown = GlobalData.listMySubscribe;
		screen.findViewById(R.id.iv_subscribe).performClick();
		waitFor("subscriptions reloaded from the server", () -> GlobalData.listMySubscribe != shown);
		assertEquals(app.getString(R.string.toast_msg_subscribe_success), ShadowToast.getTextOfLatestToast());
		// After submitting cat-comm, the list holds it together with cat-lead and zone-new, each
		// with Type 1.
		assertEquals(3, GlobalData.listMySubscribe.size());
		assertEquals(1, type("cat-comm"));
		assertEquals(1, type("cat-lead"));
		assertEquals(1, type("zone-new"));
		tap(children, 1);
		// After the submit, the screen is back in browse mode, so the same tap opens the course
		// list.
		assertEquals("browsing again after the submit", "cat-comm", next().getStringExtra("catalogID"));
	}

	@Test
	public void failedSubmitSaysSo() {
		GridView children = section("cat-mgmt").findViewById(R.id.gv_course_catalog);
		screen.findViewById(R.id.iv_subscribe).performClick();
		tap(children, 1);
		// Sessions are cleared after selecting, so only the submit is rejected: the failure toast
		// appears and the server's Subscriptions never gain cat-comm.
		server.sessions.clear();
		screen.findViewById(R.id.iv_subscribe).performClick();
		waitFor("failure toast", () -> app.getString(R.string.msg_control_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.data.get("course").getAsJsonArray("Subscriptions").toString().contains("cat-comm"));
	}

	@Test
	public void tappingASubscribedCatalogUnsubscribesIt() {
		GridView children = section("cat-mgmt").findViewById(R.id.gv_course_catalog);
		assertEquals("领导力", name(children, 0));
		screen.findViewById(R.id.iv_subscribe).performClick();
		// In subscribe mode, tapping 领导力, already subscribed as cat-lead, deselects it, so the
		// reloaded list keeps one subscription.
		tap(children, 0);
		screen.findViewById(R.id.iv_subscribe).performClick();
		waitFor("subscriptions reloaded from the server", () -> GlobalData.listMySubscribe.size() == 1);
		assertEquals(0, type("cat-lead"));
		assertFalse(server.data.get("course").getAsJsonArray("Subscriptions").toString().contains("cat-lead"));
	}

	@Test
	public void subscribeButtonBeforeTheCatalogsLoad() {
		// The catalog list request is made to fail with 500, so no sections load before subscribe
		// is pressed; the test expects curSubscribeStatus to read 2 in that state.
		server.api("Course.Course.GetRecommendCatalogList", r -> {
			throw new LearningServer.Fail(500, "服务器错误");
		});
		screen = Robolectric.buildActivity(CourseCatalogActivity.class).setup().get();
		waitFor("failure toast", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		screen.findViewById(R.id.iv_subscribe).performClick();
		assertEquals(2, screen.curSubscribeStatus);
	}

	private static int type(String catalogId) {
		// Returns the Type of the first subscription for the catalog, or 0 when there is none, so
		// a removed subscription also reads 0.
		for (EntitySubscribe s : new ArrayList<>(GlobalData.listMySubscribe))
			if (s.CatalogID.equals(catalogId))
				return s.Type;
		return 0;
	}
}
