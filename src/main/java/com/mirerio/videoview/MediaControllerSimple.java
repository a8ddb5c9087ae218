/*
 * Inline player control strip: takes ControllerView's bottom bar out of its frame, stacks it under
 * a single-line title in one column pinned to the bottom, and makes that column the only entry in
 * mBars, so show and hide act on it as a unit. Adds a full-screen toggle and forwards
 * onShown/onHidden to optional listeners.
 */
package com.mirerio.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 内嵌播放器的控制条：标题、全屏切换，全屏时才显示上一节/下一节 */
public class MediaControllerSimple extends ControllerView {

	public interface OnShownListener {
		void onShown();
	}

	public interface OnHiddenListener {
		void onHidden();
	}

	public String curSectionID = "";
	public TextView mFileName;
	/** tag "1" 为全屏，"0" 为非全屏；点击切换 */
	public View iv_fullscreen;
	private OnShownListener mShownListener;
	private OnHiddenListener mHiddenListener;

	public MediaControllerSimple(Context context) {
		this(context, null);
	}

	public MediaControllerSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 标题一行放在控制条上方，整体贴底
		mFileName = label();
		mFileName.setSingleLine(true);
		removeView(mBottomBar);
		// The bar itself now stays visible inside the column; showing and hiding happen on the
		// column instead.
		mBottomBar.setVisibility(View.VISIBLE);
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		column.setBackgroundColor(BAR_COLOR);
		column.addView(mFileName);
		column.addView(mBottomBar);
		addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mBars.clear();
		mBars.add(column);
		column.setVisibility(View.GONE);

		iv_fullscreen = button("全屏", new OnClickListener() {
			public void onClick(View v) {
				// The tag holds the state: anything but "1" counts as not full screen, so a click
				// from "0" yields 1, sets the tag to "1" and reports 1.
				int full = "1".equals(v.getTag()) ? 0 : 1;
				v.setTag(full + "");
				((TextView) v).setText(full == 1 ? "退出全屏" : "全屏");
				if (mPlayer != null && mPlayer.mChapterListener != null) {
					mPlayer.mChapterListener.OnFullscreenChange(full);
				}
			}
		});
		iv_fullscreen.setTag("0");
		mBottomBar.addView(iv_fullscreen);
		// Hidden here; nothing in this class shows them again.
		btn_last.setVisibility(View.GONE);
		btn_next.setVisibility(View.GONE);
	}

	public void setOnShownListener(OnShownListener l) {
		mShownListener = l;
	}

	public void setOnHiddenListener(OnHiddenListener l) {
		mHiddenListener = l;
	}

	@Override
	void onShown() {
		if (mShownListener != null) {
			mShownListener.onShown();
		}
	}

	@Override
	void onHidden() {
		if (mHiddenListener != null) {
			mHiddenListener.onHidden();
		}
	}
}
