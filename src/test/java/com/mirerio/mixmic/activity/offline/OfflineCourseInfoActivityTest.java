/*
 * Opens the offline course screen the way the offline list does: it sets `GlobalData.curCourseID`
 * with no network and waits for the cached course name. Course rows come from the base class's
 * `cache`, and the files come from `downloaded`. One test covers a zip web course, which is
 * unpacked and played in `WebviewOfflineActivity`. The other covers a video course, whose chapters
 * and play button lead to `VideoView2016` reading the local file.
 */
package com.mirerio.mixmic.activity.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.activity.course.VideoView2016;
import com.mirerio.mixmic.activity.main.WebviewOfflineActivity;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.qixuntong2018.R;
import com.mirerio.videoview.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;

/** Offline course: OfflineCourseInfoActivity as the offline list opens it (curCourseID, no extras). */
public class OfflineCourseInfoActivityTest extends OfflineTestBase {

	/**
	 * The activity gets no extras and reads the course from `GlobalData.curCourseID`. Cutting the
	 * network first makes every detail come from the local cache.
	 */
	private OfflineCourseInfoActivity open(String courseId, String name) {
		noNetwork();
		GlobalData.curCourseID = courseId;
		OfflineCourseInfoActivity a = Robolectric.buildActivity(OfflineCourseInfoActivity.class).setup().get();
		waitFor("course", () -> name.equals(text(a, R.id.txt_offline_course_info_coursename)));
		return a;
	}

	private static String text(OfflineCourseInfoActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * This builds a fresh row view from the list's adapter and reads one TextView from it, so the
	 * list need not be laid out.
	 */
	private String rowText(OfflineCourseInfoActivity a, int list, int row, int id) {
		ListView lv = (ListView) a.findViewById(list);
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}

	@Test
	public void zipCourseShowsLocalDetailsAndPlaysUnpackedPackage() throws Exception {
		cache("c-103", "领导力提升");
		downloaded("course/zip/c-103.zip");
		OfflineCourseInfoActivity a = open("c-103", "领导力提升");
		assertEquals("领导力提升：课程简介。", text(a, R.id.txt_offline_course_info_content));
		assertEquals("课程时长：10分钟", text(a, R.id.txt_offline_course_info_totallength));

		a.findViewById(R.id.layout_offline_course_info_menu_section).performClick();
		ListView sections = (ListView) a.findViewById(R.id.list_offline_course_info_section);
		waitFor("sections", () -> sections.getAdapter().getCount() == 2);
		assertEquals("影响力", rowText(a, R.id.list_offline_course_info_section, 1, R.id.txt_course_info_section_title));

		a.findViewById(R.id.img_offline_course_info_play).performClick();
		Intent play = next("player");
		assertEquals(WebviewOfflineActivity.class.getName(), play.getComponent().getClassName());
		// The unpacked folder is named by the MD5 of "c-103.zip" under the video prefix, matching
		// the file name that `saved` gives the zip.
		String dir = ConfigUtil.GetVideoNamePrefix() + Util.MD5("c-103.zip") + "/";
		assertEquals("file:" + dir + "index.htm", play.getStringExtra("url"));
		// A file inside the package exists, which shows the zip was unpacked when play was
		// pressed. The shared player page has also been put in place.
		assertTrue(new File(dir + "sco2.htm").isFile());
		assertTrue(new File(ConfigUtil.GetVideoNamePrefix() + "mixplayer/Course/MobilePlay/courseofflineV2.htm").isFile());
	}

	@Test
	public void videoCourseShowsResourcesAndPlaysDownloadedChapters() throws Exception {
		cache("c-101", "团队管理入门");
		downloaded("course/video/c-101-s1.mp4");
		downloaded("course/video/c-101-s2.mp4");
		OfflineCourseInfoActivity a = open("c-101", "团队管理入门");

		a.findViewById(R.id.layout_offline_course_info_menu_resource).performClick();
		ListView resources = (ListView) a.findViewById(R.id.list_offline_course_info_resource);
		waitFor("resources", () -> resources.getAdapter().getCount() == 1);
		assertEquals("团队管理手册", rowText(a, R.id.list_offline_course_info_resource, 0, R.id.txt_course_info_resource_title));

		a.findViewById(R.id.layout_offline_course_info_menu_section).performClick();
		// The private `asyncLoadCourseSection` field is read because the section tab click starts
		// a new load. The row click below must wait until that task has FINISHED.
		Field reload = OfflineCourseInfoActivity.class.getDeclaredField("asyncLoadCourseSection");
		reload.setAccessible(true);
		waitFor("the sections reloaded", () -> {
			try {
				return ((AsyncTask<?, ?, ?>) reload.get(a)).getStatus() == AsyncTask.Status.FINISHED;
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		});
		((ListView) a.findViewById(R.id.list_offline_course_info_section)).performItemClick(null, 1, 1);
		assertEquals("c-101-s2", next("chapter").getStringExtra("sectionID"));

		a.findViewById(R.id.img_offline_course_info_play).performClick();
		Intent play = next("player");
		assertEquals(VideoView2016.class.getName(), play.getComponent().getClassName());
		// The play button passes `UUID_EMPTY` as the section ID and the course ID, and leaves
		// three sections in `GlobalData.listSection` for the player.
		assertEquals(WebserviceMethodFactory.UUID_EMPTY, play.getStringExtra("sectionID"));
		assertEquals("c-101", play.getStringExtra("courseID"));
		assertEquals(3, GlobalData.listSection.size());

		DataSource local = DataSource.toDataSource(app, Uri.fromFile(saved("course/video/c-101-s1.mp4")));
		// Registering 120000 ms of media info for the local file's data source lets
		// `ShadowMediaPlayer` accept it when the player sets it.
		ShadowMediaPlayer.addMediaInfo(local, new ShadowMediaPlayer.MediaInfo(120000, 0));
		VideoView2016 player = Robolectric.buildActivity(VideoView2016.class, play).setup().get();
		MediaPlayer mp = ((VideoView) player.findViewById(R.id.vv)).mMediaPlayer;
		// The player's MediaPlayer was given the first chapter's downloaded file, not a URL on the
		// server.
		assertEquals(local, shadowOf(mp).getDataSource());
	}
}
