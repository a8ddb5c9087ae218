/*
 * Runs DownloadInfoActivity against the static DownloadTools.listDownload queue, which is emptied
 * before each test. The screen first shows its empty view. One entry is then queued the way course
 * detail queues it, and a pause/resume makes the screen read the queue again. The row is inflated
 * straight from the adapter to check its title and status text.
 */
package com.mirerio.mixmic.activity.my;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirerio.mixmic.ServerTestBase;
import com.mirerio.mixmic.service.DownloadTools;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.qixuntong2018.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The download list, opened from the My tab with no extras: the queue course details fill. */
public class DownloadInfoActivityTest extends ServerTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void emptyQueue() {
		Constant.mContext = app;
		// listDownload is static, so without clearing, entries from another test would show up as
		// rows here.
		DownloadTools.listDownload.clear();
	}

	@Test
	public void showsTheQueueOrTheEmptyView() {
		ActivityController<DownloadInfoActivity> c = Robolectric.buildActivity(DownloadInfoActivity.class).setup();
		DownloadInfoActivity screen = c.get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_no_result).getVisibility());

		// queued as the course detail's download does
		DownloadTools tools = new DownloadTools((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE), app);
		// Entries come from a DownloadTools instance, because GetEntityDownloadInfoInstance is an
		// instance method.
		DownloadTools.EntityDownloadInfo info = tools.GetEntityDownloadInfoInstance();
		info.setEntityID("c-104");
		info.setUrl(server.url() + "course/zip/c-104.zip");
		info.setTitle("会议组织与主持");
		info.setStatus(DownloadTools.Enum_Download_Status.UNBEGIN);
		DownloadTools.listDownload.add(info);
		// Adding to the list does not change the screen by itself; pausing and resuming does.
		c.pause().resume();

		ListView list = screen.findViewById(R.id.list_download);
		assertEquals(View.GONE, screen.findViewById(R.id.layout_no_result).getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("会议组织与主持", ((TextView) row.findViewById(R.id.txt_download_item_title)).getText().toString());
		// An UNBEGIN entry shows the waiting text 等待下载 as its status.
		assertEquals("等待下载", ((TextView) row.findViewById(R.id.txt_download_item_status)).getText().toString());
	}
}
