/*
 * Shared setup for offline tests: each test logs in to the demo member, then deletes the video
 * folder so no downloaded files remain. `cache` runs the same service calls the online app makes,
 * so the course rows it stores are left in the local cache. `downloaded` copies a stub server file
 * to the path `saved` computes. `noNetwork` and `next` let tests go offline and wait for the next
 * started activity.
 */
package com.mirerio.mixmic.activity.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.activity.main.ShadowSandboxAuthority;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.webservice.ManagerCourse;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/** Offline study starts from what the online app left on the device: cached course rows and downloaded files. */
@Config(shadows = ShadowSandboxAuthority.class)
public abstract class OfflineTestBase extends ServerTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void memberOfDemo() {
		Constant.mContext = app;
		GlobalData.clearData();
		login();
		// The folder is deleted after login, so only files that the test itself downloads are
		// present.
		FileUtil.deleteDirectory(new File(ConfigUtil.GetVideoAbsPath()));
	}

	/** The course as listed and opened online: the course list, details, sections and resources cache it. */
	protected void cache(String courseId, String courseName) {
		// Each call must return "success". Running the list, details, sections and resources in
		// order leaves every table the offline screens read filled for this course.
		assertEquals("success", ManagerCourse.GetCourseList(app, WebserviceMethodFactory.FILTER_COURSE,
				WebserviceMethodFactory.SORT_COURSE, WebserviceMethodFactory.UUID_EMPTY, true, courseName));
		assertEquals("success", ManagerCourse.GetCourseInfo(app, courseId, WebserviceMethodFactory.UUID_EMPTY));
		assertEquals("success", ManagerCourse.GetCourseSection(app, courseId, new ArrayList<>()));
		assertEquals("success", ManagerCourse.GetCourseResource(app, courseId, new ArrayList<>()));
	}

	/** A served file where the download panel saves it (course zips get ".zip"). */
	protected static File saved(String path) {
		// The name is the MD5 of the file name taken from the full served URL. For example,
		// "course/zip/c-103.zip" becomes MD5("c-103.zip") followed by ".zip", while videos keep no
		// extension.
		String name = Util.MD5(FileUtil.getFileNameFromUrl(server.url() + path));
		return new File(ConfigUtil.GetVideoAbsPath() + name + (path.endsWith(".zip") ? ".zip" : ""));
	}

	protected static void downloaded(String path) throws IOException {
		File to = saved(path);
		to.getParentFile().mkdirs();
		// The source is the stub server's file at the same relative path, and any copy left from
		// earlier is replaced.
		Files.copy(new File("stubs/stubserver/data/files/" + path).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	protected void noNetwork() {
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	protected Intent next(String what) {
		// A one-slot array lets the lambda store the intent it found. Each call takes the next
		// started activity, so repeated calls return successive starts.
		Intent[] got = new Intent[1];
		waitFor(what, () -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
		return got[0];
	}
}
