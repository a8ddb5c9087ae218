package com.mirerio.mixmic.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * 此服务下载课程视频: keeps tools.receiver registered for DownloadManager completion broadcasts
 * while the service runs.
 */
public class DownloadVideoService extends Service {

	public static DownloadTools tools;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(tools.receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(tools.receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
