/*
 * Tests TrainPlanActivity, opened with a planID extra. The tests cover its header and the task
 * rows in layout_step with their status labels. An overdue task must not open, while an open one
 * starts CourseInfoActivityV3 and sets its course id. Another member's plan must show no rows and
 * blank progress. open drains earlier started intents and waits for the loading view to disappear
 * before returning.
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
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TrainPlanActivityTest extends StudyTestBase {

	private TrainPlanActivity open(String planID) {
		clearStarted();
		Intent i = new Intent().putExtra("planID", planID);
		TrainPlanActivity a = Robolectric.buildActivity(TrainPlanActivity.class, i).setup().get();
		waitFor("plan", () -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
		return a;
	}

	private static String shown(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTrainingPlanAndOpensItsTasks() {
		signIn();
		TrainPlanActivity a = open("train-1");
		View root = a.getWindow().getDecorView();
		assertEquals("2024年度岗位培训", shown(root, R.id.tv_title));
		assertEquals("25%", shown(root, R.id.tv_progress));
		assertEquals("截止:2099-12-31", shown(root, R.id.tv_time));
		ViewGroup steps = a.findViewById(R.id.layout_step);
		// Here each task is a direct child of layout_step, so rowOf climbs to the task row itself.
		assertEquals(4, steps.getChildCount());
		View passed = rowOf(find(steps, "安全生产月度测试（一月）"), R.id.layout_step);
		assertEquals("√已完成", shown(passed, R.id.tv_status));
		View overdue = rowOf(find(steps, "授权与激励"), R.id.layout_step);
		assertEquals("×已延误", shown(overdue, R.id.tv_status));
		// False means the overdue row has no click handling, and nothing is started.
		assertFalse(overdue.performClick());
		assertNull(nextStarted());

		rowOf(find(steps, "目标与绩效管理"), R.id.layout_step).performClick();
		assertEquals(CourseInfoActivityV3.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("c-106", GlobalData.curCourseID);
	}

	@Test
	public void planOfOthersShowsNothing() {
		signIn();
		TrainPlanActivity a = open("train-2");
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.layout_step)).getChildCount());
		// Progress stays empty text for a plan the member does not hold.
		assertEquals("", shown(a.getWindow().getDecorView(), R.id.tv_progress));
	}
}
