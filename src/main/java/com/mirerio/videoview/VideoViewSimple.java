/*
 * A player embedded in a page. Its size is set through setDisplayParam and its controls come from
 * a MediaControllerSimple that is already in the layout. Unlike VideoView, it adds no overlay,
 * shows no loading dialog and keeps only a static error flag. The back key reaches OnCancelConfirm
 * only while is_interrupt_backkey is true and a listener is set.
 */
package com.mirerio.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/** 页面内嵌的播放器：大小由 setDisplayParam 指定，控制条是布局里的 MediaControllerSimple */
public class VideoViewSimple extends PlayerView {
	public static boolean isPlayError = false;

	public MediaControllerSimple mMediaController;
	/** 为 true 时返回键交给 OnCancelConfirm */
	public boolean is_interrupt_backkey = false;

	public VideoViewSimple(Context context) {
		this(context, null);
	}

	public VideoViewSimple(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the static error flag is reset here; it is shared with every other VideoViewSimple.
		isPlayError = false;
	}

	@Override
	void setPlayError(boolean error) {
		isPlayError = error;
	}

	public void setMediaController(MediaControllerSimple controller) {
		mMediaController = controller;
		mController = controller;
		// Both controller fields and the controller's back reference are set together, and the
		// controller is not added to any parent here.
		controller.setPlayer(this);
	}

	public MediaControllerSimple getMediaController() {
		return mMediaController;
	}

	/** 播放区的宽高（像素） */
	public void setDisplayParam(int width, int height) {
		mDisplayWidth = width;
		// These values take effect only after setVideoLayout requests a new layout.
		mDisplayHeight = height;
	}

	/** 按 setDisplayParam 的大小重新布局 */
	public void setVideoLayout() {
		requestLayout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (is_interrupt_backkey && keyCode == KeyEvent.KEYCODE_BACK && mChapterListener != null) {
			mChapterListener.OnCancelConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
