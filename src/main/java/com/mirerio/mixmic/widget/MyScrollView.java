/*
 * Forwards every scroll position change to one optional ScrollViewListener, after the base class
 * has handled the change.
 */
package com.mirerio.mixmic.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** 可监听滚动位置的ScrollView */
public class MyScrollView extends ScrollView {
	private ScrollViewListener mScrollViewListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener l) {
		mScrollViewListener = l;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, scrolling simply raises no callback. Setting a new listener
		// replaces the previous one.
		if (mScrollViewListener != null) {
			mScrollViewListener.onScrollChangedForScrollView(this, x, y, oldx, oldy);
		}
	}
}
