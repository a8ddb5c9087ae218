/*
 * Drives the VideoView2016 chapter player as the V2 detail opens it: a tapped section row or the
 * play button hands over an intent with sectionID and courseID. The player is then built from that
 * intent. Both c-101 chapters are registered as 120 s videos with the shadow media player. The
 * tests cover the chapter menu, previous and next, moving on when a video completes, and the study
 * count. They also check that the watched time is saved on a confirmed exit. runTime reads the
 * stored time from the stub server data and is shared with CourseInfoActivityV3Test.
 */
package com.mirerio.mixmic.activity.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.qixuntong2018.R;
import com.mirerio.videoview.MediaController;
import com.mirerio.videoview.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/** The chapter player, opened from the course detail V2 as the study map does. */
public class VideoView2016Test extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	private CourseInfoActivityV2 detail;
	private VideoView2016 screen;

	@Before
	public void loggedIn() {
		Constant.mContext = app;
		login();
		// A fresh section list and a cleared play-error flag keep earlier tests from steering
		// which chapter plays or from blocking playback.
		GlobalData.listSection = new ArrayList<>();
		VideoView.isPlayError = false;
		for (String s : new String[] { "c-101-s1", "c-101-s2" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video(s)), new ShadowMediaPlayer.MediaInfo(120000, 0));
	}

	private static String video(String sectionId) {
		return server.url() + "course/video/" + sectionId + ".mp4";
	}

	private void openDetail() {
		GlobalData.curCourseID = "c-101";
		detail = Robolectric.buildActivity(CourseInfoActivityV2.class).setup().get();
		// The exam badge only becomes visible once the detail has loaded, so it marks the sections
		// as ready to tap.
		waitFor("sections", () -> detail.findViewById(R.id.iv_exam_status).getVisibility() == View.VISIBLE);
	}

	private void play(Intent intent) {
		screen = Robolectric.buildActivity(VideoView2016.class, intent).setup().get();
	}

	private Intent next(String what) {
		Intent[] got = new Intent[1];
		waitFor(what, () -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
		return got[0];
	}

	private VideoView player() {
		return screen.findViewById(R.id.vv);
	}

	/**
	 * Depth-first search of the controller's view tree for a TextView with exactly this text;
	 * gives null when none matches.
	 */
	private static View button(ViewGroup root, String text) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
				return v;
			if (v instanceof ViewGroup && button((ViewGroup) v, text) != null)
				return button((ViewGroup) v, text);
		}
		return null;
	}

	private void tapSection(int row) {
		ListView list = detail.findViewById(R.id.list_course_info_section);
		list.performItemClick(null, row, row);
	}

	@Test
	public void chosenSectionPlaysWithChapterMenuNextAndPrevious() {
		// Completing the first chapter first lets the menu below show its complete mark on row 0
		// only.
		CourseActivityV2Test.completeSection("c-101", "c-101-s1");
		openDetail();
		tapSection(1);
		Intent intent = next("player");
		assertEquals("c-101-s2", intent.getStringExtra("sectionID"));
		assertEquals("c-101", intent.getStringExtra("courseID"));
		play(intent);
		assertEquals(video("c-101-s2"), player().mUri.toString());

		MediaController mc = player().getMediaController();
		button(mc, "章节").performClick();
		assertEquals(View.VISIBLE, mc.layout_scroll_out.getVisibility());
		assertEquals(2, mc.layoutScroll.getChildCount());
		assertEquals(View.VISIBLE, mc.layoutScroll.getChildAt(0).findViewById(R.id.imgProgressComplete).getVisibility());
		assertEquals(View.GONE, mc.layoutScroll.getChildAt(1).findViewById(R.id.imgProgressComplete).getVisibility());

		// Previous from the second chapter goes back to the first, and next returns to the second.
		mc.btn_last.performClick();
		assertEquals(video("c-101-s1"), player().mUri.toString());
		mc.btn_next.performClick();
		assertEquals(video("c-101-s2"), player().mUri.toString());
		mc.btn_last.performClick();
		// Completion can only be fired once the player is in a playback state.
		waitFor("prepared", () -> player().isInPlaybackState());
		shadowOf(player().mMediaPlayer).invokeCompletionListener();
		assertEquals("a finished chapter goes on to the next", video("c-101-s2"), player().mUri.toString());
	}

	@Test
	public void playButtonCountsTheStudyAndStartsAtTheFirstSection() {
		openDetail();
		int before = studyCount();
		detail.findViewById(R.id.img_course_info_play).performClick();
		Intent intent = next("player");
		// The play button passes the empty UUID as the section, and the player then starts at the
		// first chapter; the click also raises the server's study count by one.
		assertEquals(WebserviceMethodFactory.UUID_EMPTY, intent.getStringExtra("sectionID"));
		assertEquals(before + 1, studyCount());
		play(intent);
		assertEquals(video("c-101-s1"), player().mUri.toString());
	}

	@Test
	public void exitSavesTheWatchedTimeAndTheCourseUploadsIt() {
		openDetail();
		tapSection(0);
		play(next("player"));
		waitFor("playing", () -> player().isPlaying());
		waitFor("two seconds watched", () -> screen.curPlayTime >= 2);
		button(player().getMediaController(), "返回").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("closed", screen::isFinishing);
		waitFor("uploaded", () -> runTime("c-101-s1") > 0);
		// Only two seconds are awaited, but the stored time must be at least 5.
		assertTrue(runTime("c-101-s1") >= 5);
		waitFor("detail refreshed", () -> !((TextView) detail.findViewById(R.id.txt_course_info_progress)).getText().toString().equals("0%"));
	}

	@Test
	public void theNextChaptersWatchedTimeIsCappedAtItsOwnLength() {
		openDetail();
		tapSection(0);
		play(next("player"));
		waitFor("playing", () -> player().isPlaying());
		player().getMediaController().btn_next.performClick();
		waitFor("second chapter playing", () -> player().mUri.toString().equals(video("c-101-s2")) && player().isPlaying());
		// 100 s is more than the second chapter may record; the assertion expects 90 to be stored.
		screen.curPlayTime = 100;
		button(player().getMediaController(), "返回").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("uploaded", () -> runTime("c-101-s2") > 0);
		assertEquals("capped at the second chapter's 90 s", 90, runTime("c-101-s2"));
	}

	@Test
	public void aCourseWithoutChaptersSaysSoAndCloses() {
		Intent intent = new Intent(app, VideoView2016.class);
		// An empty section id with no detail opened leaves the freshly reset list empty, so the
		// player has no chapter to play.
		intent.putExtra("sectionID", WebserviceMethodFactory.UUID_EMPTY);
		intent.putExtra("courseID", "c-101");
		play(intent);
		assertEquals(app.getString(R.string.video_msg_no_chapter), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}

	private static int studyCount() {
		for (JsonElement e : server.data.get("course").getAsJsonArray("Courses"))
			if (e.getAsJsonObject().get("CourseID").getAsString().equals("c-101"))
				return e.getAsJsonObject().get("StudyCount").getAsInt();
		// -1 shows c-101 missing from the server data, which the before-and-after comparison would
		// then catch.
		return -1;
	}

	static int runTime(String sectionId) {
		for (JsonElement e : server.data.get("course").getAsJsonArray("SectionRecords")) {
			JsonObject r = e.getAsJsonObject();
			// Matches the test member m-1001 as well as the section; with no record the time reads
			// as 0, which the upload waits rely on.
			if (r.get("SectionID").getAsString().equals(sectionId) && r.get("MemberID").getAsString().equals("m-1001"))
				return r.get("RunTime").getAsInt();
		}
		return 0;
	}
}
