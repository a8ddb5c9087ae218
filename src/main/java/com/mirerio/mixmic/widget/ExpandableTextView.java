/*
 * A TextView that collapses to two lines once its text has been measured and switches between two
 * lines and unlimited lines on request. The first measure that produces a layout reports the line
 * count to the line listener. If the text has more than two lines and is not expanded, that pass
 * then limits it to two lines and measures again. Setting mInitialized back to false makes the
 * next measure repeat this check.
 */
package com.mirerio.mixmic.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** 超过两行时收起显示、可展开的TextView */
public class ExpandableTextView extends TextView {

	public interface OnLineListener {
		void OnLineGet(int lines);
	}

	public interface OnExpandListener {
		void onExpand(ExpandableTextView view);
	}

	public interface OnCollapseListener {
		void onCollapse(ExpandableTextView view);
	}

	private static final int COLLAPSED_LINES = 2;

	/** 是否已按全文测量过行数；置 false 后下一次测量重新计算 */
	public boolean mInitialized = false;
	public boolean mExpanded = false;
	private OnLineListener mLineListener;
	private OnExpandListener mExpandListener;
	private OnCollapseListener mCollapseListener;

	public ExpandableTextView(Context context) {
		super(context);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetOnLineListener(OnLineListener l) {
		mLineListener = l;
	}

	public ExpandableTextView setOnExpandListener(OnExpandListener l) {
		mExpandListener = l;
		return this;
	}

	public ExpandableTextView setOnCollapseListener(OnCollapseListener l) {
		mCollapseListener = l;
		return this;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	/** 展开/收起切换（不做动画，参数保留） */
	public void toggle(boolean animate) {
		mExpanded = !mExpanded;
		// Integer.MAX_VALUE removes the line limit. Only the listener matching the new state fires
		// on each toggle.
		setMaxLines(mExpanded ? Integer.MAX_VALUE : COLLAPSED_LINES);
		if (mExpanded && mExpandListener != null) {
			mExpandListener.onExpand(this);
		} else if (!mExpanded && mCollapseListener != null) {
			mCollapseListener.onCollapse(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// getLayout() is null until the text has been laid out, so the check waits for the first
		// measure that produced one.
		if (!mInitialized && getLayout() != null) {
			mInitialized = true;
			// The count comes from the layout just measured. On the first pass this class has not
			// yet applied its two-line limit.
			int lines = getLineCount();
			if (mLineListener != null) {
				mLineListener.OnLineGet(lines);
			}
			if (!mExpanded && lines > COLLAPSED_LINES) {
				setMaxLines(COLLAPSED_LINES);
				// Measured again so the reported size reflects the two-line limit and not the full
				// text.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
