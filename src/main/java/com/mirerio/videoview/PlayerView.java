/*
 * Wraps a MediaPlayer that renders onto this SurfaceView and tracks its life cycle in
 * mCurrentState. setVideoURI opens a fresh player that prepares asynchronously; onPrepared then
 * applies any seek requested earlier, runs the subclass hook, notifies the chapter and outside
 * listeners, and shows the controller. The surface may appear before or after the player, so both
 * openVideo and surfaceCreated attach whichever already exists. start, pause, seeks and position
 * queries act only in a playback state, and start, pause and stopPlayback refresh the controller's
 * play label.
 */
package com.mirerio.videoview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.Util;

import java.io.File;

/** VideoView 与 VideoViewSimple 共用的播放部分：SurfaceView 上的 MediaPlayer */
abstract class PlayerView extends SurfaceView implements SurfaceHolder.Callback,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener {

	public static final int STATE_ERROR = -1;
	public static final int STATE_IDLE = 0;
	public static final int STATE_PREPARING = 1;
	public static final int STATE_PREPARED = 2;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_PAUSED = 4;
	public static final int STATE_PLAYBACK_COMPLETED = 5;

	public Context mContext;
	/** 已下载视频所在目录，文件名为 MD5(视频文件名) */
	public String SDCARD_VIDEO_DIR;
	public MediaPlayer mMediaPlayer;
	public Uri mUri;
	public int mCurrentState = STATE_IDLE;

	ControllerView mController;
	OnChapterChangeListener mChapterListener;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Pending seek in ms, kept while the player is not ready; -1 means none.
	 */
	private long mSeekWhenPrepared = -1;
	private int mVideoWidth, mVideoHeight;
	/** 显示区大小，0 表示用父布局给的大小 */
	int mDisplayWidth, mDisplayHeight;
	boolean mFitVideo = true;
	/**
	 * A positive value overrides the video's own width/height ratio in onMeasure.
	 */
	float mAspectRatio = 0;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

	PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		getHolder().addCallback(this);
	}

	abstract void setPlayError(boolean error);

	Context ctx() {
		return mContext != null ? mContext : getContext();
	}

	public void setOnChapterChangeListener(OnChapterChangeListener l) {
		mChapterListener = l;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		mOnErrorListener = l;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
		mOnInfoListener = l;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		mOnBufferingUpdateListener = l;
	}

	public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
		mOnSeekCompleteListener = l;
	}

	public void setVideoURI(Uri uri) {
		mUri = uri;
		// A new URI drops any seek kept for the previous one.
		mSeekWhenPrepared = -1;
		openVideo();
		requestLayout();
		invalidate();
	}

	/** 网络地址对应的视频已下载时，播放本地文件 */
	private Uri localOrRemote(Uri uri) {
		String s = uri.toString();
		if (SDCARD_VIDEO_DIR != null && s.startsWith("http")) {
			// The cached file name is Util.MD5 of the decoded URL's file name, appended straight
			// to the directory string, so SDCARD_VIDEO_DIR must end with a separator.
			File f = new File(SDCARD_VIDEO_DIR + Util.MD5(FileUtil.getFileNameFromUrl(Uri.decode(s))));
			if (f.exists()) {
				return Uri.fromFile(f);
			}
		}
		return uri;
	}

	void openVideo() {
		if (mUri == null) {
			return;
		}
		// Any earlier player is reset and released first, so only one MediaPlayer exists per view.
		release();
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnSeekCompleteListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.setDataSource(getContext(), localOrRemote(mUri));
			// Without a surface yet, surfaceCreated attaches it later.
			if (mSurfaceHolder != null) {
				mMediaPlayer.setDisplay(mSurfaceHolder);
			}
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepareAsync();
			// The state becomes PREPARING only after prepareAsync is accepted; an exception skips
			// this and goes to onError with MEDIA_ERROR_UNKNOWN.
			mCurrentState = STATE_PREPARING;
			onOpening();
		} catch (Exception e) {
			e.printStackTrace();
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	void onOpening() {
	}

	void afterPrepared() {
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mCurrentState = STATE_IDLE;
	}

	public void stopPlayback() {
		if (mMediaPlayer != null) {
			// MediaPlayer accepts stop only from prepared, started, paused or completed states,
			// which is what isInPlaybackState checks.
			if (isInPlaybackState()) {
				mMediaPlayer.stop();
			}
			release();
		}
		// The timer-stop notice and label refresh run even when no player existed.
		if (mChapterListener != null) {
			mChapterListener.OnStopTimer();
		}
		if (mController != null) {
			mController.updatePausePlay();
		}
	}

	public boolean isInPlaybackState() {
		// True for PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED with a live player.
		return mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE
				&& mCurrentState != STATE_PREPARING;
	}

	public void start() {
		if (isInPlaybackState()) {
			mMediaPlayer.start();
			mCurrentState = STATE_PLAYING;
			// Each successful start also broadcasts the "video_start" intent.
			ctx().sendBroadcast(new Intent("video_start"));
		}
		if (mController != null) {
			mController.updatePausePlay();
		}
	}

	public void pause() {
		// Pausing while not actually playing changes nothing, so a completed video stays
		// COMPLETED.
		if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mCurrentState = STATE_PAUSED;
		}
		if (mController != null) {
			mController.updatePausePlay();
		}
	}

	public boolean isPlaying() {
		return isInPlaybackState() && mMediaPlayer.isPlaying();
	}

	public long getDuration() {
		// -1 before preparation, which ControllerView treats as an unknown duration.
		return isInPlaybackState() ? mMediaPlayer.getDuration() : -1;
	}

	public long getCurrentPosition() {
		return isInPlaybackState() ? mMediaPlayer.getCurrentPosition() : 0;
	}

	/** 毫秒；未准备好时记下，准备好后再跳 */
	public void seekTo(long msec) {
		if (isInPlaybackState()) {
			mMediaPlayer.seekTo((int) msec);
			mSeekWhenPrepared = -1;
		} else {
			// Kept for onPrepared; seekTo(5000) while PREPARING jumps to 5 s once prepared.
			mSeekWhenPrepared = msec;
		}
	}

	/** 显示面是否可用 */
	public boolean isValid() {
		return mSurfaceHolder != null && mSurfaceHolder.getSurface().isValid();
	}

	public void toggleMediaControlsVisiblity() {
		if (mController == null) {
			return;
		}
		if (mController.isShowing()) {
			mController.hide();
		} else {
			mController.show(ControllerView.DEFAULT_TIMEOUT);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mCurrentState = STATE_PREPARED;
		mVideoWidth = mp.getVideoWidth();
		mVideoHeight = mp.getVideoHeight();
		// The new video size triggers a re-measure so onMeasure can fit the ratio.
		requestLayout();
		// Only a positive pending position is applied; seekTo then clears it because the state is
		// already PREPARED.
		if (mSeekWhenPrepared > 0) {
			seekTo(mSeekWhenPrepared);
		}
		afterPrepared();
		if (mChapterListener != null) {
			mChapterListener.OnStartTimer();
		}
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(mp);
		}
		if (mController != null) {
			mController.show(ControllerView.DEFAULT_TIMEOUT);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mCurrentState = STATE_PLAYBACK_COMPLETED;
		if (mController != null) {
			mController.updatePausePlay();
		}
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(mp);
		}
	}

	/** 出错：没有调用者的处理时弹出提示，确定后通知 OnErrorDialogShow */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Marks ERROR first so isInPlaybackState rejects further calls, and the subclass and
		// controller learn of it before the outside listener.
		mCurrentState = STATE_ERROR;
		setPlayError(true);
		if (mController != null) {
			mController.hide();
		}
		// An outside listener returning true takes over and suppresses the dialog; true is
		// returned on every path, so MediaPlayer does not also call onCompletion.
		if (mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra)) {
			return true;
		}
		// Showing the dialog can throw, for example when ctx() is not an Activity; the failure is
		// only logged.
		try {
			new AlertDialog.Builder(ctx()).setMessage("抱歉，该视频无法播放")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mChapterListener != null) {
								mChapterListener.OnErrorDialogShow();
							}
						}
					}).setCancelable(false).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Reported as unhandled when no outside listener is set.
		return mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mOnBufferingUpdateListener != null) {
			mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (mOnSeekCompleteListener != null) {
			mOnSeekCompleteListener.onSeekComplete(mp);
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mVideoWidth = width;
		mVideoHeight = height;
		requestLayout();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The player is kept but detached; a new surface reattaches it in surfaceCreated.
		mSurfaceHolder = null;
		if (mMediaPlayer != null) {
			mMediaPlayer.setDisplay(null);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the window releases the player and resets the state to IDLE.
		release();
	}

	/** 在显示区内按视频比例缩放（mFitVideo=false 时铺满） */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = mDisplayWidth > 0 ? mDisplayWidth : getDefaultSize(0, widthMeasureSpec);
		int h = mDisplayHeight > 0 ? mDisplayHeight : getDefaultSize(0, heightMeasureSpec);
		float ratio = mAspectRatio > 0 ? mAspectRatio : (mVideoHeight > 0 ? (float) mVideoWidth / mVideoHeight : 0);
		if (mFitVideo && ratio > 0 && w > 0 && h > 0) {
			// A video wider than the box keeps the width and shrinks the height; otherwise the
			// height is kept. A 1280x720 box with a 4:3 video gives 960x720.
			if (ratio > (float) w / h) {
				h = (int) (w / ratio);
			} else {
				w = (int) (h * ratio);
			}
		}
		setMeasuredDimension(w, h);
	}
}
