package com.mirerio.mixmic.activity.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.live.LiveDetailActivity;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

/** Assigned (plantype 1) and self-study (plantype 2) task lists. */
public class GrantActivityTest extends StudyTestBase {

	private GrantActivity open(String planType) {
		clearStarted();
		Intent i = new Intent().putExtra("plantype", planType);
		return Robolectric.buildActivity(GrantActivity.class, i).setup().get();
	}

	@Test
	public void assignedTasksListAndOpen() {
		signIn();
		GrantActivity a = open("1");
		assertEquals("授权学习计划详情", ((TextView) a.findViewById(R.id.txt_widget_btn_back)).getText().toString());
		ListView list = a.findViewById(R.id.list_study_map);
		waitFor("rows", () -> titles(list, R.id.tv_title).size() == 3);
		assertEquals(Arrays.asList("危化品储存规范考试", "安全用电考试", "团队管理入门"), titles(list, R.id.tv_title));
		View row = rowOf(find(list, "团队管理入门"), R.id.list_study_map);
		assertEquals("指派者:培训部 赵磊", text(row, R.id.tv_creator));
		assertEquals("2024-03-01 至 2099-12-31", text(row, R.id.tv_time));

		clickRow(list, "危化品储存规范考试");
		assertNull(nextStarted());
		clickRow(list, "团队管理入门");
		assertEquals(CourseInfoActivityV3.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("c-101", GlobalData.curCourseID);
		clickRow(list, "安全用电考试");
		assertEquals(ExamDetailActivityV2.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("t-elec-01", GlobalData.curExamID);
	}

	@Test
	public void selfStudyTasksHideCreatorAndOpenLive() {
		signIn();
		GrantActivity a = open("2");
		assertEquals("自主学习计划详情", ((TextView) a.findViewById(R.id.txt_widget_btn_back)).getText().toString());
		ListView list = a.findViewById(R.id.list_study_map);
		waitFor("rows", () -> titles(list, R.id.tv_title).size() == 2);
		View row = rowOf(find(list, "新员工入职直播答疑"), R.id.list_study_map);
		assertEquals(View.GONE, row.findViewById(R.id.tv_creator).getVisibility());
		clickRow(list, "新员工入职直播答疑");
		assertEquals(LiveDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("live-1", GlobalData.curLiveID);
	}
}
