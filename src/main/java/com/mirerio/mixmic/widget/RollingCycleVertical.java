/*
 * A RollingCycle that sets the inherited mVertical flag once the parent constructor has run; both
 * constructors end up here.
 */
package com.mirerio.mixmic.widget;

import android.content.Context;
import android.util.AttributeSet;

/** 纵向分页轮播，用法同 RollingCycle */
public class RollingCycleVertical extends RollingCycle {

	public RollingCycleVertical(Context context) {
		this(context, null);
	}

	public RollingCycleVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
		mVertical = true;
	}
}
