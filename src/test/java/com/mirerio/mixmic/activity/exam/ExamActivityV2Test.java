/*
 * Robolectric tests for ExamActivityV2, run against the test server that ServerTestBase provides.
 * Each test logs in first, then open() starts the screen with a catalog name and ID as intent
 * extras and checks its list rows. Rows are read through the wrapped adapter of the
 * PullRefreshListView, so indexes count exams only, not header or footer views. The tests cover a
 * first page of 20, load-more after a failure, opening an exam, the search button, the
 * refresh_exam broadcast and the panel shown when the first load fails.
 */
package com.mirerio.mixmic.activity.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.main.SearchActivityV2;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The exams of one catalog, opened from the exam tab. */
public class ExamActivityV2Test extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private ExamActivityV2 screen;

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
	}

	private void open(String name, String id) {
		Intent i = new Intent(app, ExamActivityV2.class);
		i.putExtra("catalogName", name);
		i.putExtra("catalogID", id);
		// setup() takes the activity through create, start and resume, so the screen is resumed
		// and visible when this returns.
		screen = Robolectric.buildActivity(ExamActivityV2.class, i).setup().get();
	}

	private PullRefreshListView list() {
		return screen.findViewById(R.id.list_exam);
	}

	private ListAdapter rows() {
		// The list's adapter is a HeaderViewListAdapter; unwrapping it gives counts and positions
		// of data rows alone, so row(0) is the first exam whatever headers the list adds.
		return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private View row(int i) {
		// A new view is built on each call (null convertView), so it shows the data as it is at
		// that moment.
		return rows().getView(i, null, list());
	}

	private void waitRows(int n) {
		waitFor(n + " rows", () -> rows().getCount() == n);
	}

	@Test
	public void pagesWithMarksAndOpensAnExam() {
		// 安全生产 lists 12 seed exams; 10 more after KS-018 make 22: page two holds KS-027 and KS-028
		JsonArray exams = server.data.get("exam").getAsJsonArray("Exams");
		// The t-safe-08 record is the template for the extra exams; deepCopy below keeps the seed
		// record itself unchanged.
		JsonObject model = null;
		for (JsonElement e : exams)
			if (e.getAsJsonObject().get("TestingID").getAsString().equals("t-safe-08"))
				model = e.getAsJsonObject();
		// i from 19 to 28 gives ten exams numbered KS-019 to KS-028 through the "KS-0" prefix,
		// taking the catalog past one page of 20.
		for (int i = 19; i <= 28; i++) {
			JsonObject e = model.deepCopy();
			e.addProperty("TestingID", "t-page-" + i);
			e.addProperty("ExamNo", "KS-0" + i);
			e.addProperty("TestingName", "分页考试" + i);
			exams.add(e);
		}
		open("安全生产", "cat-safe");
		waitRows(20);
		assertEquals("安全生产", ((TextView) screen.findViewById(R.id.txt_widget_btn_back)).getText().toString());
		assertEquals("编号：KS-001", ((TextView) row(0).findViewById(R.id.txt_exam_no)).getText().toString());
		assertEquals("消防安全知识考试", ((TextView) row(0).findViewById(R.id.txt_exam_name)).getText().toString());
		assertEquals(View.GONE, row(0).findViewById(R.id.iv_complete).getVisibility());
		assertEquals(View.GONE, row(0).findViewById(R.id.iv_notbegin).getVisibility());
		assertEquals("危化品储存规范考试", ((TextView) row(3).findViewById(R.id.txt_exam_name)).getText().toString());
		assertEquals(View.VISIBLE, row(3).findViewById(R.id.iv_notbegin).getVisibility());
		assertEquals(View.VISIBLE, row(4).findViewById(R.id.iv_complete).getVisibility());

		// Row 11, the twelfth, is the last seed exam, so the added exams start at row 12.
		assertEquals("编号：KS-018", ((TextView) row(11).findViewById(R.id.txt_exam_no)).getText().toString());

		// a failed load-more keeps the first page on screen, and the next one fetches page two
		server.sessions.clear();
		// mEndRootView is the list's load-more footer; with the sessions emptied this request
		// fails, as the toast wait shows.
		list().mEndRootView.performClick();
		waitFor("failure toast", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.layout_no_result).getVisibility());
		assertEquals(20, rows().getCount());
		// Logging in again gives a session, so the next load-more can succeed.
		login();

		list().mEndRootView.performClick();
		waitRows(22);
		assertEquals("编号：KS-028", ((TextView) row(21).findViewById(R.id.txt_exam_no)).getText().toString());
		assertEquals("编号：KS-001", ((TextView) row(0).findViewById(R.id.txt_exam_no)).getText().toString());

		// Positions on the list itself include header views, so the header count is added to reach
		// data row 21.
		list().performItemClick(null, list().getHeaderViewsCount() + 21, 21);
		assertEquals(ExamDetailActivityV2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("t-page-28", GlobalData.curExamID);

		screen.findViewById(R.id.btn_widget_search).performClick();
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals(SearchActivityV2.class.getName(), search.getComponent().getClassName());
		assertEquals("2", search.getStringExtra("searchtype"));
	}

	@Test
	public void refreshExamReloadsTheList() {
		// t-fire-02 is answered through takePaper outside the screen, so only the refresh_exam
		// broadcast can make its complete mark appear on row 1.
		open("消防安全", "cat-fire");
		waitRows(2);
		assertEquals(View.GONE, row(1).findViewById(R.id.iv_complete).getVisibility());
		String result = ExamDetailActivityV2Test.takePaper("t-fire-02", "p-fire-b", "fb1", "D", "fb2", "B", "fb3", "B", "fb4", "A");
		assertTrue(result, result.contains("通过"));

		app.sendBroadcast(new Intent("refresh_exam"));
		waitFor("pass mark", () -> rows().getCount() == 2 && row(1).findViewById(R.id.iv_complete).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aFailedLoadShowsTheEmptyPanel() {
		// With no sessions the first load fails; unlike a failed load-more, it hides the list and
		// shows the empty panel.
		server.sessions.clear();
		open("安全生产", "cat-safe");
		waitFor("empty panel", () -> screen.findViewById(R.id.layout_no_result).getVisibility() == View.VISIBLE);
		assertEquals(app.getString(R.string.msg_load_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, list().getVisibility());
	}
}
