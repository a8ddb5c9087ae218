package com.mirerio.mixmic.util;

import android.content.Context;
import android.content.pm.PackageInfo;

public class VersionUtil {

	// 读取当前应用版本号
	public static void InitVersionInfo(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			ConfigUtil.APP_VERSIONCODE = String.valueOf(pi.versionCode);
		} catch (Exception e) {
			Util.LogD(e.getMessage());
		}
	}
}
