package com.mirerio.mixmic.activity.course;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The other course details (issue 8 job 3): V2 from the study map, V1 and V4, opened after curCourseID is set. */
public class CourseInfoActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		GlobalData.curCourseInfo = null;
	}

	private <T extends Activity> T open(Class<T> screen, String courseId, int rows) {
		GlobalData.curCourseID = courseId;
		T a = Robolectric.buildActivity(screen).setup().get();
		ListView sections = a.findViewById(R.id.list_course_info_section);
		waitFor("sections", () -> sections.getAdapter().getCount() == rows && text(a, R.id.txt_course_info_coursename).length() > 0
				&& row(sections, rows - 1).length() > 0);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.txt_course_info_section_percent)).getText().toString();
	}

	@Test
	public void v2ShowsProgressAndSections() {
		CourseInfoActivityV2 a = open(CourseInfoActivityV2.class, "c-102", 2);
		assertEquals("高效沟通技巧", text(a, R.id.txt_course_info_coursename));
		assertEquals("66%", text(a, R.id.txt_course_info_progress));
		assertEquals(app.getString(R.string.course_info_catalog, "管理技能/沟通技巧"), text(a, R.id.txt_course_info_catalog));
		ListView sections = a.findViewById(R.id.list_course_info_section);
		assertEquals("100%", row(sections, 0));
		assertEquals("33%", row(sections, 1));
	}

	@Test
	public void v1ShowsSectionsAndResources() {
		CourseInfoActivity a = open(CourseInfoActivity.class, "c-101", 3);
		assertEquals("团队管理入门", text(a, R.id.txt_course_info_coursename));
		a.findViewById(R.id.layout_course_info_menu_resource).performClick();
		ListView res = a.findViewById(R.id.list_course_info_resource);
		waitFor("resources", () -> res.getAdapter().getCount() == 1);
		assertEquals("团队管理手册", ((TextView) res.getAdapter().getView(0, null, res).findViewById(R.id.txt_course_info_resource_title)).getText().toString());
		assertEquals("pdf", ((TextView) res.getAdapter().getView(0, null, res).findViewById(R.id.txt_course_info_resource_type)).getText().toString());
	}

	@Test
	public void v4ShowsExamRowsWithTheirScore() {
		CourseInfoActivityV4 a = open(CourseInfoActivityV4.class, "c-112", 2);
		assertEquals("产品基础知识", text(a, R.id.txt_course_info_coursename));
		ListView sections = a.findViewById(R.id.list_course_info_section);
		assertEquals("0%", row(sections, 0));
		assertEquals("50分", row(sections, 1));
	}
}
