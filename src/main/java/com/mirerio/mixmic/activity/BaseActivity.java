/*
 * Shared base for the app's screens: it records the current screen in Constant.mContext, opens a
 * local file in another app by MIME type, and logs out. Logout keeps two first-use flags while
 * clearing all other preferences, can delete the video and document caches, and drops the cached
 * tree adapters. It then stops push and tells the server on a pool thread, and clears GlobalData
 * only after that call returns.
 */
package com.mirerio.mixmic.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.baidu.android.pushservice.PushManager;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.webservice.ManagerLogin;

import java.io.File;

/**
 * 界面基类（可作为ActivityGroup的子界面）。
 */
public class BaseActivity extends Activity {

	// 收到"finish"广播时关闭当前界面，由子类调用registerFinishReceiver注册并自行注销
	protected BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("finish".equals(intent.getAction()))
				finish();
		}
	};

	public void registerFinishReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("finish");
		registerReceiver(mFinishReceiver, filter);
	}

	protected void initParam() {
		Constant.mContext = this;
	}

	// 用系统中能打开该类型文件的应用打开本地文件
	public void openFiles(String path, boolean finishSelf) {
		File file = new File(path);
		// Takes the text after the last dot, lowercased, so "Report.PDF" gives "pdf". A name with
		// no dot gives the whole name, since lastIndexOf returns -1 and the substring starts at 0.
		String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可以打开该文件的应用", Toast.LENGTH_LONG).show();
		}
		// The screen closes even when no app could open the file.
		if (finishSelf)
			finish();
	}

	// 注销：清除登录信息（保留首次使用标记），clear为true时同时删除视频与资料缓存
	public void cancelClearCache(boolean clear, Context context) {
		// Both flags are read before clear() wipes every preference and are written back after it,
		// so they survive logout.
		int isfirst = PrefUtil.getPref(context, PrefUtil.PRE_ISFIRST_LOGIN, 0);
		int isfirstUseExam = PrefUtil.getPref(context, PrefUtil.PRE_ISFIRST_USE_EXAM, 0);
		SharedPreferences.Editor editor = PrefUtil.getEditor(context);
		editor.clear();
		editor.commit();
		PrefUtil.setPref(context, PrefUtil.PRE_ISFIRST_LOGIN, isfirst);
		PrefUtil.setPref(context, PrefUtil.PRE_ISFIRST_USE_EXAM, isfirstUseExam);

		if (clear) {
			FileUtil.deleteDirectory(new File(ConfigUtil.GetVideoNamePrefix()));
			FileUtil.deleteDirectory(new File(ConfigUtil.GetDocumentAbsPath()));
		}

		GlobalData.treeAdapter = null;
		GlobalData.treeAdapterDocument = null;

		// The task holds the application context rather than the activity, so it does not keep the
		// screen alive. GlobalData.clearData runs only after the server call returns, whatever its
		// result, because that call reads GlobalData.PUSH_USERID and PUSH_CHANNELID when it runs.
		final Context appContext = context.getApplicationContext();
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// 停止推送并通知服务器
				PushManager.stopWork(appContext);
				return ManagerLogin.RegistPushInfo(appContext, GlobalData.PUSH_USERID, GlobalData.PUSH_CHANNELID, "false");
			}

			@Override
			protected void onPostExecute(String result) {
				GlobalData.clearData();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
