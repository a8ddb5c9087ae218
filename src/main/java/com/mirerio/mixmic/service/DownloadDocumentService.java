package com.mirerio.mixmic.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.mirerio.mixmic.util.Util;

/**
 * Keeps toolsDownloadDoc.receiver registered for DownloadManager completion broadcasts while the
 * service runs.
 */
public class DownloadDocumentService extends Service {

	// 此服务下载文档
	public static DownloadTools toolsDownloadDoc;

	public static boolean stop = false;

	/**
	 * Called when a client is binding to the service with bindService()
	 * 
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("SERVICE", "onBind..............");
		return null;
	}

	/**
	 * Called by the system when the service is first created; do not call this
	 * method directly.
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		Log.i("SERVICE", "onCreate..............");
		Util.LogD("打开服务");
	}

	/**
	 * Called by the system to notify a Service that it is no longer used and is
	 * being removed.
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Util.LogD("关闭服务");
		super.onDestroy();
		try {
			// Unregistering a receiver that was never registered throws. That exception is caught
			// here so onDestroy still completes.
			unregisterReceiver(toolsDownloadDoc.receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Util.LogD("开始服务");
		try {
			registerReceiver(toolsDownloadDoc.receiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The base implementation calls onStart, which is where the receiver gets registered.
		return super.onStartCommand(intent, flags, startId);
	}
}
