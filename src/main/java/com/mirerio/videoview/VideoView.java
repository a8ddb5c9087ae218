/*
 * A full-screen chapter player built on PlayerView. The constructors reset the shared static
 * state. setMediaController lays a MediaController over the parent layout and gives it the current
 * chapter list. PlayerView's hooks onOpening, afterPrepared and onError show and dismiss a loading
 * ProgressDialog, and playback starts as soon as preparation ends. isPlayError, isShowChapterMenu,
 * curChapterList and mPD are static, so every instance shares them and the most recently
 * constructed view resets them. The back key goes to mChapterListener whenever one is set.
 */
package com.mirerio.videoview;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 全屏章节播放器：准备好后自动播放，控制层带章节菜单，返回键交给 OnCancelConfirm */
public class VideoView extends PlayerView {
	public static final int VIDEO_LAYOUT_SCALE = 1;
	public static final int VIDEO_LAYOUT_STRETCH = 2;

	public static boolean isPlayError = false;
	public static boolean isShowChapterMenu = false;
	public static List<JSONObject> curChapterList = new ArrayList<JSONObject>();
	/** 加载视频时的等待框 */
	public static ProgressDialog mPD;

	public MediaController mMediaController;

	public VideoView(Context context) {
		this(context, null);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each new view clears the static flags and drops the dialog reference, so state left by
		// an earlier instance is not reused.
		isPlayError = false;
		mPD = null;
		isShowChapterMenu = false;
		// Focus is needed for onKeyDown to receive the back key; onAttachedToWindow also requests
		// it once the view is attached.
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	void setPlayError(boolean error) {
		isPlayError = error;
	}

	public void setChapterArrayList(ArrayList<JSONObject> list) {
		// The list is kept statically, so a controller attached later still receives it through
		// setMediaController.
		curChapterList = list;
		if (mMediaController != null) {
			mMediaController.setChapters(list);
		}
	}

	/** 控制层铺在播放器所在的父布局上 */
	public void setMediaController(MediaController controller) {
		// The previous controller leaves its parent first, so swapping controllers never stacks
		// two overlays.
		if (mMediaController != null && mMediaController.getParent() != null) {
			((ViewGroup) mMediaController.getParent()).removeView(mMediaController);
		}
		mMediaController = controller;
		// mController is the PlayerView-side reference; both fields must point at the same
		// controller.
		mController = controller;
		controller.setPlayer(this);
		controller.setChapters(curChapterList);
		// The overlay is added only when the player already sits in a ViewGroup; if this is called
		// before attachment, the controller stays unparented.
		if (controller.getParent() == null && getParent() instanceof ViewGroup) {
			((ViewGroup) getParent()).addView(controller, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
	}

	public MediaController getMediaController() {
		return mMediaController;
	}

	/** layout: VIDEO_LAYOUT_SCALE 按比例适应，VIDEO_LAYOUT_STRETCH 铺满；aspectRatio 为宽/高，0 表示按视频本身 */
	public void setVideoLayout(int layout, float aspectRatio) {
		// Any value other than VIDEO_LAYOUT_STRETCH, including unknown ones, fits the video to the
		// view.
		mFitVideo = layout != VIDEO_LAYOUT_STRETCH;
		mAspectRatio = aspectRatio;
		requestLayout();
	}

	@Override
	public void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		if (mMediaController != null) {
			// The chapter menu visibility is reapplied from the static flag on every new URI.
			mMediaController.showChapterMenu(isShowChapterMenu);
		}
	}

	@Override
	void onOpening() {
		// The dialog is created once and reused for later openings until a constructor clears mPD.
		if (mPD == null) {
			mPD = new ProgressDialog(ctx());
			mPD.setMessage("正在加载视频...");
		}
		// A failing show() is only logged, and loading continues without a dialog.
		try {
			mPD.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	void afterPrepared() {
		if (mPD != null) {
			mPD.dismiss();
		}
		// Playback starts automatically after every successful prepare.
		start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mPD != null) {
			mPD.dismiss();
		}
		// The dialog is dismissed before the base class handles the error, so a failed open never
		// leaves the spinner showing.
		return super.onError(mp, what, extra);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With a listener set, back is consumed here and never reaches the base class; without one
		// it falls through.
		if (keyCode == KeyEvent.KEYCODE_BACK && mChapterListener != null) {
			mChapterListener.OnCancelConfirm();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
