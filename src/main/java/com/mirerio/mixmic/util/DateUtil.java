package com.mirerio.mixmic.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private static final String[] PARSE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	// 将服务器返回的日期文本按pattern格式化，为空或无法解析时返回defaultValue
	public static String getDateAndTimeByString(String date, String pattern, String defaultValue) {
		if (date == null || date.trim().equals(""))
			return defaultValue;
		String text = date.trim().replace('T', ' ').replace('/', '-');
		for (String p : PARSE_PATTERNS) {
			try {
				Date d = new SimpleDateFormat(p, Locale.CHINA).parse(text);
				return new SimpleDateFormat(pattern, Locale.CHINA).format(d);
			} catch (Exception e) {
				// 尝试下一种格式
			}
		}
		return defaultValue;
	}
}
