/*
 * Tests CourseCommentActivity, which reads the course already loaded into
 * GlobalData.curCourseInfo. open() therefore fetches the course with ManagerCourse.GetCourseInfo
 * first, then builds the screen and waits until comment rows exist and the loading view is gone.
 * send fills the text and rating and presses send. The tests check the score title, that the
 * newest comment sits at row 0, and that the input area hides once the member has commented.
 */
package com.mirerio.mixmic.activity.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

/** Comments, opened from a course detail, which has loaded GlobalData.curCourseInfo. */
public class CourseCommentActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private CourseCommentActivity screen;

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		// Cleared so comments cached by an earlier test are not shown for this course.
		GlobalData.curCourseInfoComment = null;
	}

	private void open(String courseId) {
		assertEquals("success", ManagerCourse.GetCourseInfo(app, courseId, ""));
		screen = Robolectric.buildActivity(CourseCommentActivity.class).setup().get();
		// At least one row is required, so open() times out for a course with no comments.
		waitFor("comments", () -> list().getAdapter() != null && list().getAdapter().getCount() > 0 && screen.findViewById(R.id.loading).getVisibility() == View.GONE);
	}

	private ListView list() {
		return screen.findViewById(R.id.list_course_comment);
	}

	private ListAdapter rows() {
		return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
	}

	private String row(int row, int id) {
		return ((TextView) rows().getView(row, null, list()).findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Both fields are set directly before the click, so one request carries the text and the
	 * rating together.
	 */
	private void send(String text, float stars) {
		((EditText) screen.findViewById(R.id.et_course_comment_user_content)).setText(text);
		((RatingBar) screen.findViewById(R.id.rb_course_comment_user_score)).setRating(stars);
		screen.findViewById(R.id.btn_course_comment_send).performClick();
	}

	@Test
	public void ratingAndTextAreSentAndShown() {
		open("c-101");
		assertEquals("团队管理入门", text(R.id.tv_course_name));
		assertEquals("8.0分", text(R.id.tv_course_comment_title));
		assertEquals(1, rows().getCount());
		assertEquals("李四", row(0, R.id.tv_user_name));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_course_comment_user).getVisibility());

		// The random suffix makes the text unique, so row 0 can be matched to this send alone.
		String mine = "例子很贴近工作-" + UUID.randomUUID().toString().substring(0, 8);
		send(mine, 3);
		// Two rows means the send finished and the list was reloaded with the new comment.
		waitFor("sent and reloaded", () -> rows().getCount() == 2);
		assertEquals("完成评论", ShadowToast.getTextOfLatestToast());
		assertEquals(mine, row(0, R.id.tv_comment));
		assertEquals("张三", row(0, R.id.tv_user_name));
		// With one earlier comment averaging 8.0, the title must read 7.0 after this 3-star
		// comment.
		assertEquals("7.0分", text(R.id.tv_course_comment_title));
		// Once the member has commented, the input area is hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.layout_course_comment_user).getVisibility());
	}

	@Test
	public void aMemberWhoCommentedGetsNoInput() {
		open("c-102");
		// c-102 already holds a comment by the logged-in member in the seed data, so no input area
		// is offered.
		assertEquals(2, rows().getCount());
		assertEquals("8.0分", text(R.id.tv_course_comment_title));
		assertEquals(View.GONE, screen.findViewById(R.id.layout_course_comment_user).getVisibility());
	}

	@Test
	public void anEmptyCommentIsRefused() {
		open("c-101");
		// Whitespace-only text must be refused: nothing reaches the server, no success toast
		// appears, the list is unchanged and the input stays open.
		send("  ", 4);
		waitFor("request done", () -> screen.findViewById(R.id.loading).getVisibility() == View.GONE);
		// The check matches the serialized CourseID and MemberID pair as one substring, so it
		// depends on that field order in the stored JSON.
		assertFalse(server.data.get("course").getAsJsonArray("Comments").toString().contains("\"CourseID\":\"c-101\",\"MemberID\":\"m-1001\""));
		assertNotEquals("完成评论", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_course_comment_user).getVisibility());
	}
}
