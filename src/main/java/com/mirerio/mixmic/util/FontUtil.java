package com.mirerio.mixmic.util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class FontUtil {

	// 统一设置标题栏等文字字体
	public static void SET_TYPEFACE(Context context, TextView... views) {
		for (TextView view : views)
			view.setTypeface(Typeface.DEFAULT_BOLD);
	}
}
