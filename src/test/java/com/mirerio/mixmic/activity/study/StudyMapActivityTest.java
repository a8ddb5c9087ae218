/*
 * Tests the older StudyMapActivity. The tests cover header fields, per-task status and score
 * labels, and which tasks open CourseInfoActivityV2 or ExamDetailActivityV2 with their global ids.
 * They also cover collapsing a step, and a failed plan whose overdue task cannot be opened. open
 * drains earlier started intents and waits for the loading view to go before the tests read the
 * steps.
 */
package com.mirerio.mixmic.activity.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirerio.mixmic.activity.course.CourseInfoActivityV2;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The older plan map, started from the main screen's bubble of type 5 with planID and batchID. */
public class StudyMapActivityTest extends StudyTestBase {

	private StudyMapActivity open(String planID, String batchID) {
		clearStarted();
		Intent i = new Intent().putExtra("planID", planID).putExtra("batchID", batchID);
		StudyMapActivity a = Robolectric.buildActivity(StudyMapActivity.class, i).setup().get();
		waitFor("map", () -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
		return a;
	}

	private static View step(StudyMapActivity a, int k) {
		return ((ViewGroup) a.findViewById(R.id.layout_step)).getChildAt(k);
	}

	private static String shown(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void showsPlanAndOpensCoursesInV2() {
		signIn();
		StudyMapActivity a = open("plan-5", "batch-5");
		assertEquals("团队管理进阶", shown(a.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("截止：2099-09-30", shown(a.getWindow().getDecorView(), R.id.tv_time));
		assertEquals("25%", shown(a.getWindow().getDecorView(), R.id.tv_progress));
		// For plan-5, step index 1 is the one in progress.
		View current = step(a, 1);
		View course = rowOf(find(current, "团队管理入门"), R.id.layout_map_detail);
		// Course rows carry a status label; exam rows carry a score instead.
		assertEquals(">进行中", shown(course, R.id.tv_status));
		View exam = rowOf(find(current, "产品基础知识考试"), R.id.layout_map_detail);
		assertEquals("成绩：50分", shown(exam, R.id.tv_score));

		course.performClick();
		// Unlike the 2017 map, this screen opens courses in the V2 detail screen.
		assertEquals(CourseInfoActivityV2.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("c-101", GlobalData.curCourseID);
		exam.performClick();
		assertEquals(ExamDetailActivityV2.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("t-prod-01", GlobalData.curExamID);

		// Tapping the step header collapses its task list and shows the step summary in its place.
		current.findViewById(R.id.layout_map_step_up).performClick();
		assertEquals(View.GONE, current.findViewById(R.id.layout_map_detail).getVisibility());
		assertEquals(View.VISIBLE, current.findViewById(R.id.layout_map_step_info).getVisibility());
	}

	@Test
	public void overdueTaskIsGreyedAndPlanFailed() {
		signIn();
		StudyMapActivity a = open("plan-3", "batch-3");
		assertEquals("很遗憾，闯关失败请再接再励!", shown(a.getWindow().getDecorView(), R.id.tv_congratulation));
		View only = step(a, 0);
		// The step's delay counter counts its one overdue task.
		assertEquals("已延误：1", shown(only, R.id.tv_delay));
		View overdue = rowOf(find(only, "消防安全常识"), R.id.layout_map_detail);
		assertEquals("×已延误", shown(overdue, R.id.tv_status));
		assertEquals("成绩：75分", shown(rowOf(find(only, "安全生产年度考试（2023）"), R.id.layout_map_detail), R.id.tv_score));
		// The overdue row has no click handling: performClick returns false and nothing starts.
		assertFalse(overdue.performClick());
		assertNull(nextStarted());
	}
}
