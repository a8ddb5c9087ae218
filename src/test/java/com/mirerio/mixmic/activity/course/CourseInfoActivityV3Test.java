/*
 * Exercises CourseInfoActivityV3, the course detail with the inline player, against the stub
 * server and Robolectric's shadow media player. Tests build the screen through a kept
 * ActivityController after setting curCourseID, and wait until GlobalData holds this course and
 * its sections. Videos are registered with the shadow player so playback prepares, and leaving
 * through the back button and its confirm dialog uploads the watched time, read back through
 * VideoView2016Test.runTime. The other tests cover the web player for web courses, favourites,
 * sharing, the exam badge and the play timer stopping on destroy.
 */
package com.mirerio.mixmic.activity.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.exam.ExamDetailActivityV2;
import com.mirerio.mixmic.activity.main.WebviewActivity;
import com.mirerio.mixmic.entity.EntityCourseSection;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.HttpUtil;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.qixuntong2018.R;
import com.mirerio.videoview.VideoViewSimple;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.URLEncoder;
import java.util.ArrayList;

/** Course detail with the inline player, opened after a course row sets curCourseID. */
public class CourseInfoActivityV3Test extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so a test can drive the screen through pause, stop and destroy after setup.
	 */
	private ActivityController<CourseInfoActivityV3> controller;
	private CourseInfoActivityV3 screen;

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		GlobalData.curCourseInfo = null;
		// Reset along with the play-error flag so that sections or a failed playback from an
		// earlier test cannot satisfy a wait or block playing.
		GlobalData.listSection = new ArrayList<>();
		VideoViewSimple.isPlayError = false;
	}

	private void build(String courseId) {
		GlobalData.curCourseID = courseId;
		Intent i = new Intent(app, CourseInfoActivityV3.class);
		// The screen is started with a catalog id, as it is when opened from a course row.
		i.putExtra("catalogID", "cat-mgmt");
		// setup runs create, start and resume, so loading begins before the waits.
		controller = Robolectric.buildActivity(CourseInfoActivityV3.class, i).setup();
		screen = controller.get();
	}

	/** Lets the shadowed player play a section's video of the given length. */
	private static void video(String sectionId, int millis) {
		// Without registered media info the shadow player cannot prepare the URL; the info gives
		// the duration in ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.url() + "course/video/" + sectionId + ".mp4"),
				new ShadowMediaPlayer.MediaInfo(millis, 0));
	}

	private void open(String courseId, int sections) {
		build(courseId);
		// Both the course id and the prefix of the first section id must match, so a course or
		// list left from another course cannot end the wait early.
		waitFor("course and sections", () -> GlobalData.curCourseInfo != null && courseId.equals(GlobalData.curCourseInfo.getCourseID())
				&& GlobalData.listSection.size() == sections && GlobalData.listSection.get(0).getSectionID().startsWith(courseId));
	}

	private ListView sections() {
		return screen.findViewById(R.id.list_course_info_section);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String percent(int row) {
		return ((TextView) sections().getAdapter().getView(row, null, sections()).findViewById(R.id.txt_course_info_section_percent)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private Intent next(String what) {
		// A one-slot array lets the lambda keep the intent it took; every call consumes the next
		// started activity.
		Intent[] got = new Intent[1];
		waitFor(what, () -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
		return got[0];
	}

	@Test
	public void showsTheCourseItsSectionsAndItsOverlays() {
		open("c-101", 2);
		assertEquals("团队管理入门", text(R.id.txt_course_info_coursename));
		assertEquals(app.getString(R.string.course_info_catalog, "管理技能/领导力"), text(R.id.txt_course_info_catalog));
		// The total length line is the string resource formatted with 3.
		assertEquals(String.format(app.getString(R.string.course_info_length), 3), text(R.id.txt_course_info_totallength));
		assertEquals("0%", percent(0));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.img_course_info_share).getVisibility());
		click(R.id.txt_course_desc_tag);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_course_desc).getVisibility());
		click(R.id.iv_close_course_desc);
		assertEquals(View.GONE, screen.findViewById(R.id.layout_course_desc).getVisibility());
		click(R.id.layout_comment);
		assertEquals(CourseCommentActivity.class.getName(), next("comments").getComponent().getClassName());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_exam_status).getVisibility());
	}

	@Test
	public void videoPlaysInlineAndTheWatchedTimeReachesTheServer() {
		video("c-112-s1", 60000);
		open("c-112", 1);
		click(R.id.layout_comment);
		// The comment screen's intent is taken off the queue here, so it is not left for later
		// reads of started activities.
		next("comments");
		click(R.id.img_course_info_play);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.widget_video).getVisibility());
		VideoViewSimple player = screen.findViewById(R.id.vv_simple);
		waitFor("playing", player::isPlaying);
		// curPlayTime counts whole seconds while playing; three are needed so the upload below has
		// a time above zero.
		waitFor("three seconds watched", () -> screen.curPlayTime >= 3);
		click(R.id.img_back);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("upload and close", screen::isFinishing);
		// Refetching the course from the server checks what was stored, not the screen's own copy.
		assertEquals("success", ManagerCourse.GetCourseInfo(app, "c-112", ""));
		assertTrue("server progress moved", GlobalData.curCourseInfo.getProgress() > 0);
	}

	@Test
	public void playOnAVideoCourseWithoutSectionsPlaysNothing() {
		server.api("Course.Course.GetCourseSection", r -> new JsonArray());
		build("c-112");
		// With an empty section reply the list is given zero height; that is the sign loading
		// finished.
		waitFor("empty section list", () -> sections().getLayoutParams().height == 0);
		click(R.id.img_course_info_play);
		// Play must neither set a video URI nor close the screen when there are no sections.
		assertNull(((VideoViewSimple) screen.findViewById(R.id.vv_simple)).mUri);
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theNextSectionsWatchedTimeIsCappedAtItsOwnLength() {
		video("c-101-s1", 120000);
		video("c-101-s2", 120000);
		open("c-101", 2);
		// The list is kept by reference, so a reload can be spotted by GlobalData pointing at a
		// new list.
		ArrayList<EntityCourseSection> loaded = GlobalData.listSection;
		click(R.id.img_course_info_play);
		VideoViewSimple player = screen.findViewById(R.id.vv_simple);
		waitFor("first section playing", player::isPlaying);
		// Firing completion on the first video moves playback on to the second section.
		shadowOf(player.mMediaPlayer).invokeCompletionListener();
		waitFor("second section playing", () -> player.mUri.toString().endsWith("c-101-s2.mp4") && player.isPlaying());
		// the upload's section reload writes RunTime 0 locally: wait for it before the exit stores the time
		waitFor("first section's time uploaded and sections reloaded", () -> VideoView2016Test.runTime("c-101-s1") > 0
				&& GlobalData.listSection != loaded && screen.findViewById(R.id.loading).getVisibility() == View.GONE);
		// 100 s exceeds what the second section may record; the assertion expects 90 to be stored.
		screen.curPlayTime = 100;
		click(R.id.img_back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("upload and close", screen::isFinishing);
		assertEquals("capped at the second section's 90 s", 90, VideoView2016Test.runTime("c-101-s2"));
	}

	@Test
	public void confirmedExitWithoutNetworkStillCloses() {
		open("c-112", 1);
		// Dropping the network after loading shows that the confirmed exit closes even when the
		// upload cannot be sent.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(R.id.img_back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("closed", screen::isFinishing);
	}

	@Test
	public void closingTheScreenStopsThePlayTimer() {
		video("c-112-s1", 60000);
		open("c-112", 1);
		click(R.id.img_course_info_play);
		waitFor("counting", () -> screen.curPlayTime >= 2);
		controller.pause().stop().destroy();
		// isRun is the flag the play timer checks, so destroying the screen must clear it.
		assertFalse(screen.isRun);
	}

	@Test
	public void webCourseOpensThePlayerPageAndItsProgressShowsOnReturn() throws Exception {
		open("c-103", 2);
		click(R.id.img_course_info_play);
		Intent web = next("web player");
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra("url");
		// The player page URL begins with the client, course, member and customer fields; the ids
		// are the stub server's test data.
		assertTrue(url, url.startsWith(ConfigUtil.URL_VIDEO_EXAM + "?client=android&courseid=c-103&memberid=m-1001&customerid=c-demo"));
		assertEquals("1", web.getStringExtra("fullscreen"));

		WebviewActivity player = Robolectric.buildActivity(WebviewActivity.class, web).setup().get();
		WebView wv = player.findViewById(R.id.wv_common);
		String loaded = shadowOf(wv).getLastLoadedUrl();
		// The loaded URL carries the member's real name unencoded, so it is encoded before
		// fetching the page and checking for the course name.
		assertTrue(HttpUtil.getWebContent(loaded.replace(GlobalData.RealName, URLEncoder.encode(GlobalData.RealName, "UTF-8"))).contains("领导力提升"));
		// Leaving the web player with back is what lets the detail refresh the first section to
		// 100%.
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("first section studied", () -> GlobalData.listSection.get(0).getProgress() == 100);
		assertEquals("100%", percent(0));
		assertEquals("0%", percent(1));

		sections().performItemClick(null, 1, 1);
		// Tapping a later section opens the same player page with that section's id appended.
		assertTrue(next("second section").getStringExtra("url").endsWith("&sectionid=c-103-s2"));
	}

	@Test
	public void favouriteOnAndOff() {
		open("c-104", 2);
		click(R.id.img_course_info_favourite);
		waitFor("kept", () -> app.getString(R.string.course_fav_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(GlobalData.curCourseInfo.isHasFavorite());
		String favs = server.data.get("course").getAsJsonArray("Favorites").toString();
		assertTrue(favs, favs.contains("\"KeyID\":\"c-104\""));
		// Adding a favourite also stores the default favourite tag on the server.
		assertTrue(server.data.get("course").getAsJsonArray("Tags").toString().contains(app.getString(R.string.str_fav_tag_default)));

		click(R.id.img_course_info_favourite);
		waitFor("dropped", () -> app.getString(R.string.course_fav_cancel).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.data.get("course").getAsJsonArray("Favorites").toString().contains("\"KeyID\":\"c-104\""));
	}

	@Test
	public void favouriteFailureSaysSo() {
		open("c-104", 2);
		// Dropping the server's sessions makes the favourite request fail, so the flag must stay
		// false.
		server.sessions.clear();
		click(R.id.img_course_info_favourite);
		waitFor("failure toast", () -> app.getString(R.string.course_fav_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(GlobalData.curCourseInfo.isHasFavorite());
	}

	@Test
	public void shareHandsTheCourseLinkToTheChooser() {
		open("c-101", 2);
		click(R.id.img_course_info_share);
		Intent chooser = next("share chooser");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The share text starts with prose; the link is everything from its first "http", which
		// must equal the course's share link.
		String link = text.substring(text.indexOf("http"));
		assertEquals(GlobalData.curCourseInfo.getToWeiXin(), link);
		assertTrue(HttpUtil.getWebContent(link).contains("团队管理入门"));
	}

	@Test
	public void examBadgeNeedsTheCourseStudiedFirst() {
		open("c-112", 1);
		click(R.id.iv_exam_status);
		assertEquals("课程必须学过才能进行考试", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void examBadgeOpensTheExamOnceTheCourseIsStudied() {
		// Marking the only section complete on the server is what makes the badge open the exam
		// instead of showing the toast.
		CourseActivityV2Test.completeSection("c-112", "c-112-s1");
		open("c-112", 1);
		click(R.id.iv_exam_status);
		assertEquals(ExamDetailActivityV2.class.getName(), next("exam").getComponent().getClassName());
		assertEquals("t-prod-01", GlobalData.curExamID);
	}
}
