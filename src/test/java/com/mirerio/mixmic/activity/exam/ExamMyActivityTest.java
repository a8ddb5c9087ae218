/*
 * Robolectric tests for ExamMyActivity, the logged-in member's taken exams, against the test
 * server. Rows come from the wrapped adapter of the PullRefreshListView, ten to a page, and show
 * score, pass state, submit date and re-exam count. The filter panel narrows the list through
 * pass-status and catalog grids, with confirm reloading and reset going back to all; the
 * refresh_exam broadcast reloads the list, and a member without exams gets the empty panel.
 */
package com.mirerio.mixmic.activity.exam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.ManagerLogin;
import com.mirerio.mixmic.widget.PullRefreshListView;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My exams: score, pass, submit date and re-exam count, the filter panel, paging. */
public class ExamMyActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private ExamMyActivity screen;

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
	}

	private void open() {
		screen = Robolectric.buildActivity(ExamMyActivity.class).setup().get();
	}

	private PullRefreshListView list() {
		return screen.findViewById(R.id.list_exam_complete);
	}

	private ListAdapter rows() {
		// Unwrapping the HeaderViewListAdapter makes indexes count exam rows only.
		return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private String text(int row, int id) {
		// Builds a fresh view for the row each time and reads one TextView from it.
		return ((TextView) rows().getView(row, null, list()).findViewById(id)).getText().toString();
	}

	private void waitRows(int n) {
		waitFor(n + " rows", () -> rows().getCount() == n);
	}

	/**
	 * Clicks a grid cell with the view the adapter builds for it, its position and an id equal to
	 * the position.
	 */
	private void pick(int gridId, int position) {
		GridView g = screen.findViewById(gridId);
		g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
	}

	@Test
	public void listsMyExamsPageByPage() {
		open();
		// The member has eleven exams, so the first page shows ten.
		waitRows(10);
		assertEquals("我的考试", ((TextView) screen.findViewById(R.id.txt_widget_btn_back)).getText().toString());
		assertEquals("KS-201", text(0, R.id.txt_exam_no));
		assertEquals("产品基础知识考试", text(0, R.id.txt_exam_name));
		assertEquals("50", text(0, R.id.txt_exam_examscore));
		assertEquals("未通过", text(0, R.id.txt_exam_passstatus));
		assertEquals("提交时间：2024-09-08 16:45:00", text(0, R.id.txt_exam_submitdate));
		assertEquals("补考次数：1", text(0, R.id.txt_exam_reexamineeimes));
		assertEquals("已通过", text(1, R.id.txt_exam_passstatus));

		// a failed load-more keeps the first page on screen, and the next one fetches page two
		server.sessions.clear();
		// With sessions cleared the load-more fails: the toast shows and the ten rows stay.
		list().mEndRootView.performClick();
		waitFor("failure toast", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, list().getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.layout_no_result).getVisibility());
		assertEquals(10, rows().getCount());
		// A new login lets the next load-more fetch the eleventh exam.
		login();

		list().mEndRootView.performClick();
		waitRows(11);
		assertEquals("安全生产年度考试（2023）", text(10, R.id.txt_exam_name));
		assertEquals("the first page stays", "KS-201", text(0, R.id.txt_exam_no));

		// Header views count in list positions, so they are added to reach data row 10; the click
		// stores that exam's TestingID in GlobalData.curExamID.
		list().performItemClick(null, list().getHeaderViewsCount() + 10, 10);
		assertEquals(ExamDetailActivityV2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("t-safe-old", GlobalData.curExamID);
	}

	@Test
	public void filterByPassStatusAndCatalog() {
		open();
		waitRows(10);
		screen.findViewById(R.id.btn_widget_filter).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_filter_condition).getVisibility());
		// Index 2 of the pass-status grid, once confirmed, leaves two exams and closes the panel.
		pick(R.id.gv_filter_passstatus, 2);
		screen.findViewById(R.id.btn_confirm).performClick();
		waitRows(2);
		assertEquals(View.GONE, screen.findViewById(R.id.layout_filter_condition).getVisibility());
		assertEquals("KS-201", text(0, R.id.txt_exam_no));
		assertEquals("KS-013", text(1, R.id.txt_exam_no));

		screen.findViewById(R.id.btn_widget_filter).performClick();
		GridView catalogs = screen.findViewById(R.id.gv_filter_catalog);
		assertEquals(4, catalogs.getAdapter().getCount());
		// Index 3 of the four catalog choices is 安全生产, and after confirm one exam remains.
		pick(R.id.gv_filter_catalog, 3);
		assertEquals("安全生产", ((TextView) screen.findViewById(R.id.tv_selected_catalog)).getText().toString());
		screen.findViewById(R.id.btn_confirm).performClick();
		waitRows(1);
		assertEquals("安全生产月度测试（三月）", text(0, R.id.txt_exam_name));

		screen.findViewById(R.id.btn_widget_filter).performClick();
		// Reset puts both labels back to all; confirm then reloads the full first page of ten.
		screen.findViewById(R.id.btn_reset).performClick();
		assertEquals("全部", ((TextView) screen.findViewById(R.id.tv_selected_catalog)).getText().toString());
		assertEquals(app.getString(R.string.course_menu_filter_item_exam_all), ((TextView) screen.findViewById(R.id.tv_selected_passstatus)).getText().toString());
		screen.findViewById(R.id.btn_confirm).performClick();
		waitRows(10);
	}

	@Test
	public void aNewlyTakenExamComesFirstAfterRefreshExam() {
		open();
		waitRows(10);
		// Takes paper p-fire-a of t-fire-01 with answers that score 60 and pass; the broadcast
		// then reloads the list.
		ExamDetailActivityV2Test.takePaper("t-fire-01", "p-fire-a", "fa1", "B", "fa2", "A", "fa3", "C", "fa4", "A");
		app.sendBroadcast(new Intent("refresh_exam"));
		// The count stays ten: the new exam comes first and the first page still holds ten.
		waitFor("new first row", () -> rows().getCount() == 10 && "消防安全知识考试".equals(text(0, R.id.txt_exam_name)));
		assertEquals("60", text(0, R.id.txt_exam_examscore));
		assertEquals("已通过", text(0, R.id.txt_exam_passstatus));
	}

	@Test
	public void aMemberWithoutExamsSeesTheEmptyPanel() {
		// The credentials are swapped and ManagerLogin.login is run directly, so the screen opens
		// as a member with no exams.
		GlobalData.UserName = "lisi";
		GlobalData.Pwd = "654321";
		assertEquals("success", ManagerLogin.login(app));
		open();
		waitFor("empty panel", () -> screen.findViewById(R.id.layout_no_result).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list().getVisibility());
	}
}
