package com.mirerio.mixmic.util;

import java.util.Locale;

public class DateTools {

	// 秒数转为 mm:ss，超过一小时为 HH:mm:ss
	public static String getTimeStr(int seconds) {
		int h = seconds / 3600;
		int m = seconds % 3600 / 60;
		int s = seconds % 60;
		if (h > 0)
			return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
		return String.format(Locale.US, "%02d:%02d", m, s);
	}
}
