/*
 * Opens the My courses screen and checks the courses the member has studied, with the most
 * recently studied first. A row click sets curCourseID and starts the V3 detail. The list has
 * header views, so rows are read from the wrapped adapter and clicked with the header count added.
 */
package com.mirerio.mixmic.activity.course;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.HttpUtil;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** My courses, opened from the My tab with no extras: the courses the member has studied. */
public class CourseMyActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		// Cleared so rows kept from an earlier test cannot make the count of 3 too early or too
		// late.
		GlobalData.listMyCourse.clear();
	}

	@Test
	public void studiedCoursesNewestFirstAndOpenTheDetail() {
		// Visiting c-113's course page first is what puts it at the top of the list, as the
		// first-row check shows.
		HttpUtil.getWebContent(CourseActivityV2Test.coursePage("c-113"));
		CourseMyActivity screen = Robolectric.buildActivity(CourseMyActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.list_course_my);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor("my courses", () -> rows.getCount() == 3);
		View first = rows.getView(0, null, list);
		assertEquals("消防安全常识", ((TextView) first.findViewById(R.id.txt_course_my_item_title)).getText().toString());
		assertEquals("高效沟通技巧", ((TextView) rows.getView(1, null, list).findViewById(R.id.txt_course_my_item_title)).getText().toString());
		// List positions include header views, so data row 1 (c-102) is at the header count plus
		// one.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
		Intent info = shadowOf(app).getNextStartedActivity();
		assertEquals(CourseInfoActivityV3.class.getName(), info.getComponent().getClassName());
		assertEquals("c-102", GlobalData.curCourseID);
	}

}
