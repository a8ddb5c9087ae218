/*
 * A ScrollView subclass that adds no behaviour of its own. Both constructors pass straight to
 * ScrollView, so it can be created in code or inflated from XML.
 */
package com.mirerio.mixmic.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/** 纵向滚动的内容区 */
public class MirerioVerticalScrollView extends ScrollView {

	public MirerioVerticalScrollView(Context context) {
		super(context);
	}

	public MirerioVerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
