/*
 * Lays visible children out left to right with a fixed gap and starts a new row when the next
 * child would pass the right edge. onMeasure sizes the group, and onLayout places children at the
 * sizes just measured. Both apply the same wrapping rule, so a change to one must be matched in
 * the other.
 */
package com.mirerio.mixmic.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** 子View按行排列，一行放不下时换行 */
public class AutoWrapView extends ViewGroup {
	private int mSpace;

	public AutoWrapView(Context context) {
		this(context, null);
	}

	public AutoWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Gap used both between children and between rows: 8 dp, for example 16 px at density 2.
		mSpace = (int) (8 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxW = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// When the width is unconstrained, every child goes on one row.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			maxW = Integer.MAX_VALUE;
		}
		int x = 0, y = 0, rowH = 0, usedW = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE) {
				continue;
			}
			measureChild(c, widthMeasureSpec, heightMeasureSpec);
			int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
			// The x > 0 test keeps at least one child on each row, so a child wider than the row
			// sits alone on its row. Example: maxW 100, widths 40 and 50, gap 16. The second child
			// would start at 56, and 56 + 50 > 100, so it wraps.
			if (x > 0 && x + cw > maxW) {
				x = 0;
				y += rowH + mSpace;
				rowH = 0;
			}
			x += cw + mSpace;
			// Subtracting mSpace drops the gap after the last child when tracking the widest row.
			usedW = Math.max(usedW, x - mSpace);
			rowH = Math.max(rowH, ch);
		}
		int h = y + rowH + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(usedW + getPaddingLeft() + getPaddingRight(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The right limit in the group's own coordinates; children start from the left padding.
		int maxW = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowH = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c.getVisibility() == GONE) {
				continue;
			}
			int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
			if (x > getPaddingLeft() && x + cw > maxW) {
				x = getPaddingLeft();
				y += rowH + mSpace;
				rowH = 0;
			}
			c.layout(x, y, x + cw, y + ch);
			x += cw + mSpace;
			rowH = Math.max(rowH, ch);
		}
	}
}
