/*
 * Robolectric tests for ExamDetailActivityV2, which loads the exam named by GlobalData.curExamID
 * into GlobalData.curExam and shows its facts, papers, sign-up, password panel, countdown and
 * related courses. Papers are taken in WebviewActivity: the static helpers open that screen, fetch
 * its page, post its form straight to the test server and then call the page's exit bridge, so the
 * detail screen's reload can be checked afterwards. takePaper is also used by the exam list and
 * my-exams tests to change results without any screen. @Before clears curExam so open() waits for
 * this test's load, not a leftover one.
 */
package com.mirerio.mixmic.activity.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.course.CourseActivityV2;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.main.WebviewActivity;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.HttpUtil;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Exam detail: facts, sign-up, taking a paper in the exam page, view paper, related courses. */
public class ExamDetailActivityV2Test extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private ExamDetailActivityV2 screen;

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		GlobalData.curExam = null;
	}

	private void open(String testingId) {
		// The ID must be set before the activity is built, since the screen reads it from
		// GlobalData. The wait needs both the matching exam and the loading view gone, so the
		// views have been filled.
		GlobalData.curExamID = testingId;
		screen = Robolectric.buildActivity(ExamDetailActivityV2.class).setup().get();
		waitFor(testingId, () -> GlobalData.curExam != null && testingId.equals(GlobalData.curExam.getTestingID())
				&& screen.findViewById(R.id.loading).getVisibility() == View.GONE);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int shown(int id) {
		return screen.findViewById(id).getVisibility();
	}

	private View paper(int i) {
		ListView list = screen.findViewById(R.id.listview_exam_info_testing);
		// Builds a fresh row view for paper i straight from the papers list adapter, with no
		// header offset.
		return list.getAdapter().getView(i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private Intent next(Class<?> cls) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Opens the exam page in the web screen as the app does and checks it loads the URL. */
	static ActivityController<WebviewActivity> openPage(Intent web) {
		ActivityController<WebviewActivity> page = Robolectric.buildActivity(WebviewActivity.class, web).setup();
		WebView wv = page.get().findViewById(R.id.wv_common);
		// The WebView must have loaded exactly the url extra the detail screen passed.
		assertEquals(web.getStringExtra("url"), shadowOf(wv).getLastLoadedUrl());
		return page;
	}

	/** Posts the page's form with the given answers, as the page's 交卷 button does; returns the result page. */
	static String submit(String pageUrl, String html, String... answers) {
		Map<String, String> form = new LinkedHashMap<>();
		// Every hidden input becomes a form field in page order; the pattern only matches type,
		// name and value attributes in that order and in double quotes.
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(html);
		while (m.find())
			form.put(m.group(1), m.group(2));
		// answers holds name, value pairs: answers[0] is a field name and answers[1] its value,
		// and so on; a name already taken from a hidden input is overwritten.
		for (int i = 0; i < answers.length; i += 2)
			form.put(answers[i], answers[i + 1]);
		Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
		assertTrue(html, action.find());
		// The action is resolved against the page's folder: for a pageUrl of
		// .../study/exam/ExamMobile.aspx?client=android..., the query is dropped and everything
		// after the last slash cut, leaving .../study/exam/ in front of the action.
		String base = pageUrl.split("\\?")[0];
		return HttpUtil.getURLContentPost(base.substring(0, base.lastIndexOf('/') + 1) + action.group(1), form, null);
	}

	/** Takes a paper of an exam the way its page does: opens it, then posts the answers. */
	static String takePaper(String testingId, String paperId, String... answers) {
		// The query follows the order the app uses for its exam page URL (client, paperid,
		// testingid, memberid), and memberid comes from GlobalData.MemberId, so a login must come
		// first.
		String url = server.url() + "study/exam/ExamMobile.aspx?client=android&paperid=" + paperId
				+ "&testingid=" + testingId + "&memberid=" + GlobalData.MemberId;
		// The page is fetched first so its hidden fields go into the post.
		return submit(url, HttpUtil.getWebContent(url), answers);
	}

	/** The page's 返回 button: it calls the bridge's exit(), and the finished screen is destroyed. */
	static void leave(ActivityController<WebviewActivity> page) throws Exception {
		// The shadow WebView keeps the JavaScript interfaces the screen added; "Android" is the
		// name the page calls.
		Object bridge = shadowOf((WebView) page.get().findViewById(R.id.wv_common)).getJavascriptInterface("Android");
		Method exit = bridge.getClass().getMethod("exit");
		// setAccessible lets the reflective call through even when the bridge's class is not
		// public.
		exit.setAccessible(true);
		exit.invoke(bridge);
		// exit() must finish the web screen; pause, stop and destroy then run as the system would
		// for a finished activity.
		assertTrue(page.get().isFinishing());
		page.pause().stop().destroy();
	}

	@Test
	public void showsTheFactsAndPapers() {
		open("t-fire-01");
		assertEquals("消防安全知识考试", text(R.id.txt_exam_info_examname));
		assertEquals("KS-001", text(R.id.txt_exam_info_no));
		assertEquals("考试分类:消防安全", text(R.id.txt_exam_info_catalog_name));
		assertEquals("100分", text(R.id.txt_exam_info_totalscore));
		assertEquals("60分", text(R.id.txt_exam_info_passscore));
		assertEquals("30分钟", text(R.id.txt_exam_info_timelimit));
		assertEquals("无限制", text(R.id.txt_exam_info_exam_time));
		assertEquals("未开始", text(R.id.txt_exam_info_examstatus));
		assertEquals(View.VISIBLE, shown(R.id.txt_exam_info_examstatus));
		assertEquals(View.GONE, shown(R.id.btn_exam_info_singup));
		assertEquals("--", text(R.id.txt_exam_info_userscore));
		// The attempts text reads 3/3 before any paper is taken; its first number drops after a
		// failed paper, and it reads 已通过 after a pass.
		assertEquals("3/3", text(R.id.txt_exam_info_times));
		assertEquals(View.GONE, shown(R.id.layout_timedown));

		assertEquals(2, ((ListView) screen.findViewById(R.id.listview_exam_info_testing)).getAdapter().getCount());
		View second = paper(1);
		assertEquals("试卷2：消防安全B卷", text(second, R.id.txt_exam_info_item_test_title));
		assertEquals("试卷限时：20分钟", text(second, R.id.txt_exam_info_item_timelimit));
		// A paper never taken shows -- for its last score and completion time.
		assertEquals("上次成绩：--/100分", text(second, R.id.txt_exam_info_item_score));
		assertEquals("完成时间：--", text(second, R.id.txt_exam_info_item_completetime));
		assertEquals(View.VISIBLE, second.findViewById(R.id.btn_paper_start).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.btn_paper_continue).getVisibility());
	}

	@Test
	public void signingUpShowsTheNewStatus() {
		open("t-elec-01");
		// An exam that needs sign-up shows the sign-up button instead of the status text and
		// offers no start.
		assertEquals(View.GONE, shown(R.id.txt_exam_info_examstatus));
		assertEquals(View.VISIBLE, shown(R.id.btn_exam_info_singup));
		assertEquals(View.GONE, paper(0).findViewById(R.id.btn_paper_start).getVisibility());

		screen.findViewById(R.id.btn_exam_info_singup).performClick();
		waitFor("new status", () -> "报名审核中".equals(text(R.id.txt_exam_info_examstatus)));
		assertEquals("报名成功，请等待管理员审核。", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, shown(R.id.txt_exam_info_examstatus));
		assertEquals(View.GONE, shown(R.id.btn_exam_info_singup));
	}

	@Test
	public void aPaperTakenInTheExamPageShowsItsScoreOnReturn() throws Exception {
		open("t-fire-01");
		paper(1).findViewById(R.id.btn_paper_start).performClick();
		Intent web = next(WebviewActivity.class);
		String url = web.getStringExtra("url");
		// The start URL is the exam's ExamUrl plus the client, paper, testing and member query;
		// the refresh extra names the broadcast that reloads this detail screen.
		assertEquals(GlobalData.curExam.getExamUrl() + "?client=android&paperid=p-fire-b&testingid=t-fire-01&memberid=m-1001", url);
		assertEquals("refresh_exam_detail", web.getStringExtra("refresh"));

		ActivityController<WebviewActivity> page = openPage(web);
		assertTrue(HttpUtil.getWebContent(url).contains("下列哪项不是灭火的基本方法？"));
		// Going back without submitting and destroying the page leaves the exam in progress, so
		// the paper offers continue instead of start.
		page.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.pause().stop().destroy();
		waitFor("in progress", () -> "考试中".equals(text(R.id.txt_exam_info_examstatus)));
		assertEquals(View.VISIBLE, paper(1).findViewById(R.id.btn_paper_continue).getVisibility());

		paper(1).findViewById(R.id.btn_paper_continue).performClick();
		web = next(WebviewActivity.class);
		page = openPage(web);
		// Four correct answers to the B paper score 100 of 100.
		String result = submit(url, HttpUtil.getWebContent(url), "fb1", "D", "fb2", "B", "fb3", "B", "fb4", "A");
		assertTrue(result, result.contains("<b id=\"score\">100</b>"));
		leave(page);
		waitFor("marked", () -> "已批卷".equals(text(R.id.txt_exam_info_examstatus)));
		assertEquals("100", text(R.id.txt_exam_info_userscore));
		assertEquals("已通过", text(R.id.txt_exam_info_times));
		// After a pass the pass icon is shown, and the paper no longer offers start.
		assertEquals(View.VISIBLE, shown(R.id.iv_pass));
		assertEquals(R.drawable.icon_pass, shadowOf(((ImageView) screen.findViewById(R.id.iv_pass)).getDrawable()).getCreatedFromResId());
		assertEquals("上次成绩：100分/100分", text(paper(1), R.id.txt_exam_info_item_score));
		assertEquals(View.GONE, paper(1).findViewById(R.id.btn_paper_start).getVisibility());
	}

	@Test
	public void aFailedPaperStartsTheReExamCountdown() throws Exception {
		open("t-fire-01");
		paper(0).findViewById(R.id.btn_paper_start).performClick();
		Intent web = next(WebviewActivity.class);
		ActivityController<WebviewActivity> page = openPage(web);
		String url = web.getStringExtra("url");
		// Two answers to the A paper score 20, below the pass mark of 60.
		String result = submit(url, HttpUtil.getWebContent(url), "fa1", "B", "fa2", "C");
		assertTrue(result, result.contains("未通过"));
		leave(page);
		waitFor("marked", () -> "已批卷".equals(text(R.id.txt_exam_info_examstatus)));
		assertEquals("20", text(R.id.txt_exam_info_userscore));
		assertEquals("2/3", text(R.id.txt_exam_info_times));
		assertEquals(R.drawable.icon_failing, shadowOf(((ImageView) screen.findViewById(R.id.iv_pass)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, shown(R.id.layout_timedown));
		// The re-exam countdown starts at one hour; the pattern also allows any value in its first
		// minute, since seconds may pass before the text is read.
		assertTrue(text(R.id.tv_timedown), text(R.id.tv_timedown).matches("(01:00:00|00:59:[0-5][0-9])"));
		assertEquals(View.GONE, paper(0).findViewById(R.id.btn_paper_start).getVisibility());
		assertEquals(View.GONE, paper(1).findViewById(R.id.btn_paper_start).getVisibility());

		// a reload while the countdown runs keeps one countdown: one second takes one second off
		GlobalData.curExam = null;
		app.sendBroadcast(new Intent("refresh_exam_detail"));
		waitFor("reloaded", () -> GlobalData.curExam != null && shown(R.id.loading) == View.GONE);
		// Idling runs the tasks now due, so the reading below falls between ticks.
		shadowOf(Looper.getMainLooper()).idle();
		int left = seconds(text(R.id.tv_timedown));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(left - 1, seconds(text(R.id.tv_timedown)));
	}

	/**
	 * Converts hh:mm:ss to seconds: 00:59:58 gives 0*3600 + 59*60 + 58 = 3598.
	 */
	private static int seconds(String hms) {
		String[] p = hms.split(":");
		return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
	}

	@Test
	public void anExamWithAPasswordAsksForItAndRefusesAWrongOne() {
		open("t-fire-02");
		// An exam with a password opens the password panel instead of the exam page.
		paper(0).findViewById(R.id.btn_paper_start).performClick();
		assertEquals(View.VISIBLE, shown(R.id.layout_exam_info_password));
		assertNull(shadowOf(app).getNextStartedActivity());

		EditText password = screen.findViewById(R.id.txt_exam_info_password);
		// An empty entry and a wrong one get the same toast and start nothing.
		for (String wrong : new String[] {"", "6688"}) {
			password.setText(wrong);
			screen.findViewById(R.id.btn_exam_info_submitpassword).performClick();
			assertEquals("密码不能为空或输入错误!", ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(app).getNextStartedActivity());
		}
		screen.findViewById(R.id.btn_exam_info_cancelpassword).performClick();
		assertEquals(View.GONE, shown(R.id.layout_exam_info_password));

		paper(0).findViewById(R.id.btn_paper_start).performClick();
		password.setText("8866");
		screen.findViewById(R.id.btn_exam_info_submitpassword).performClick();
		assertEquals(View.GONE, shown(R.id.layout_exam_info_password));
		String url = next(WebviewActivity.class).getStringExtra("url");
		// The right password opens the exam page for t-fire-02, whose first paper is p-fire-b.
		assertTrue(url, url.endsWith("?client=android&paperid=p-fire-b&testingid=t-fire-02&memberid=m-1001"));
	}

	@Test
	public void viewPaperShowsTheLastGradedAttempt() {
		open("t-prod-01");
		View row = paper(0);
		// A graded attempt shows its score and time, and start is still offered.
		assertEquals("上次成绩：50分/100分", text(row, R.id.txt_exam_info_item_score));
		assertEquals("完成时间：2024-09-08 16:45:00", text(row, R.id.txt_exam_info_item_completetime));
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_paper_start).getVisibility());
		row.findViewById(R.id.btn_paper_view).performClick();
		String url = next(WebviewActivity.class).getStringExtra("url");
		// The view URL swaps ExamMobile.aspx for CheckAnswer.aspx and adds testingtimes=1 between
		// paperid and testingid.
		assertEquals(GlobalData.curExam.getExamUrl().replace("ExamMobile.aspx", "CheckAnswer.aspx")
				+ "?client=android&paperid=p-prod&testingtimes=1&testingid=t-prod-01&memberid=m-1001", url);
		String html = HttpUtil.getWebContent(url);
		// The fetched answer page shows the graded score and the question text.
		assertTrue(html, html.contains("得分：50/100分") && html.contains("可以向客户夸大产品功能以促成交易。"));
	}

	@Test
	public void relatedCoursesOpenTheCourseOrTheirList() {
		open("t-fire-01");
		// t-fire-01 has one related course: the confirm button opens its detail screen, stores its
		// ID in GlobalData.curCourseID and hides the panel.
		assertEquals(View.VISIBLE, shown(R.id.layout_confirm_study));
		screen.findViewById(R.id.btn_confirm_study_course).performClick();
		next(CourseInfoActivityV3.class);
		assertEquals("c-113", GlobalData.curCourseID);
		assertEquals(View.GONE, shown(R.id.layout_confirm_study));

		open("t-lead-01");
		screen.findViewById(R.id.btn_confirm_study_course).performClick();
		// t-lead-01 has several related courses, so their IDs go, joined by |, to the course list
		// screen.
		assertEquals("c-101|c-103|c-107", next(CourseActivityV2.class).getStringExtra("relationCourseList"));
	}

	@Test
	public void anExamNotYetOpenOffersNoStart() {
		// t-chem-01 is outside its exam time, so neither start nor continue is offered.
		open("t-chem-01");
		assertEquals("未开始", text(R.id.txt_exam_info_examstatus));
		assertEquals("非工作时间", text(R.id.txt_exam_info_exam_time));
		View row = paper(0);
		assertEquals(View.GONE, row.findViewById(R.id.btn_paper_start).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.btn_paper_continue).getVisibility());
	}

	@Test
	public void anUnknownExamSaysTheLoadFailed() {
		// open() is not used here: its wait could never hold, since curExam stays null for an
		// unknown exam.
		GlobalData.curExamID = "t-none";
		screen = Robolectric.buildActivity(ExamDetailActivityV2.class).setup().get();
		waitFor("failure toast", () -> "连接服务器超时，请稍后再试。".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(GlobalData.curExam);
	}
}
