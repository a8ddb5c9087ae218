/*
 * Base for both video control layers: builds a bottom bar of previous, play/pause, elapsed time,
 * seek bar, total time and next, all driven through the PlayerView given to setPlayer. show makes
 * every view in mBars visible, starts a once-a-second progress refresh on this view's message
 * queue and may schedule an auto-hide; hide stops the refresh, cancels the auto-hide and hides the
 * bars. Subclasses add to mBars and override onShown/onHidden.
 */
package com.mirerio.videoview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

/** MediaController 与 MediaControllerSimple 共用的控制条：播放/暂停、进度、时间、上一节/下一节 */
abstract class ControllerView extends FrameLayout implements SeekBar.OnSeekBarChangeListener {
	static final int DEFAULT_TIMEOUT = 3000;
	static final int BAR_COLOR = 0x99000000;

	public View btn_last;
	public View btn_next;

	PlayerView mPlayer;
	LinearLayout mBottomBar;
	/** show/hide 时一起显示、隐藏的部分 */
	ArrayList<View> mBars = new ArrayList<View>();
	private TextView mPlay, mCurTime, mEndTime;
	private SeekBar mSeekBar;
	private boolean mShowing = false;

	private Runnable mHide = new Runnable() {
		public void run() {
			hide();
		}
	};
	/**
	 * Reschedules itself every 1000 ms while mShowing; hide both clears the flag and removes
	 * pending posts, so the loop ends.
	 */
	private Runnable mProgress = new Runnable() {
		public void run() {
			updateProgress();
			if (mShowing) {
				postDelayed(this, 1000);
			}
		}
	};

	ControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBottomBar = new LinearLayout(context);
		mBottomBar.setGravity(Gravity.CENTER_VERTICAL);
		mBottomBar.setBackgroundColor(BAR_COLOR);
		btn_last = button("上一节", new OnClickListener() {
			public void onClick(View v) {
				playChapter(0);
			}
		});
		mPlay = button("播放", new OnClickListener() {
			public void onClick(View v) {
				if (mPlayer == null) {
					return;
				}
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				} else {
					mPlayer.start();
				}
				show(DEFAULT_TIMEOUT);
			}
		});
		mCurTime = label();
		mSeekBar = new SeekBar(context);
		// The bar runs 0..1000, so each step is a tenth of a percent of the duration.
		mSeekBar.setMax(1000);
		mSeekBar.setOnSeekBarChangeListener(this);
		mEndTime = label();
		btn_next = button("下一节", new OnClickListener() {
			public void onClick(View v) {
				playChapter(1);
			}
		});
		mBottomBar.addView(btn_last);
		mBottomBar.addView(mPlay);
		mBottomBar.addView(mCurTime);
		mBottomBar.addView(mSeekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		mBottomBar.addView(mEndTime);
		mBottomBar.addView(btn_next);
		addView(mBottomBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		mBars.add(mBottomBar);
		mBottomBar.setVisibility(View.GONE);
	}

	int dp(int v) {
		// Converts dp to px, rounding half up: 6dp at density 1.5 gives 9.
		return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
	}

	TextView label() {
		TextView tv = new TextView(getContext());
		tv.setTextColor(Color.WHITE);
		tv.setPadding(dp(6), dp(8), dp(6), dp(8));
		return tv;
	}

	TextView button(String text, OnClickListener l) {
		TextView tv = label();
		tv.setText(text);
		tv.setOnClickListener(l);
		return tv;
	}

	private void playChapter(int dir) {
		if (mPlayer != null && mPlayer.mChapterListener != null) {
			mPlayer.mChapterListener.OnPlayChapter(dir);
		}
	}

	void setPlayer(PlayerView player) {
		mPlayer = player;
	}

	public boolean isShowing() {
		return mShowing;
	}

	/** 显示控制条，timeout 毫秒后自动隐藏（0 为不隐藏） */
	public void show(int timeout) {
		mShowing = true;
		for (View v : mBars) {
			v.setVisibility(View.VISIBLE);
		}
		updatePausePlay();
		// Removing before posting keeps a single refresh loop when show is called again while
		// already showing.
		removeCallbacks(mProgress);
		post(mProgress);
		removeCallbacks(mHide);
		// A timeout of 0, as used during a seek drag, leaves the bar up, and the earlier
		// removeCallbacks has already cancelled any pending hide.
		if (timeout > 0) {
			postDelayed(mHide, timeout);
		}
		onShown();
	}

	public void hide() {
		// onHidden fires only on a real shown-to-hidden change, so repeated hide calls notify
		// once.
		boolean wasShowing = mShowing;
		mShowing = false;
		for (View v : mBars) {
			v.setVisibility(View.GONE);
		}
		removeCallbacks(mProgress);
		removeCallbacks(mHide);
		if (wasShowing) {
			onHidden();
		}
	}

	void onShown() {
	}

	void onHidden() {
	}

	void updatePausePlay() {
		mPlay.setText(mPlayer != null && mPlayer.isPlaying() ? "暂停" : "播放");
	}

	private void updateProgress() {
		if (mPlayer == null) {
			return;
		}
		long pos = mPlayer.getCurrentPosition();
		long duration = mPlayer.getDuration();
		if (duration > 0) {
			// Scales position to 0..1000 in long arithmetic; 30000 of 120000 ms gives 250. Skipped
			// while the duration is unknown or not positive.
			mSeekBar.setProgress((int) (1000L * pos / duration));
		}
		mCurTime.setText(time(pos));
		// A negative duration, such as -1 from PlayerView before preparation, is shown as 00:00.
		mEndTime.setText(time(Math.max(duration, 0)));
	}

	/**
	 * Whole seconds as mm:ss, or h:mm:ss from one hour up; 3725000 ms gives 1:02:05 and 65000 ms
	 * gives 01:05.
	 */
	static String time(long ms) {
		long s = ms / 1000;
		if (s >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		}
		return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser && mPlayer != null) {
			// Only previews the target time while dragging; the actual seek waits for
			// onStopTrackingTouch.
			mCurTime.setText(time(mPlayer.getDuration() * progress / 1000));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		show(0);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mPlayer != null) {
			mPlayer.seekTo(mPlayer.getDuration() * seekBar.getProgress() / 1000);
		}
		show(DEFAULT_TIMEOUT);
	}
}
