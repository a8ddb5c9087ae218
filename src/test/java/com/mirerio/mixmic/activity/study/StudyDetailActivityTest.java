/*
 * Tests the study plan list screen across several cases. These are the plan rows with their
 * progress and step fields, opening a plan's map with its ids as extras, and the filter panel's
 * status, sort and reset choices. They also cover the empty result for another account and the
 * failure toast when the session is rejected. open drains pending started intents first, so
 * nextStarted reports only what a click caused. Loading is asynchronous, so each test waits for
 * the expected rows before asserting.
 */
package com.mirerio.mixmic.activity.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.widget.RoundProgressBar;
import com.mirerio.qixuntong2018.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class StudyDetailActivityTest extends StudyTestBase {

	private StudyDetailActivity open() {
		clearStarted();
		return Robolectric.buildActivity(StudyDetailActivity.class).setup().get();
	}

	@Test
	public void listsPlansAndOpensPlanMap() {
		signIn();
		StudyDetailActivity a = open();
		ListView list = a.findViewById(R.id.list_course);
		// Waits for at least three rows because only the first three titles are compared; more may
		// be laid out.
		waitFor("plans", () -> titles(list, R.id.tv_study_map_title).size() >= 3);
		assertEquals(Arrays.asList("销售技能提升", "团队管理进阶", "新员工入职培训"), titles(list, R.id.tv_study_map_title).subList(0, 3));
		View row = rowOf(find(list, "团队管理进阶"), R.id.list_course);
		// The round progress bar holds the plan's percentage as an integer, 25 for this plan.
		assertEquals(25, ((RoundProgressBar) row.findViewById(R.id.roundProgressBarStudyPlan)).getProgress());
		assertEquals("2024-01-01", text(row, R.id.tv_begin_time));
		assertEquals("2099-09-30", text(row, R.id.tv_end_time));
		assertEquals("管理实践", text(row, R.id.tv_cur_step));
		// The remaining-plan field shows a plain count as text.
		assertEquals("3", text(row, R.id.tv_study_map_rest_plan));
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_bottom).getVisibility());

		clickRow(list, "团队管理进阶");
		Intent next = nextStarted();
		assertEquals(StudyMapActivity2017.class.getName(), next.getComponent().getClassName());
		// The map screen receives planID and batchID as intent extras, unlike the course and exam
		// screens, which read globals.
		assertEquals("plan-5", next.getStringExtra("planID"));
		assertEquals("batch-5", next.getStringExtra("batchID"));
	}

	@Test
	public void filterPanelFiltersSortsAndResets() {
		signIn();
		StudyDetailActivity a = open();
		ListView list = a.findViewById(R.id.list_course);
		waitFor("plans", () -> titles(list, R.id.tv_study_map_title).size() >= 3);
		a.findViewById(R.id.btn_widget_filter).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_filter_condition).getVisibility());
		GridView status = a.findViewById(R.id.gv_filter_filter);
		GridView sort = a.findViewById(R.id.gv_filter_order);
		// Grid items are clicked by position, with ids equal to positions: 3 in the status grid
		// and 1 in the order grid. The chosen labels then appear in the two selected-text views.
		status.performItemClick(status.getChildAt(3), 3, 3);
		sort.performItemClick(sort.getChildAt(1), 1, 1);
		assertEquals("已完成", text(a.getWindow().getDecorView(), R.id.tv_selected_filter));
		assertEquals("即将结束", text(a.getWindow().getDecorView(), R.id.tv_selected_order));
		// Confirm closes the panel and reloads with the chosen status and order. After the reload,
		// only the two completed plans remain, in the asserted order.
		a.findViewById(R.id.btn_confirm).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.layout_filter_condition).getVisibility());
		waitFor("completed plans", () -> titles(list, R.id.tv_study_map_title).equals(Arrays.asList("安全生产规范（2023）", "安全生产月度测试")));

		a.findViewById(R.id.btn_widget_filter).performClick();
		// Reset puts both choices back to their first labels, but they only take effect when
		// confirm is pressed.
		a.findViewById(R.id.btn_reset).performClick();
		assertEquals("全部", text(a.getWindow().getDecorView(), R.id.tv_selected_filter));
		assertEquals("最近授权", text(a.getWindow().getDecorView(), R.id.tv_selected_order));
		a.findViewById(R.id.btn_confirm).performClick();
		// The first title is checked as well as the count, because the default order begins with a
		// different plan than the filtered list did.
		waitFor("all plans again", () -> titles(list, R.id.tv_study_map_title).size() >= 3
				&& titles(list, R.id.tv_study_map_title).get(0).equals("销售技能提升"));
	}

	@Test
	public void noPlansShowsNoResult() {
		// A second account with two plans, neither matching the status at position 3.
		loginAs("DEMO", "lisi", "654321");
		StudyDetailActivity a = open();
		ListView list = a.findViewById(R.id.list_course);
		waitFor("plans", () -> titles(list, R.id.tv_study_map_title).size() == 2);
		a.findViewById(R.id.btn_widget_filter).performClick();
		GridView status = a.findViewById(R.id.gv_filter_filter);
		status.performItemClick(status.getChildAt(3), 3, 3);
		a.findViewById(R.id.btn_confirm).performClick();
		waitFor("no result", () -> a.findViewById(R.id.layout_no_result).getVisibility() == View.VISIBLE);
		// The list is hidden while the no-result layout is shown.
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void expiredSessionShowsLoadFailed() {
		signIn();
		// Replacing the session id after signing in makes the server reject the request.
		GlobalData.SessionID = "expired-session";
		StudyDetailActivity a = open();
		String msg = a.getString(R.string.msg_load_failed);
		waitFor("failure toast", () -> msg.equals(ShadowToast.getTextOfLatestToast()));
		// No rows are laid out after the failure.
		assertTrue(titles(a.findViewById(R.id.list_course), R.id.tv_study_map_title).isEmpty());
	}
}
