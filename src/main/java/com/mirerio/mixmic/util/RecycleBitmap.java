package com.mirerio.mixmic.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// 界面销毁时释放图片占用的内存
public class RecycleBitmap {

	// 解除布局中所有控件对图片的引用
	public static void recycleViewGroup(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup)
				recycleViewGroup((ViewGroup) child);
			else if (child instanceof ImageView)
				((ImageView) child).setImageDrawable(null);
			child.setBackground(null);
		}
	}

	// 回收控件自己解码的图片（前景与背景）
	public static void recycleImageView(View view) {
		if (view instanceof ImageView) {
			Drawable d = ((ImageView) view).getDrawable();
			((ImageView) view).setImageDrawable(null);
			recycle(d);
		}
		Drawable bg = view.getBackground();
		view.setBackground(null);
		recycle(bg);
	}

	private static void recycle(Drawable d) {
		if (d instanceof BitmapDrawable) {
			d.setCallback(null);
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			if (bitmap != null && !bitmap.isRecycled())
				bitmap.recycle();
		}
	}
}
