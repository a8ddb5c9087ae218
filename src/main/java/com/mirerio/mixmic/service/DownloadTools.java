package com.mirerio.mixmic.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.mirerio.mixmic.util.ConfigUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载队列：queues files on listDownload and downloads them through the system DownloadManager,
 * one at a time or all at once (multiTask). A finished file leaves the queue.
 */
public class DownloadTools {

	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
	public static List<EntityDownloadInfo> listDownload = new ArrayList<EntityDownloadInfo>();
	/** True while nothing is being downloaded. */
	public static boolean stop = true;

	private DownloadManager dm;
	private OnDownloadListener listener;
	private boolean multiTask = false;

	public enum Enum_Download_Status {
		UNBEGIN, DOWNLOADING
	}

	public interface OnDownloadListener {
		void OnProgressChangedMultiTask();

		void OnProgressChangedSingle(long BYTES_DOWNLOADED_SO_FAR, long TOTAL_SIZE_BYTES, long id, String type);

		void OnComplete(long id);

		void OnStopTask(long id);

		void OnStopChanged(boolean stop);
	}

	public class EntityDownloadInfo {
		long downloadID = -1;
		String entityID;
		int type;
		String url;
		String saveDirPath;
		Enum_Download_Status status = Enum_Download_Status.UNBEGIN;
		boolean multiTask;
		String title;
		String saveName;

		public String getTitle() {
			return title;
		}

		public Enum_Download_Status getStatus() {
			return status;
		}

		public void setEntityID(String entityID) {
			this.entityID = entityID;
		}
		public void setType(int type) {
			this.type = type;
		}
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public void setSaveDirPath(String saveDirPath) {
			this.saveDirPath = saveDirPath;
		}
		public void setStatus(Enum_Download_Status status) {
			this.status = status;
		}
		public void setMultiTask(boolean multiTask) {
			this.multiTask = multiTask;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setSaveName(String saveName) {
			this.saveName = saveName;
		}
	}

	public DownloadTools(DownloadManager dm, Context context) {
		this.dm = dm;
	}

	public EntityDownloadInfo GetEntityDownloadInfoInstance() {
		return new EntityDownloadInfo();
	}

	public void setOnDownloadListener(OnDownloadListener listener) {
		this.listener = listener;
	}

	/** Starts the first waiting file, or every waiting file when multiTask. */
	public void startDownload(boolean multiTask) {
		this.multiTask = multiTask;
		boolean running = false;
		synchronized (listDownload) {
			for (EntityDownloadInfo info : listDownload) {
				if (info.status == Enum_Download_Status.UNBEGIN && (multiTask || !running)) {
					DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
					request.setTitle(info.title);
					request.setDestinationUri(Uri.fromFile(new File(ConfigUtil.ROOT_SRC + info.saveDirPath, info.saveName)));
					info.downloadID = dm.enqueue(request);
					info.status = Enum_Download_Status.DOWNLOADING;
				}
				if (info.status == Enum_Download_Status.DOWNLOADING)
					running = true;
			}
		}
		setStop(!running);
	}

	private void setStop(boolean value) {
		if (stop != value) {
			stop = value;
			if (listener != null)
				listener.OnStopChanged(value);
		}
	}

	private EntityDownloadInfo find(long id) {
		synchronized (listDownload) {
			for (EntityDownloadInfo info : listDownload) {
				if (info.downloadID == id)
					return info;
			}
		}
		return null;
	}

	/** Registered for DownloadManager.ACTION_DOWNLOAD_COMPLETE: the file leaves the queue and the next one starts. */
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			EntityDownloadInfo info = find(id);
			if (info == null)
				return;
			int status = DownloadManager.STATUS_FAILED;
			Cursor c = dm.query(new DownloadManager.Query().setFilterById(id));
			if (c != null) {
				if (c.moveToFirst())
					status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				c.close();
			}
			synchronized (listDownload) {
				listDownload.remove(info);
			}
			if (listener != null) {
				if (status == DownloadManager.STATUS_SUCCESSFUL)
					listener.OnComplete(id);
				else
					listener.OnStopTask(id);
			}
			startDownload(multiTask);
		}
	};

	/** Watches the download table and reports the progress of the running files. */
	public class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			if (listener == null)
				return;
			if (multiTask) {
				listener.OnProgressChangedMultiTask();
				return;
			}
			EntityDownloadInfo running = null;
			synchronized (listDownload) {
				for (EntityDownloadInfo info : listDownload) {
					if (info.status == Enum_Download_Status.DOWNLOADING)
						running = info;
				}
			}
			if (running == null)
				return;
			Cursor c = dm.query(new DownloadManager.Query().setFilterById(running.downloadID));
			if (c == null)
				return;
			if (c.moveToFirst()) {
				long sofar = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				long total = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				String type = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
				if (total > 0)
					listener.OnProgressChangedSingle(sofar, total, running.downloadID, type);
			}
			c.close();
		}
	}
}
