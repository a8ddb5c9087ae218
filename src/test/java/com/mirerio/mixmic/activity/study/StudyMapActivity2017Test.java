/*
 * Tests StudyMapActivity2017, the step-by-step plan map opened with planID and batchID extras. The
 * tests cover header fields, per-step counts, task clicks that open course, exam or live screens,
 * the conditions overlay and locked steps. They also cover reloading after a live join,
 * end-of-plan messages and a plan the member may not see. open returns the controller rather than
 * just the activity, so a test can drive lifecycle calls. It also waits until the loading view is
 * gone, so the steps exist. Task rows are found by title text, then climbed to their direct child
 * of layout_map_detail, which is the clickable row.
 */
package com.mirerio.mixmic.activity.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.live.LiveDetailActivity;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.widget.RoundProgressBar;
import com.mirerio.qixuntong2018.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StudyMapActivity2017Test extends StudyTestBase {

	private ActivityController<StudyMapActivity2017> open(String planID, String batchID) {
		clearStarted();
		Intent i = new Intent().putExtra("planID", planID).putExtra("batchID", batchID);
		ActivityController<StudyMapActivity2017> c = Robolectric.buildActivity(StudyMapActivity2017.class, i).setup();
		// The loading view goes away only when the map has loaded; until then layout_step may
		// still be empty.
		waitFor("map", () -> c.get().findViewById(R.id.loading).getVisibility() == View.GONE);
		return c;
	}

	/**
	 * Steps are the direct children of layout_step in display order, so k = 0 is the first step.
	 */
	private static View step(StudyMapActivity2017 a, int k) {
		return ((ViewGroup) a.findViewById(R.id.layout_step)).getChildAt(k);
	}

	private static View task(View step, String name) {
		// Returns the task row inside this step's detail layout that shows the given name.
		return rowOf(find(step, name), R.id.layout_map_detail);
	}

	@Test
	public void showsPlanAndOpensItsTasks() {
		signIn();
		StudyMapActivity2017 a = open("plan-5", "batch-5").get();
		assertEquals("团队管理进阶", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("指派者：培训部 赵磊", ((TextView) a.findViewById(R.id.tv_creator)).getText().toString());
		assertEquals("2099-09-30 截止", ((TextView) a.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("25%", ((TextView) a.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals(25, ((RoundProgressBar) a.findViewById(R.id.roundProgresBar)).getProgress());
		assertEquals(View.GONE, a.findViewById(R.id.tv_congratulation).getVisibility());
		// Plan-5 has two steps: index 0 is finished and index 1 is current.
		assertEquals(2, ((ViewGroup) a.findViewById(R.id.layout_step)).getChildCount());
		View done = step(a, 0), current = step(a, 1);
		assertEquals("已完成：1", text(done, R.id.tv_complete));
		assertEquals("进行中：3", text(current, R.id.tv_doing));
		// The current step's task details are open without any tap.
		assertEquals(View.VISIBLE, current.findViewById(R.id.layout_map_detail).getVisibility());

		// Expanding reveals the plan info section, which includes the target group.
		a.findViewById(R.id.layout_map_expand).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_map_info).getVisibility());
		assertEquals("培训对象：储备干部", ((TextView) a.findViewById(R.id.tv_target_group)).getText().toString());

		// Each task type opens its own screen and sets the matching GlobalData id: course, then
		// exam, then live.
		task(current, "团队管理入门").performClick();
		assertEquals(CourseInfoActivityV3.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("c-101", GlobalData.curCourseID);
		task(current, "产品基础知识考试").performClick();
		assertEquals(ExamDetailActivityV2.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("t-prod-01", GlobalData.curExamID);
		task(current, "季度销售复盘会").performClick();
		assertEquals(LiveDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("live-2", GlobalData.curLiveID);
	}

	@Test
	public void conditionsOverlayListsTheStepsConditions() {
		signIn();
		StudyMapActivity2017 a = open("plan-5", "batch-5").get();
		// Tapping the condition icon of step 1 fills the overlay's open-condition and
		// completion-condition lists for that step.
		step(a, 1).findViewById(R.id.iv_open_condition).performClick();
		View overlay = a.findViewById(R.id.layout_condition);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		ViewGroup open = a.findViewById(R.id.layout_open_condition);
		ViewGroup complete = a.findViewById(R.id.layout_complete_condition);
		assertEquals(1, open.getChildCount());
		// Each condition shows done over required: 1/1 for the previous step and 0/1 for the
		// optional task.
		assertEquals("完成上一阶段 1/1", text(open.getChildAt(0), R.id.tv_content));
		assertEquals(2, complete.getChildCount());
		assertEquals("完成选修任务 0/1", text(complete.getChildAt(1), R.id.tv_content));
		// Tapping the overlay itself dismisses it.
		overlay.performClick();
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void lockedStepAndUnbegunTaskDoNotOpen() {
		signIn();
		StudyMapActivity2017 a = open("plan-1", "batch-1").get();
		View locked = step(a, 1);
		assertEquals("未开始：1", text(locked, R.id.tv_unbegin));
		// A step that has not begun starts with its details collapsed. Expanding it shows the
		// tasks, but their clicks are not handled.
		assertEquals(View.GONE, locked.findViewById(R.id.layout_map_detail).getVisibility());
		locked.findViewById(R.id.iv_expand).performClick();
		// performClick returns false when no click listener is set, so false here means the row is
		// inert and nothing is started.
		assertFalse(task(locked, "时间管理").performClick());
		assertFalse(task(locked, "跨部门协作").performClick());
		assertNull(nextStarted());
	}

	@Test
	public void joiningItsLiveSessionMovesThePlan() {
		signIn();
		ActivityController<StudyMapActivity2017> c = open("plan-1", "batch-1");
		StudyMapActivity2017 a = c.get();
		assertEquals("13%", ((TextView) a.findViewById(R.id.tv_progress)).getText().toString());
		// The live task in step 0 starts the live screen, and that intent is used to build the
		// screen so it opens the same session.
		task(step(a, 0), "新员工入职直播答疑").performClick();
		Intent live = nextStarted();
		LiveDetailActivity l = Robolectric.buildActivity(LiveDetailActivity.class, live).setup().get();
		waitFor("live info", () -> l.findViewById(R.id.btn_live_join).isEnabled());
		l.findViewById(R.id.btn_live_join).performClick();
		waitFor("joined", () -> "已成功加入直播".equals(ShadowToast.getTextOfLatestToast()));

		// Pausing and resuming the map makes it reload, so the new progress is waited for: the
		// join moves plan-1 from 13% to 33%.
		c.pause().resume();
		waitFor("map reloaded", () -> "33%".equals(((TextView) a.findViewById(R.id.tv_progress)).getText().toString()));
		assertEquals("已完成：1", text(step(a, 0), R.id.tv_complete));
	}

	@Test
	public void finishedAndFailedPlansSayIt() {
		signIn();
		StudyMapActivity2017 a = open("plan-6", "batch-6").get();
		assertEquals("恭喜您已完成学习任务！", ((TextView) a.findViewById(R.id.tv_congratulation)).getText().toString());
		// open drains started intents and builds a fresh activity. The same congratulation view
		// carries the failure text for plan-3.
		a = open("plan-3", "batch-3").get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_congratulation).getVisibility());
		assertEquals("很遗憾，闯关失败请再接再励!", ((TextView) a.findViewById(R.id.tv_congratulation)).getText().toString());
	}

	@Test
	public void planNotGrantedShowsNotAllowed() {
		signIn();
		StudyMapActivity2017 a = open("plan-4", "batch-4").get();
		// A plan not granted to the member shows the not-allowed layout and builds no steps.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_unallow).getVisibility());
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.layout_step)).getChildCount());
	}
}
