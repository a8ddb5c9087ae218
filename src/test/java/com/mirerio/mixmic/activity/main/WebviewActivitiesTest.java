/*
 * Drives the three WebView screens under Robolectric through one launch helper, which always puts
 * the server's course-share page in the url extra and then adds the caller's string extras as
 * key/value pairs. Each test checks how those extras shape the window: orientation, the fullscreen
 * flag, layer type and the title bar. It then pulls the JavaScript object registered as Android
 * from the shadow WebView and calls its methods directly, as page script would. Started activities
 * and sent broadcasts are read back from the application shadow, so assertions follow the order in
 * which the screens start activities and broadcast.
 */
package com.mirerio.mixmic.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV2;
import com.mirerio.mixmic.activity.course.CourseInfoActivityV3;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.entity.EntityAD;
import com.mirerio.mixmic.entity.EntityPopo;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.ManagerMain;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.UUID;

public class WebviewActivitiesTest extends ServerTestBase {

	/**
	 * Robolectric's application for the current test; every started activity and broadcast is
	 * recorded on its shadow, which is where the assertions read them.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private String page;

	@Before
	public void setUp() {
		// Constant.mContext is static and outlives a test, so it is pointed at this test's
		// application before login and before any manager call that uses it.
		Constant.mContext = app;
		login();
		// GlobalData is static; clearing the ad list and the current bubble keeps getbulletin from
		// matching entries left by an earlier test.
		GlobalData.listAd.clear();
		GlobalData.curPopo = null;
		// The random r value makes the URL unique per run, so a match on getLastLoadedUrl proves
		// this activity loaded it.
		page = server.url() + "study/m/courseshare.aspx?courseid=c-101&r=" + UUID.randomUUID();
	}

	@Test
	public void loadsTheUrlWithItsWindowExtras() {
		// an external-link ad from the Today tab
		WebviewActivity a = open(WebviewActivity.class, "orientation", "portrait", "title", "外部链接").get();
		// The url extra set by open() is loaded unchanged.
		assertEquals(page, web(a).getLastLoadedUrl());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_widget).getVisibility());
		// With the title bar shown, the back label is 返回 rather than the title extra that was
		// passed.
		assertEquals("返回", ((TextView) a.findViewById(R.id.txt_widget_btn_back)).getText().toString());
		assertFalse(fullscreen(a));

		// a course of type 3 from the course page: full screen, software layer, no bar
		WebviewActivity c = open(WebviewActivity.class, "fullscreen", "1", "title", "团队管理入门", "soft", "1").get();
		assertTrue(fullscreen(c));
		assertEquals(View.GONE, c.findViewById(R.id.layout_widget).getVisibility());
		assertEquals(View.LAYER_TYPE_SOFTWARE, c.findViewById(R.id.wv_common).getLayerType());
		// Without an orientation extra the requested orientation stays unspecified.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, c.getRequestedOrientation());

		WebviewActivity l = open(WebviewActivity.class, "orientation", "landscape", "title", "公告").get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, l.getRequestedOrientation());
		// Without the soft extra the WebView gets no layer type.
		assertEquals(View.LAYER_TYPE_NONE, l.findViewById(R.id.wv_common).getLayerType());
	}

	@Test
	public void bridgeGivesBulletinsAndOpensCourseExamAndExit() {
		// GetAdList fills GlobalData.listAd from the server; its first ad is then looked up
		// through the bridge by ADID.
		assertEquals("success", ManagerMain.GetAdList(app, 0));
		EntityAD ad = GlobalData.listAd.get(0);
		WebviewActivity a = open(WebviewActivity.class, "orientation", "portrait", "title", "公告").get();
		// The bridge is the object the activity registered under the JavaScript name Android, so
		// calling it here runs the code page script would reach.
		WebviewActivity.WebAppInterface bridge = (WebviewActivity.WebAppInterface) web(a).getJavascriptInterface("Android");

		// getbulletin answers with an XML fragment whose ID, Title, Source and AddTime elements
		// are copied from the matching ad.
		String xml = bridge.getbulletin(ad.ADID);
		assertTrue(xml, xml.contains("<ID>" + ad.ADID + "</ID><Title>" + ad.Title + "</Title>"));
		assertTrue(xml, xml.contains("<Source>" + ad.Source + "</Source><AddTime>" + ad.AddTime + "</AddTime>"));
		// An id found in neither the ad list nor the current bubble yields an empty string, not
		// null or an exception.
		assertEquals("", bridge.getbulletin("no-such-" + UUID.randomUUID()));
		EntityPopo popo = new EntityPopo();
		popo.BubbleID = "b-" + UUID.randomUUID();
		popo.BulletinTitle = "气泡公告";
		popo.Content = "<p>请按时参加培训</p>";
		popo.Source = "培训部";
		popo.AddTime = "2026-12-01 08:00:00";
		// getbulletin also matches GlobalData.curPopo by BubbleID, and its HTML Content goes
		// unescaped inside the Content element.
		GlobalData.curPopo = popo;
		assertTrue(bridge.getbulletin(popo.BubbleID).contains("<Title>气泡公告</Title><Content><p>请按时参加培训</p></Content>"));

		// gocourse stores the id in GlobalData.curCourseID and starts a course screen; from this
		// activity that screen is CourseInfoActivityV3.
		bridge.gocourse("c-102");
		assertEquals(CourseInfoActivityV3.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("c-102", GlobalData.curCourseID);
		bridge.goexam("t-fire-01");
		assertEquals(ExamDetailActivityV2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("t-fire-01", GlobalData.curExamID);
		// exit finishes the activity, and its refresh broadcast is the last one recorded.
		bridge.exit();
		assertTrue(a.isFinishing());
		assertEquals("refresh", lastBroadcast());
	}

	@Test
	public void refreshWebBroadcastReloadsThePage() {
		WebviewActivity a = open(WebviewActivity.class, "title", "exam").get();
		// Clearing the shadow's lastUrl means the next assertion can only pass if the broadcast
		// causes a fresh load.
		ReflectionHelpers.setField(web(a), "lastUrl", null);
		app.sendBroadcast(new Intent("refresh_web"));
		// Broadcast receivers run on the main looper, so it is idled before the URL is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(page, web(a).getLastLoadedUrl());
	}

	@Test
	public void closingSendsRefreshAndTheRefreshExtrasBroadcast() {
		// the exam page as the exam detail screen opens it
		ActivityController<WebviewActivity> c = open(WebviewActivity.class, "refresh", "refresh_exam_detail", "title", "exam", "fullscreen", "1");
		// With these extras Back finishes the activity and sends refresh at once.
		c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(c.get().isFinishing());
		assertEquals("refresh", lastBroadcast());
		// The action named in the refresh extra goes out only at destroy, after the refresh
		// broadcast.
		c.pause().stop().destroy();
		assertEquals("refresh_exam_detail", lastBroadcast());

		// the back bar closes without a refresh
		ActivityController<WebviewActivity> p = open(WebviewActivity.class, "orientation", "portrait", "title", "公告");
		// The count is taken before the click, so the check after destroy covers both the click
		// and teardown.
		int sent = shadowOf(app).getBroadcastIntents().size();
		p.get().findViewById(R.id.layout_widget_back).performClick();
		assertTrue(p.get().isFinishing());
		p.pause().stop().destroy();
		assertEquals(sent, shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void tencentPageOpensTheSameWay() {
		ActivityController<WebviewActivityTencent> c = open(WebviewActivityTencent.class, "refresh", "refresh_exam_detail", "title", "exam", "fullscreen", "1");
		// Here wv_common is a container whose first child is the real WebView, so the shadow is
		// read from that child and web() would not fit.
		WebView inner = (WebView) ((ViewGroup) c.get().findViewById(R.id.wv_common)).getChildAt(0);
		assertEquals(page, shadowOf(inner).getLastLoadedUrl());
		assertTrue(fullscreen(c.get()));
		WebviewActivityTencent.WebAppInterface bridge = (WebviewActivityTencent.WebAppInterface) shadowOf(inner).getJavascriptInterface("Android");
		bridge.gocourse("c-103");
		// This bridge opens CourseInfoActivityV2, unlike WebviewActivity's.
		assertEquals(CourseInfoActivityV2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("c-103", GlobalData.curCourseID);
		bridge.goexam("t-fire-02");
		assertEquals(ExamDetailActivityV2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// an exam page ignores Back
		assertFalse(c.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(c.get().isFinishing());
		// The refresh extra's action is still sent at destroy even though Back was refused.
		c.pause().stop().destroy();
		assertEquals("refresh_exam_detail", lastBroadcast());

		WebviewActivityTencent other = open(WebviewActivityTencent.class, "orientation", "portrait", "title", "直播").get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, other.getRequestedOrientation());
		// Without the fullscreen extra, Back finishes this variant and sends refresh.
		other.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(other.isFinishing());
		assertEquals("refresh", lastBroadcast());
	}

	@Test
	public void testCopyOpensTheSameWay() {
		// WebviewActivityTest is the activity under test, not a test class; without the soft extra
		// it still uses a software layer and keeps the title bar.
		WebviewActivityTest a = open(WebviewActivityTest.class, "orientation", "portrait", "title", "exam").get();
		assertEquals(page, web(a).getLastLoadedUrl());
		assertEquals(View.LAYER_TYPE_SOFTWARE, a.findViewById(R.id.wv_common).getLayerType());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_widget).getVisibility());
		WebviewActivityTest.WebAppInterface bridge = (WebviewActivityTest.WebAppInterface) web(a).getJavascriptInterface("Android");
		bridge.gocourse("c-104");
		assertEquals(CourseInfoActivityV2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("c-104", GlobalData.curCourseID);

		// With these extras Back returns false and leaves the activity open; the bridge's exit is
		// what closes it.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.isFinishing());
		bridge.exit();
		assertTrue(a.isFinishing());
		assertEquals("refresh", lastBroadcast());
	}

	/**
	 * Extras are read as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
	 * on the last key. setup() runs create through resume, so the page has been loaded when this
	 * returns.
	 */
	private <T extends Activity> ActivityController<T> open(Class<T> cls, String... extras) {
		Intent intent = new Intent(app, cls).putExtra("url", page);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/**
	 * Casts wv_common to WebView, so it only suits activities where that id is the WebView itself.
	 */
	private static ShadowWebView web(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.wv_common));
	}

	/**
	 * True when FLAG_FULLSCREEN is set in the window's layout params.
	 */
	private static boolean fullscreen(Activity a) {
		return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/**
	 * Action of the most recent broadcast; fails with an index error if nothing has been broadcast
	 * yet.
	 */
	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}
}
