/*
 * Checks the Today screen against server.data: the ad carousel and its page dots, the recommended
 * and newest course grids, the catalog grid, the study-plan ticker, and where each tap leads.
 * Tests add ads, plans or courses before open(), which builds the activity and waits until the
 * course grid has cells and the ad loading view is gone. Ads are compared in serverAds order,
 * meaning the company's ads sorted by OrderNum, which the tests expect to be the carousel's order.
 * started() reads the next queued intent and checks its class.
 */
package com.mirerio.mixmic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.course.CourseActivityV2;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.my.MySubscribeActivity;
import com.mirerio.mixmic.activity.qr.CaptureActivity;
import com.mirerio.mixmic.activity.study.StudyDetailActivity;
import com.mirerio.mixmic.activity.study.StudyMapActivity2017;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.widget.RollingCycle;
import com.mirerio.mixmic.widget.RollingCycleVertical;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public class TodayActivityV3Test extends ServerTestBase {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// The GlobalData lists are static, so they are emptied to keep each test to what its own
		// screen loads.
		Constant.mContext = app;
		login();
		GlobalData.listTJCourse.clear();
		GlobalData.listZXCourse.clear();
		GlobalData.listSubscribeCourse.clear();
		GlobalData.listIndexCatalog.clear();
		GlobalData.listCourseCatalog.clear();
		GlobalData.listCourseCatalogZhuanqu.clear();
		GlobalData.listAd.clear();
		GlobalData.listStudyMapIndex2017.clear();
		GlobalData.curPopo = null;
	}

	@Test
	public void showsAdsCourseGridsCatalogsAndPlansFromTheServer() {
		// Copies the first plan and gives it a new ID, a random name and a grant date far in the
		// future; the ticker's first row is expected to show this plan.
		JsonObject plan = server.data.get("study").getAsJsonArray("Plans").get(0).getAsJsonObject().deepCopy();
		String planName = "计划" + rand();
		plan.addProperty("PlanID", "plan-" + rand());
		plan.addProperty("PlanName", planName);
		plan.addProperty("GrantDate", "2099-01-01 00:00:00");
		server.data.get("study").getAsJsonArray("Plans").add(plan);

		TodayActivityV3 a = open();
		RollingCycle roll = a.findViewById(R.id.roll_ad);
		ViewGroup points = a.findViewById(R.id.layout_ad_point);
		int ads = serverAds().size();
		// One carousel page and one dot are expected for each of the company's ads.
		waitFor("the ad pages", () -> roll.getChildCount() == ads);
		assertEquals(ads, points.getChildCount());
		waitFor("the ad pictures", () -> ((ImageView) roll.getChildAt(0).findViewById(R.id.iv_ad)).getDrawable() instanceof BitmapDrawable);
		// The first dot starts with the current-page drawable.
		assertEquals(R.drawable.point_cur, shadowOf(points.getChildAt(0).getBackground()).getCreatedFromResId());

		// Every name in the first grid must be a recommended course, and every name in the second
		// grid a latest one.
		for (String name : names(a.findViewById(R.id.gv_course)))
			assertEquals(name, 1, course(name).get("IsRecommend").getAsInt());
		for (String name : names(a.findViewById(R.id.gv_course2)))
			assertEquals(name, 1, course(name).get("IsLastest").getAsInt());
		for (int id : new int[] { R.id.gv_course, R.id.gv_course2 }) {
			GridView gv = a.findViewById(id);
			// Waits until every visible cell of the grid shows a decoded bitmap, that is, until
			// all its pictures have loaded.
			waitFor("the course pictures", () -> {
				for (int i = 0; i < gv.getChildCount(); i++)
					if (!(((ImageView) gv.getChildAt(i).findViewById(R.id.img_course_item)).getDrawable() instanceof BitmapDrawable))
						return false;
				return true;
			});
		}
		GridView catalogs = a.findViewById(R.id.gv_index_catalog);
		assertTrue(catalogs.getAdapter().getCount() > 0);
		waitFor("the catalog pictures", () -> ((ImageView) catalogs.getChildAt(0).findViewById(R.id.btn_catalog)).getDrawable() instanceof BitmapDrawable);

		RollingCycleVertical ticker = a.findViewById(R.id.roll_study_map);
		waitFor("the study plans", () -> ticker.getChildCount() > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_study).getVisibility());
		assertEquals(planName, text(ticker.getChildAt(0), R.id.tv_name_1));
		// The time row shows only the first 10 characters of BeginDate, the date part of a
		// "yyyy-MM-dd HH:mm:ss" value.
		assertEquals(plan.get("BeginDate").getAsString().substring(0, 10), text(ticker.getChildAt(0), R.id.tv_time_1));

		// the carousel and the ticker move on by themselves
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
		// 5.1 seconds of main-looper time must move the carousel from page 0 to page 1 and swap
		// the two dots' drawables; the ticker must by then hold 2 children and show the second.
		assertEquals(1, roll.getCurrentScreen());
		assertEquals(R.drawable.point_cur, shadowOf(points.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.point, shadowOf(points.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(2, ticker.getChildCount());
		assertEquals(1, ticker.getCurrentScreen());
		ticker.performClick();
		// A tap on the ticker must open the study detail screen.
		assertEquals(StudyDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tappingAnAdActsByItsType() {
		String exam = "t-fire-01";
		// Adds ads of types 2, 5 and 7 to those the server already holds. Cases 1 and 4 below
		// cover any such types among the existing ads, and any other type fails the test.
		addAd(2, exam);
		addAd(5, "plan-1").addProperty("BatchID", "batch-1");
		addAd(7, "http://live.example/room?id=9");
		TodayActivityV3 a = open();
		RollingCycle roll = a.findViewById(R.id.roll_ad);
		waitFor("the ad pages", () -> roll.getChildCount() == serverAds().size());
		// The expected start of the suffix on web ad URLs. The live ad's content already holds
		// "?", so "&ua=" must follow it; content without "?" would get "?ua=" instead.
		String sig = "&ua=zhangsan&cc=demo&sig=";

		// Page i matches the i-th ad in serverAds order, so each click is checked against that
		// ad's type.
		for (int i = 0; i < roll.getChildCount(); i++) {
			roll.getChildAt(i).performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			JsonObject ad = serverAds().get(i);
			String content = ad.get("Content").getAsString();
			switch (ad.get("Type").getAsInt()) {
			case 1:
				assertEquals(CourseInfoActivityV3.class.getName(), next.getComponent().getClassName());
				assertEquals(content, GlobalData.curCourseID);
				break;
			case 2:
				assertEquals(ExamDetailActivityV2.class.getName(), next.getComponent().getClassName());
				assertEquals(content, GlobalData.curExamID);
				break;
			case 4:
			case 7:
				assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
				// startsWith is used because the signature value at the end is not compared.
				assertTrue(next.getStringExtra("url"), next.getStringExtra("url").startsWith(content + (content.contains("?") ? sig : sig.replaceFirst("&", "?"))));
				assertEquals(ad.get("Type").getAsInt() == 4 ? "外部链接" : "直播", next.getStringExtra("title"));
				assertEquals("portrait", next.getStringExtra("orientation"));
				break;
			case 5:
				assertEquals(StudyMapActivity2017.class.getName(), next.getComponent().getClassName());
				assertEquals(content, next.getStringExtra("planID"));
				assertEquals("batch-1", next.getStringExtra("batchID"));
				break;
			default:
				throw new AssertionError("no case for ad type " + ad.get("Type"));
			}
		}
	}

	@Test
	public void bulletinAdOpensTheBulletinPageWithItsText() throws Exception {
		String title = "停电通知" + rand();
		// A type 3 bulletin with HTML content that includes a random part, and a random title, so
		// the bridge's reply can be matched exactly.
		JsonObject ad = addAd(3, "<p>本周六 9:00-12:00 检修线路 " + rand() + "</p>");
		ad.addProperty("Title", title);
		TodayActivityV3 a = open();
		RollingCycle roll = a.findViewById(R.id.roll_ad);
		waitFor("the ad pages", () -> roll.getChildCount() == serverAds().size());
		// The new ad has the highest test-added OrderNum, so the test takes it to be the last
		// page.
		roll.getChildAt(roll.getChildCount() - 1).performClick();

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		String url = next.getStringExtra("url");
		assertTrue(url, url.startsWith("file:///android_asset/gonggao/BulletinInfo.htm?"));
		assertEquals("公告", next.getStringExtra("title"));
		// Builds the WebviewActivity from the captured intent, to check that it loads exactly that
		// URL and puts the bulletin title on its back button.
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, next).setup().get();
		ShadowWebView wv = shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_common));
		assertEquals(url, wv.getLastLoadedUrl());
		assertEquals("公告", ((TextView) web.findViewById(R.id.txt_widget_btn_back)).getText().toString());

		// the page reads id from its query and asks the bridge for the bulletin
		String page;
		// The "\\A" delimiter matches only at the start of input, so next() returns the whole
		// asset as one string.
		try (InputStream in = app.getAssets().open("gonggao/BulletinInfo.htm"); Scanner sc = new Scanner(in, "UTF-8")) {
			page = sc.useDelimiter("\\A").next();
		}
		assertTrue(page.contains("Android.getbulletin(param(\"id\"))"));
		// Calls the JavaScript interface the way the page does, with the id taken from the URL
		// query. The XML reply must then hold, for each field the page reads, the ad's value
		// inside that field's tag.
		String xml = ((WebviewActivity.WebAppInterface) wv.getJavascriptInterface("Android")).getbulletin(Uri.parse(url).getQueryParameter("id"));
		for (String k : new String[] { "Title", "Source", "AddTime", "Content" }) {
			assertTrue(page.contains("\"" + k + "\""));
			assertTrue(xml, xml.contains("<" + k + ">" + ad.get(k).getAsString() + "</" + k + ">"));
		}
	}

	@Test
	public void videoAdPlaysInlineAndStopsOnTap() {
		// A video path served by the test server, which the ad page must pass to the VideoView
		// unchanged.
		String video = server.url() + "course/video/c-101-s1.mp4";
		addAd(6, video);
		TodayActivityV3 a = open();
		RollingCycle roll = a.findViewById(R.id.roll_ad);
		waitFor("the ad pages", () -> roll.getChildCount() == serverAds().size());
		View page = roll.getChildAt(roll.getChildCount() - 1);
		VideoView vv = page.findViewById(R.id.vv_ad);
		ShadowVideoView shadow = shadowOf(vv);
		assertEquals(video, shadow.getVideoPath());
		View play = page.findViewById(R.id.iv_video_play);
		assertEquals(View.VISIBLE, play.getVisibility());

		// Playing must start the video, show the video layout and hide the picture and the dots,
		// and stop the carousel rolling. Tapping the video must pause it and bring them all back.
		play.performClick();
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(View.VISIBLE, page.findViewById(R.id.layout_video).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.iv_ad).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_ad_point).getVisibility());
		assertFalse(roll.isCanRolling);

		page.findViewById(R.id.layout_video).performClick();
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		assertEquals(View.VISIBLE, page.findViewById(R.id.iv_ad).getVisibility());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_ad_point).getVisibility());
		assertTrue(roll.isCanRolling);
		// A completion listener must be registered on the video view.
		assertNotNull(shadow.getOnCompletionListener());
	}

	@Test
	public void linksSearchBoxQrIconAndGridItemsOpenTheirScreens() {
		TodayActivityV3 a = open();
		GridView tj = a.findViewById(R.id.gv_course);
		GridView catalogs = a.findViewById(R.id.gv_index_catalog);
		waitFor("the course grid", () -> tj.getChildCount() > 0 && catalogs.getChildCount() > 0);

		a.findViewById(R.id.iv_more_tjkc).performClick();
		assertEquals("推荐课程", started(CourseActivityV2.class).getStringExtra("catalogName"));
		a.findViewById(R.id.iv_more_zxkc).performClick();
		assertEquals("最新课程", started(CourseActivityV2.class).getStringExtra("catalogName"));
		a.findViewById(R.id.iv_more_subscribe).performClick();
		started(MySubscribeActivity.class);
		a.findViewById(R.id.iv_more_tjzt).performClick();
		// The catalog "more" link sends a broadcast instead of starting an activity, so the last
		// intent broadcast is checked.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("ACTION_SELECT_COURSE_CATALOG_BUTTON", sent.get(sent.size() - 1).getAction());
		a.findViewById(R.id.et_keyword).performClick();
		Intent search = started(SearchActivityV2.class);
		assertEquals("", search.getStringExtra("keyword"));
		assertEquals("1", search.getStringExtra("searchtype"));
		a.findViewById(R.id.btn_main_qr).performClick();
		started(CaptureActivity.class);

		// Taps the second cell; the course it must open is looked up in the server data by the
		// name the cell shows.
		tj.performItemClick(tj.getChildAt(1), 1, 1);
		started(CourseInfoActivityV3.class);
		assertEquals(course(text(tj.getChildAt(1), R.id.tv_course_name)).get("CourseID").getAsString(), GlobalData.curCourseID);
		catalogs.performItemClick(catalogs.getChildAt(0), 0, 0);
		Intent catalog = started(CourseActivityV2.class);
		assertEquals(GlobalData.listIndexCatalog.get(0).CatalogID, catalog.getStringExtra("catalogID"));
		assertEquals(GlobalData.listIndexCatalog.get(0).CatalogName, catalog.getStringExtra("catalogName"));
	}

	@Test
	public void pullToRefreshShowsANewRecommendedCourse() {
		TodayActivityV3 a = open();
		GridView tj = a.findViewById(R.id.gv_course);
		waitFor("the course grid", () -> tj.getChildCount() > 0);
		String name = "新课" + rand();
		// Copies the first shown course with a new ID, IsTop set to 1 and a far later AddTime, so
		// after a refresh it is expected at the head of the grid.
		JsonObject c = course(text(tj.getChildAt(0), R.id.tv_course_name)).deepCopy();
		c.addProperty("CourseID", "c-" + rand());
		c.addProperty("CourseName", name);
		c.addProperty("IsTop", 1);
		c.addProperty("AddTime", "2099-01-01 00:00:00");
		server.data.get("course").getAsJsonArray("Courses").add(c);

		// Down at y 10, moves to 40, 200 and 400 at 50 ms steps, then up at 400. The test takes
		// this 390 px pull as enough to start the list's refresh.
		long t = SystemClock.uptimeMillis();
		float[] ys = { 10, 40, 200, 400 };
		for (int i = 0; i < ys.length; i++)
			a.list_today.onTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, ys[i], 0));
		a.list_today.onTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100, 400, 0));
		waitFor("the new course at the head of the grid", () -> tj.getChildCount() > 0 && name.equals(text(tj.getChildAt(0), R.id.tv_course_name)));
	}

	@Test
	public void failedLoadShowsToastAndDefaultAd() {
		// An unknown session ID makes the loads fail. The toast must show, the default ad must
		// replace an empty carousel, and both course grids must be hidden.
		GlobalData.SessionID = "expired-" + rand();
		// Built directly rather than through open(), because open() waits for grid cells that
		// never come when loading fails.
		TodayActivityV3 a = Robolectric.buildActivity(TodayActivityV3.class).setup().get();
		waitFor("the load-failed toast", () -> app.getString(R.string.msg_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		waitFor("the default ad", () -> a.findViewById(R.id.iv_default_ad).getVisibility() == View.VISIBLE);
		assertEquals(0, ((RollingCycle) a.findViewById(R.id.roll_ad)).getChildCount());
		assertEquals(View.GONE, a.findViewById(R.id.gv_course).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.gv_course2).getVisibility());
	}

	private TodayActivityV3 open() {
		// The lists and the ads load separately, so open() waits for both before any test looks at
		// the screen.
		TodayActivityV3 a = Robolectric.buildActivity(TodayActivityV3.class).setup().get();
		waitFor("the course lists", () -> ((GridView) a.findViewById(R.id.gv_course)).getChildCount() > 0);
		waitFor("the ads", () -> a.findViewById(R.id.layout_loading_ad_main).getVisibility() == View.GONE);
		return a;
	}

	private Intent started(Class<?> cls) {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	private JsonObject addAd(int type, String content) {
		JsonObject ad = new JsonObject();
		ad.addProperty("ADID", "ad-" + rand());
		ad.addProperty("CustomerID", "c-demo");
		ad.addProperty("Title", "广告" + rand());
		ad.addProperty("Content", content);
		// OrderNum is 10 plus the current ad count, so each ad added by a test sorts after the ads
		// added before it.
		ad.addProperty("OrderNum", 10 + serverAds().size());
		ad.addProperty("Picture", "ad/ad1.png");
		ad.addProperty("Source", "办公室");
		ad.addProperty("Type", type);
		// BatchID is empty by default; only the type 5 study-plan ad sets one.
		ad.addProperty("BatchID", "");
		ad.addProperty("AddTime", "2026-12-01 08:00:00");
		server.data.get("system").getAsJsonArray("Ads").add(ad);
		return ad;
	}

	/** The company's ads in the order the carousel shows them. */
	private static List<JsonObject> serverAds() {
		List<JsonObject> ads = new ArrayList<>();
		for (JsonElement e : server.data.get("system").getAsJsonArray("Ads"))
			if (e.getAsJsonObject().get("CustomerID").getAsString().equals("c-demo"))
				ads.add(e.getAsJsonObject());
		// Sorts by OrderNum ascending; subtraction does not overflow for these small values.
		ads.sort((x, y) -> x.get("OrderNum").getAsInt() - y.get("OrderNum").getAsInt());
		return ads;
	}

	private static JsonObject course(String name) {
		for (JsonElement e : server.data.get("course").getAsJsonArray("Courses"))
			if (e.getAsJsonObject().get("CourseName").getAsString().equals(name))
				return e.getAsJsonObject();
		throw new AssertionError("no course " + name);
	}

	private static List<String> names(GridView gv) {
		// Requires at least one cell, so the checks over the names cannot pass on an empty grid.
		assertTrue(gv.getChildCount() > 0);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < gv.getChildCount(); i++)
			names.add(text(gv.getChildAt(i), R.id.tv_course_name));
		return names;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String rand() {
		// The first 8 characters of a random UUID, enough to keep names and IDs unique between
		// tests.
		return UUID.randomUUID().toString().substring(0, 8);
	}
}
