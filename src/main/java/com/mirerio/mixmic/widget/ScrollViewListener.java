/*
 * Scroll-change callback with two hooks, one for PullRefreshListView and one for a plain
 * ScrollView, each given new and old offsets.
 */
package com.mirerio.mixmic.widget;

import android.widget.ScrollView;

/** 滚动位置变化的回调（MyScrollView 与 PullRefreshListView 共用） */
public interface ScrollViewListener {
	void onScrollChanged(PullRefreshListView listView, int x, int y, int oldx, int oldy);

	void onScrollChangedForScrollView(ScrollView scrollView, int x, int y, int oldx, int oldy);
}
