/*
 * Checks GrantActivity, which lists plan tasks according to the plantype extra, against the stub
 * server. The tests cover the screen title, row texts, which rows open which detail screen and
 * which global id each sets, and how a failed or late load behaves. Each test signs in first and
 * opens the screen through open. open drains earlier started intents, so nextStarted reports only
 * the starts caused by the test's own clicks. Rows arrive asynchronously, so tests wait for the
 * expected row count before reading titles or clicking.
 */
package com.mirerio.mixmic.activity.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.live.LiveDetailActivity;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.qixuntong2018.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import stubserver.LearningServer;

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
		// titles counts only laid-out rows, so waiting for three titles also waits for the list to
		// render them.
		waitFor("rows", () -> titles(list, R.id.tv_title).size() == 3);
		assertEquals(Arrays.asList("危化品储存规范考试", "安全用电考试", "团队管理入门"), titles(list, R.id.tv_title));
		View row = rowOf(find(list, "团队管理入门"), R.id.list_study_map);
		assertEquals("指派者:培训部 赵磊", text(row, R.id.tv_creator));
		assertEquals("2024-03-01 至 2099-12-31", text(row, R.id.tv_time));

		clickRow(list, "危化品储存规范考试");
		// This exam row starts nothing. The check comes before the next click, so a later start
		// cannot hide an unexpected one.
		assertNull(nextStarted());
		clickRow(list, "团队管理入门");
		assertEquals(CourseInfoActivityV3.class.getName(), nextStarted().getComponent().getClassName());
		// The course screen gets its id through GlobalData rather than the intent, so the test
		// checks the global the click set.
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
		// In self-study mode the creator line is hidden, not just left blank.
		assertEquals(View.GONE, row.findViewById(R.id.tv_creator).getVisibility());
		clickRow(list, "新员工入职直播答疑");
		assertEquals(LiveDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("live-1", GlobalData.curLiveID);
	}

	@Test
	public void aFailedLoadStopsTheSpinner() {
		signIn();
		// Replaces the list API with one that fails with status 500, so the load ends in the error
		// path.
		server.api("StudyMap.StudyMap.GetAuthSelfList", r -> { throw new LearningServer.Fail(500, "服务器错误"); });
		ListView list = open("1").findViewById(R.id.list_study_map);
		// Position 0 of the HeaderViewListAdapter is the pull-to-refresh header, and its view is
		// built directly to read its label.
		View head = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
		// The header's idle pull label returning is what shows that the failure path stopped the
		// refresh.
		waitFor("refresh done", () -> find(head, "下拉刷新") != null);
	}

	@Test
	public void leavingBeforeTheListArrives() throws Exception {
		signIn();
		// The latch holds back the server's reply until the activity has been torn down.
		CountDownLatch left = new CountDownLatch(1);
		server.api("StudyMap.StudyMap.GetAuthSelfList", r -> {
			try {
				left.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return new JsonArray();
		});
		// Keeps the current list reference, so that a new assignment can be detected by identity
		// rather than content.
		ArrayList<?> before = GlobalData.listStudyMapAuthSelf;
		ActivityController<GrantActivity> c = Robolectric.buildActivity(GrantActivity.class, new Intent().putExtra("plantype", "1")).setup();
		// Destroys the activity while its request is still waiting on the latch.
		c.pause().stop().destroy();
		left.countDown();
		// Waits for the global list to be replaced, which shows the reply was handled even though
		// the screen is gone.
		waitFor("the list", () -> GlobalData.listStudyMapAuthSelf != before);
		// The pause, followed by idling the main looper, lets any UI work posted by the late reply
		// run inside this test.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
