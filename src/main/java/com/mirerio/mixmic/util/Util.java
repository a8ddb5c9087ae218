package com.mirerio.mixmic.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.Locale;

public class Util {

	public static void startActivity(Context context, Class<?> cls, boolean finishSelf) {
		startActivity(context, cls, null, finishSelf);
	}

	// 打开新界面，finishSelf为true时关闭当前界面
	public static void startActivity(Context context, Class<?> cls, Bundle bundle, boolean finishSelf) {
		Intent intent = new Intent(context, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (finishSelf && context instanceof Activity)
			((Activity) context).finish();
	}

	public static void finishActivity(Activity activity) {
		activity.finish();
	}

	// ms为显示毫秒数，超过2秒按长提示显示
	public static Toast createToast(Context context, String text, int ms) {
		return Toast.makeText(context, text, toastDuration(ms));
	}

	public static Toast createToast(Context context, int resId, int ms) {
		return Toast.makeText(context, resId, toastDuration(ms));
	}

	private static int toastDuration(int ms) {
		return (ms == Toast.LENGTH_LONG || ms > 2000) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	// 判断是否联网
	public static boolean hasInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void LogD(String msg) {
		Log.d(Constant.LOGTAG, String.valueOf(msg));
	}

	// 32位小写MD5
	public static String MD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String GetFileSizeForMB(double size) {
		return String.format(Locale.US, "%.2fMB", size / 1024 / 1024);
	}

	public static String GetFileSizeForKB(double size) {
		return String.format(Locale.US, "%.2fKB", size / 1024);
	}

	// 将start到end之间的字符替换为*，end小于0时替换到末尾
	public static String getStarString(String content, int start, int end) {
		if (end < 0 || end > content.length())
			end = content.length();
		if (start < 0 || start >= end)
			return content;
		StringBuilder sb = new StringBuilder(content.substring(0, start));
		for (int i = start; i < end; i++)
			sb.append('*');
		sb.append(content.substring(end));
		return sb.toString();
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
			if (info.service.getClassName().equals(className))
				return true;
		}
		return false;
	}

	// 保留两位小数
	public static String formatTwoDecimals(double value) {
		return String.format(Locale.US, "%.2f", value);
	}
}
