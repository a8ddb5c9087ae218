/*
 * Robolectric tests for ExamCatalogActivity, the exam tab, against the test server. Top-level
 * catalogs are shown as sections inside the list's second adapter item, each with a title, an exam
 * count and a grid of child catalogs; sections() reaches that container. Loaded catalogs are kept
 * in GlobalData.listExamCatalog, which @Before empties so each test starts with a first load, and
 * reopening the screen reuses them without a server call. The tests also check pull-to-refresh,
 * overlapping loads, the search and navigation buttons, double back to exit and a failed load.
 */
package com.mirerio.mixmic.activity.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.main.SearchActivityV2;
import com.mirerio.mixmic.activity.qr.CaptureActivity;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The exam tab: catalogs with counts, their children, search and the other buttons. */
public class ExamCatalogActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private ExamCatalogActivity screen;

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		// Without this, catalogs kept by an earlier test would be shown at once and no load would
		// take place.
		GlobalData.listExamCatalog.clear();
	}

	private void open() {
		screen = Robolectric.buildActivity(ExamCatalogActivity.class).setup().get();
	}

	private LinearLayout sections() {
		PullRefreshListView list = screen.findViewById(R.id.list_exam_catalog);
		// Position 1 of the HeaderViewListAdapter holds the container of catalog sections, one
		// child view per top-level catalog.
		return ((HeaderViewListAdapter) list.getAdapter()).getView(1, null, list).findViewById(R.id.layout_container_menu);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private Intent next(Class<?> cls) {
		// Takes the next started activity off the application's queue, so successive calls check
		// navigations in the order they happened.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void catalogsShowCountsAndChildrenAndOpenTheirExams() {
		open();
		waitFor("sections", () -> sections().getChildCount() == 3);
		View safety = sections().getChildAt(0);
		assertEquals("安全生产", text(safety, R.id.tv_exam_catalog_name));
		assertEquals("(12)", text(safety, R.id.tv_exam_catalog_count));
		assertEquals("(1)", text(sections().getChildAt(1), R.id.tv_exam_catalog_count));
		GridView grid = safety.findViewById(R.id.gv_exam_catalog);
		// Four grid cells, the fourth being a blank filler that the click on position 3 below
		// shows opens nothing.
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("消防安全", text(grid.getAdapter().getView(0, null, grid), R.id.tv_exam_catalog_name_gridview));
		// The third section has no children, so its grid is hidden.
		assertEquals(View.GONE, sections().getChildAt(2).findViewById(R.id.gv_exam_catalog).getVisibility());

		grid.performItemClick(null, 0, 0);
		Intent list = next(ExamActivityV2.class);
		assertEquals("消防安全", list.getStringExtra("catalogName"));
		assertEquals("cat-fire", list.getStringExtra("catalogID"));
		grid.performItemClick(null, 3, 3);
		assertNull("the blank filler opens nothing", shadowOf(app).getNextStartedActivity());

		// Clicking a section title opens the exam list of that top-level catalog itself.
		sections().getChildAt(1).findViewById(R.id.layout_exam_catalog_title).performClick();
		assertEquals("cat-mgmt", next(ExamActivityV2.class).getStringExtra("catalogID"));
	}

	@Test
	public void catalogsAreKeptAndPullToRefreshReloadsThemOnce() {
		open();
		waitFor("sections", () -> sections().getChildCount() == 3);
		// Seven catalogs are kept in all, the three top-level ones and their children.
		assertEquals(7, GlobalData.listExamCatalog.size());
		server.sessions.clear();
		open();
		// With sessions cleared any server call would fail, so three sections shown straight away
		// prove the kept catalogs were reused.
		assertEquals("kept catalogs, no call", 3, sections().getChildCount());

		login();
		((PullRefreshListView) screen.findViewById(R.id.list_exam_catalog)).pull2RefreshManually();
		waitFor("reloaded", () -> GlobalData.listExamCatalog.size() == 7 && sections().getChildCount() == 3);
		// Running any tasks still queued on the main looper before the last check makes sure the
		// reload did not add the catalogs a second time.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(7, GlobalData.listExamCatalog.size());
	}

	@Test
	public void reopeningWhileTheFirstLoadRunsShowsEachCatalogOnce() {
		CountDownLatch both = new CountDownLatch(2);
		// The handler counts down, then waits until both screens' requests have arrived (up to
		// five seconds), so the two loads overlap; each returns the same single catalog.
		server.api("Exam.Exam.GetExamCatalogList", r -> {
			both.countDown();
			try {
				both.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Restoring the interrupt flag keeps the interruption visible; the catalog is
				// still returned.
				Thread.currentThread().interrupt();
			}
			JsonObject c = new JsonObject();
			c.addProperty("CatalogID", "cat-safe");
			c.addProperty("CatalogName", "安全生产");
			c.addProperty("ParentID", "");
			c.addProperty("LevelID", 1);
			c.addProperty("ExamCount", 12);
			JsonArray a = new JsonArray();
			a.add(c);
			return a;
		});
		open();
		open();
		waitFor("sections", () -> sections().getChildCount() > 0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// One kept catalog and one section mean the second response did not add to the first.
		assertEquals(1, GlobalData.listExamCatalog.size());
		assertEquals(1, sections().getChildCount());
	}

	@Test
	public void searchBoxAndButtons() {
		open();
		screen.findViewById(R.id.et_keyword).performClick();
		Intent search = next(SearchActivityV2.class);
		// Tapping the search box opens the search screen with an empty keyword; searchtype "2" is
		// what both search entries send.
		assertEquals("", search.getStringExtra("keyword"));
		assertEquals("2", search.getStringExtra("searchtype"));
		screen.findViewById(R.id.btn_widget_search).performClick();
		assertEquals("2", next(SearchActivityV2.class).getStringExtra("searchtype"));
		screen.findViewById(R.id.btn_my_test).performClick();
		next(ExamMyActivity.class);
		screen.findViewById(R.id.btn_main_qr).performClick();
		next(CaptureActivity.class);
		screen.findViewById(R.id.layout_widget_back).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void backTwiceLeavesAndForgetsTheSession() {
		open();
		// The first back press only shows the press-again toast; the second finishes the screen
		// and empties GlobalData.SessionID.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.common_exit_repeat_press), ShadowToast.getTextOfLatestToast());
		assertTrue(!screen.isFinishing());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertEquals("", GlobalData.SessionID);
	}

	@Test
	public void aFailedLoadSaysSo() {
		server.sessions.clear();
		open();
		waitFor("failure toast", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		// A failed first load leaves no sections.
		assertEquals(0, sections().getChildCount());
	}
}
