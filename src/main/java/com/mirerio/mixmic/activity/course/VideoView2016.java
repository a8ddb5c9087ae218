/*
 * Plays one course section's video in a full-screen activity. The section comes from the intent's
 * sectionID and courseID extras, matched against the global section list, and the unit entries
 * (section type 1) serve as chapters the player can step through. Touches on the controller and
 * the video layout split into short taps, which toggle the controls, and drags, which a
 * GestureDetector turns into seeking, music volume or screen brightness. A background AsyncTimer
 * counts seconds of unbuffered playback into curPlayTime. UploadProgress pads that count and
 * stores it with the position through CommonDAO before a chapter change and on confirmed exit.
 */
package com.mirerio.mixmic.activity.course;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityCourseSection;
import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.DateTools;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;
import com.mirerio.mixmic.util.VolleyLog;
import com.mirerio.mixmic.webservice.WebserviceMethodFactory;
import com.mirerio.qixuntong2018.R;
import com.mirerio.videoview.MediaController;
import com.mirerio.videoview.OnChapterChangeListener;
import com.mirerio.videoview.VideoView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Serves as its own touch listener and gesture listener. Touch events pass through onTouch, which
 * forwards everything except ACTION_UP to the GestureDetector.
 */
public class VideoView2016 extends Activity implements View.OnTouchListener,
		GestureDetector.OnGestureListener {
	private String courseID = "";
	private String curSectionID = "";
	/**
	 * Position within the list of type-1 entries built in init, not within GlobalData.listSection.
	 * It is kept equal to the controller's curChapterIndex.
	 */
	private int curChapterIndex = 0;
	private VideoView mVideoView;
	/**
	 * Refreshed by playChapter whenever the chapter changes. UploadProgress reads its section
	 * length and the timer checks its ID, so it must match curSectionID.
	 */
	private EntityCourseSection curSection;
	private TextView txtBufferSize;

	public void setLockPatternEnabled(boolean enabled) {
		setBoolean("lock_pattern_autolock", enabled);
	}
	
	/**
	 * Stores the flag as 1 or 0 under the given key in Settings.System, shared by the whole
	 * device.
	 */
	private void setBoolean(String systemSettingKey, boolean enabled) {
		android.provider.Settings.System.putInt(getContentResolver(),
				systemSettingKey, enabled ? 1 : 0);
	}

	// 播放总时长
	private int videoTotalTime;
	// 已播放时长
	private int playingTime;

	/**
	 * The keep-screen-on flag is set before the layout is inflated. init must run before
	 * initGesture because initGesture uses the controller that init attaches to the video view.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// 保证播放的过程手机屏幕常亮
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setLockPatternEnabled(false);
		setContentView(R.layout.newvideo_activity_videoview);
		init();
		// init finishes the activity when the section list is empty, so gestures are wired only
		// when playback can actually start.
		if (!isFinishing())
			initGesture();
	}

	// 屏幕宽、高 在一些手机中竖屏状态时 w<h
	private RelativeLayout root_layout;
	private RelativeLayout layout_video;
	private RelativeLayout gesture_volume_layout;
	private RelativeLayout gesture_bright_layout;
	private RelativeLayout gesture_progress_layout;
	private TextView geture_tv_progress_time;
	private TextView geture_tv_volume_percentage;
	private TextView geture_tv_bright_percentage;
	private ImageView gesture_iv_progress;
	private ImageView gesture_iv_player_volume;
	private ImageView gesture_iv_player_bright;

	private GestureDetector gestureDetector;
	private AudioManager audiomanager;
	/**
	 * Levels of STREAM_MUSIC. currentVolume is read again at every volume scroll, so changes made
	 * with the hardware keys are picked up.
	 */
	private int maxVolume, currentVolume;
	/**
	 * Filled once by the global layout listener in initGesture. Until then both are 0, and every
	 * vertical drag counts as starting right of the middle.
	 */
	private int playerHeight;
	private int playerWidth;

	// 当前手势类型
	private int GESTURE_FLAG = 0;
	private static final int GESTURE_MODIFY_PROGRESS = 1;
	private static final int GESTURE_MODIFY_VOLUME = 2;
	private static final int GESTURE_MODIFY_BRIGHT = 3;
	// 当前亮度值
	private int mBrightness = -1;
	// 第一次调整
	private boolean firstScroll = false;
	// 进度调整的最小滑动距离
	private static final float STEP_PROGRESS = 2f;
	// 音量调整的最小滑动距离
	private static final float STEP_VOLUME = 2f;
	/**
	 * Coordinates of the last ACTION_DOWN and ACTION_UP, compared in onTouch to tell a tap from a
	 * drag.
	 */
	float x1, x2, y1, y2;

	private void initGesture() {
		// 手势区域
		mVideoView.mMediaController.setOnTouchListener(this);
		root_layout = (RelativeLayout) findViewById(R.id.root_layout);
		layout_video = (RelativeLayout) findViewById(R.id.layout_video2);
		// 音量
		gesture_volume_layout = (RelativeLayout) findViewById(R.id.gesture_volume_layout);
		// 亮度
		gesture_bright_layout = (RelativeLayout) findViewById(R.id.gesture_bright_layout);
		// 进度
		gesture_progress_layout = (RelativeLayout) findViewById(R.id.gesture_progress_layout);
		// 进度时间显示
		geture_tv_progress_time = (TextView) findViewById(R.id.geture_tv_progress_time);
		// 音量百分比
		geture_tv_volume_percentage = (TextView) findViewById(R.id.geture_tv_volume_percentage);
		// 亮度百分比
		geture_tv_bright_percentage = (TextView) findViewById(R.id.geture_tv_bright_percentage);

		// 进度的图标（有快进、快退）
		gesture_iv_progress = (ImageView) findViewById(R.id.gesture_iv_progress);
		// 音量的图标
		gesture_iv_player_volume = (ImageView) findViewById(R.id.gesture_iv_player_volume);
		// 亮度的图标
		gesture_iv_player_bright = (ImageView) findViewById(R.id.gesture_iv_player_bright);

		// 初始化手势控制
		gestureDetector = new GestureDetector(this, this);
		// onDown returns false, so the detector rejects ACTION_DOWN. Being long-clickable makes
		// the layout's own onTouchEvent claim the down event, so the later move and up events
		// still reach onTouch.
		layout_video.setLongClickable(true);
		gestureDetector.setIsLongpressEnabled(true);
		layout_video.setOnTouchListener(this);
		// 获取系统最大音量
		audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audiomanager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audiomanager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// 监听layout_video，进行显示
		ViewTreeObserver viewObserver = root_layout.getViewTreeObserver();
		// The listener removes itself on its first call, so the size is captured once, after the
		// first layout pass.
		viewObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						root_layout
								.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						playerWidth = root_layout.getWidth();
						playerHeight = root_layout.getHeight();
					}
				});
	}

	/**
	 * ACTION_UP never reaches the detector, so onFling never fires. An up within 60 px of the down
	 * on both axes is a tap: for example, a down at (100,200) and an up at (130,240) differ by 30
	 * and 40. A tap toggles the controls when a video is in playback state and returns false. A
	 * longer movement returns true.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// 手势里除了fling和scroll需要用到up，其它不要
			GESTURE_FLAG = 0;// 手指离开屏幕后，重置调整
			// 隐藏调整进度控件
			gesture_volume_layout.setVisibility(View.GONE);
			gesture_bright_layout.setVisibility(View.GONE);
			gesture_progress_layout.setVisibility(View.GONE);
		}
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			x1 = event.getX();
			y1 = event.getY();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			System.err.println("ACTION_UP");
			x2 = event.getX();
			y2 = event.getY();
			if (Math.abs(x1 - x2) < 60 && Math.abs(y1 - y2) < 60) {
				if (mVideoView.isInPlaybackState()) {
					if(mVideoView.mMediaController!=null){
						mVideoView.toggleMediaControlsVisiblity();
					}
				}
			}
			else{
				ret = true;
			}
		}
		else{
			// Down and move events get the detector's answer, which feeds onDown and onScroll.
			ret =gestureDetector.onTouchEvent(event);	
		}
		return ret;
	}

	// 滑动触发
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// e1 is the touch's down event, so this is where the drag began, not where the finger is
		// now.
		float mOldX = e1.getX();
		// firstScroll is true only for the first scroll event after onDown. A mainly horizontal
		// first movement picks seeking. A mainly vertical one picks volume if it started right of
		// half the width, otherwise brightness. For example, with a width of 1080, a start at x
		// 600 exceeds 540 and picks volume.
		if (firstScroll) {// 以触摸屏幕后移动的第一个像素来判断是否是调整亮度，还是进度。
			if (Math.abs(distanceX) >= Math.abs(distanceY)) {
				gesture_progress_layout.setVisibility(View.VISIBLE);
				gesture_volume_layout.setVisibility(View.GONE);
				gesture_bright_layout.setVisibility(View.GONE);
				// 显示滑动时候的当前视频时间和总时间
				mVideoView.mMediaController.show(5000);
				// Position and duration are read in seconds once per drag. Later events change
				// playingTime locally instead of asking the player again.
				playingTime = (int) mVideoView.getCurrentPosition() / 1000;
				videoTotalTime = (int) mVideoView.getDuration() / 1000;
				geture_tv_progress_time.setText(DateTools
						.getTimeStr(playingTime)
						+ "/"
						+ DateTools.getTimeStr(videoTotalTime));
				GESTURE_FLAG = GESTURE_MODIFY_PROGRESS;// 手势为调整进度
			} else {
				if (mOldX > playerWidth * (2.5 / 5)) {// 音量
					gesture_volume_layout.setVisibility(View.VISIBLE);
					gesture_bright_layout.setVisibility(View.GONE);
					gesture_progress_layout.setVisibility(View.GONE);
					GESTURE_FLAG = GESTURE_MODIFY_VOLUME;// 手势为调整音量
				} else if (mOldX <= playerWidth * (2.5 / 5)) {// 亮度
					gesture_bright_layout.setVisibility(View.VISIBLE);
					gesture_volume_layout.setVisibility(View.GONE);
					gesture_progress_layout.setVisibility(View.GONE);
					GESTURE_FLAG = GESTURE_MODIFY_BRIGHT;// 手势为调整亮度
				}
			}
		}
		if (GESTURE_FLAG == GESTURE_MODIFY_PROGRESS) {// 调整进度
			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				// distanceX is the previous x minus the current x, so a positive value means the
				// finger moved left. Each event of at least 2 px moves 3 seconds.
				if (distanceX >= STEP_PROGRESS) {// 快退
					gesture_iv_progress.setImageResource(R.drawable.souhu_player_backward);
					if (playingTime > 3) {// 避免为负
						playingTime -= 3;
					} else {
						playingTime = 0;
					}
				} else if (distanceX <= -STEP_PROGRESS) {// 快进
					gesture_iv_progress.setImageResource(R.drawable.souhu_player_forward);
					// 避免超过总时长
					if (playingTime < videoTotalTime - 16) {
						playingTime += 3;
					} else {
						playingTime = videoTotalTime - 10;
					}
				}
				// 避免为负
				if (playingTime < 0){
					playingTime = 0;
				}
				mVideoView.seekTo(playingTime * 1000);
				geture_tv_progress_time.setText(DateTools
						.getTimeStr(playingTime)
						+ "/"
						+ DateTools.getTimeStr(videoTotalTime));
			}
		} else if (GESTURE_FLAG == GESTURE_MODIFY_VOLUME) {// 音量
			// A positive distanceY means the finger moved up, which raises the volume by one level
			// per event.
			currentVolume = audiomanager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (Math.abs(distanceY) > Math.abs(distanceX)) {// 音量调整
				if (distanceY >= STEP_VOLUME) {// 音量放大
					if (currentVolume < maxVolume) {// 为避免调节过快，distanceY应大于一个设定值
						currentVolume++;
					}
					gesture_iv_player_volume.setImageResource(R.drawable.souhu_player_volume);
				} else if (distanceY <= -STEP_VOLUME) {// 音量调小
					if (currentVolume > 0) {
						currentVolume--;
						if (currentVolume == 0) {// 静音，设定静音独有的图片
							gesture_iv_player_volume.setImageResource(R.drawable.souhu_player_silence);
						}
					}
				}
				// Integer percentage of the maximum level. For example, level 7 of 15 shows 46%.
				int percentage = (currentVolume * 100) / maxVolume;// 音量百分比
				geture_tv_volume_percentage.setText(percentage + "%");
				// Flag 0 changes the level without showing the system volume panel.
				audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume, 0);
			}
		} else if (GESTURE_FLAG == GESTURE_MODIFY_BRIGHT) {
			gesture_iv_player_bright.setImageResource(R.drawable.souhu_player_bright);
			// The first brightness drag switches the device to manual brightness, so the written
			// value takes effect. It then reads the current level, defaulting to 255.
			if (mBrightness < 0) {
				android.provider.Settings.System.putInt(getContentResolver(),
						android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
						android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				mBrightness = android.provider.Settings.System.getInt(
						getContentResolver(),
						android.provider.Settings.System.SCREEN_BRIGHTNESS,
						255);
			}
			// Brightness changes by the raw pixel distance, truncated, and is kept within 0..255.
			// For example, 100 plus 12.7 becomes 112.
			mBrightness += (int) distanceY;
			if (mBrightness < 0) {
				mBrightness = 0;
			} else if (mBrightness > 255) {
				mBrightness = 255;
			}
			// 设置Settings.System
			android.provider.Settings.System.putInt(getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS,
					mBrightness);
			// 设置Window
			int systemBrightness = android.provider.Settings.System.getInt(
					getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
			WindowManager.LayoutParams wl = getWindow().getAttributes();
			float windowBrightness = (float) systemBrightness / 255;
			if ((windowBrightness >= 0) && (windowBrightness <= 1)) {
				wl.screenBrightness = windowBrightness;
			}
			getWindow().setAttributes(wl);
			// 获取屏幕亮度调整百分比：（int）（wl.screenBrightness*100）
			geture_tv_bright_percentage.setText((int) (wl.screenBrightness * 100)
					+ "%");

		}

		// 每次进入后，onScroll只执行一次，设置为false，保证下次调整的第一次有效移动
		firstScroll = false;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Arms mode selection for the next onScroll of this touch. Returning false makes the
		// detector reject the down event, as noted in initGesture.
		firstScroll = true;// 新的触摸开始，下一次滑动为第一次滑动
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	private void init() {
		// Stores this activity in a shared static field. The Toast calls in the listeners below
		// use that field as their context.
		Constant.mContext = this;

		Bundle bundle = this.getIntent().getExtras();
		// 当前单元ID
		curSectionID = bundle.getString("sectionID");
		// 当前课程ID
		courseID = bundle.getString("courseID");
		int i;
		// 无ID（表示点播）
		if (curSectionID.equals(WebserviceMethodFactory.UUID_EMPTY)) {
			// 当前课程无章节，返回
			if (GlobalData.listSection.size() == 0) {
				Util.createToast(Constant.mContext,R.string.video_msg_no_chapter,3000).show();
				Util.finishActivity(this);
				return;
			} else {
				// 默认播放第一章节
				curSectionID = GlobalData.listSection.get(0).getSectionID();
				curSection = GlobalData.listSection.get(0);
			}
		} else {
			if (GlobalData.listSection.size() != 0) {
				for (i = 0; i < GlobalData.listSection.size(); i++) {
					if (curSectionID.equals(GlobalData.listSection.get(i)
							.getSectionID())) {
						this.curSection = GlobalData.listSection.get(i);
						break;
					}
				}
			} else {
				Util.createToast(Constant.mContext,R.string.video_msg_no_chapter,3000).show();
				Util.finishActivity(this);
				return;
			}
		}
		// Only type-1 entries become chapters. curChapterIndex is found by reference identity. For
		// example, with types [0,1,1,0,1] and curSection at list index 4, the index is 2.
		ArrayList<JSONObject> jsonChapterList = new ArrayList<JSONObject>();
		for (i = 0; i < GlobalData.listSection.size(); i++) {
			if (GlobalData.listSection.get(i).getSectionType() == 1)// 为0是目录，1为单元
			{
				if (GlobalData.listSection.get(i) == curSection)
					curChapterIndex = jsonChapterList.size();
				jsonChapterList.add(GlobalData.listSection.get(i).getJsonData());
			}
		}

		txtBufferSize = (TextView) findViewById(R.id.txtBufferSize);
		
		mVideoView = (VideoView) findViewById(R.id.vv);
		mVideoView.mContext = this;
		mVideoView.SDCARD_VIDEO_DIR = ConfigUtil.GetVideoNamePrefix();

		// 设置播放章节列表
		mVideoView.setChapterArrayList(jsonChapterList);

		// 设置视频控制器
		mVideoView.setMediaController(new MediaController(this));

		// 设置章节索引及ID
		mVideoView.getMediaController().curChapterIndex = curChapterIndex;
		mVideoView.getMediaController().curSectionID = this.curSection
				.getSectionID();
		mVideoView.setOnChapterChangeListener(new OnChapterChangeListener() {

			@Override
			public void OnPlayChapter(int direction) {
				playChapter(direction);
			}

			@Override
			public void OnChapterEnd(int curLocation, int curPlayTime,
					String curSectionID, String curCourseID, boolean iscomplete) {
			}

			@Override
			public void OnCancelConfirm() {
				// 点这出弹出的窗体
				ConfirmExit();
			}

			@Override
			public void OnUpdateChapterProgress() {
				// 设置薄预章节观看进度
				updateChapterProgress();
			}

			@Override
			public void OnErrorDialogShow() {
			}

			@Override
			public void OnStartTimer() {
				startTimer();
			}

			@Override
			public void OnStopTimer() {
				stopTimer();
			}

			@Override
			public void OnFullscreenChange(int fullscreen) {
			}
		});

		// Only the file name is URL-encoded. URLEncoder turns spaces into '+', which is then
		// rewritten as %20, so "videos/my clip.mp4" becomes "videos/my%20clip.mp4". A literal '+'
		// in the name is encoded as %2B and is not affected by the rewrite.
		String url = curSection.getScoHref().substring(0,
				curSection.getScoHref().lastIndexOf("/") + 1);
		String fileName = curSection.getScoHref().substring(
				curSection.getScoHref().lastIndexOf("/") + 1);
		// 处理视频文件名
		VolleyLog.e("%s", url);
		VolleyLog.e("%s", fileName);

		this.mVideoView.setVideoURI(Uri.parse(url
				+ URLEncoder.encode(fileName).replaceAll("\\+", "%20")));

		// The saved location is in seconds, and playback resumes there unless the section is
		// already completed.
		if (curSection.getLocation() >= 0 && !curSection.getRunStatus().equals("completed")) {
			this.mVideoView.seekTo(curSection.getLocation() * 1000);
		}

		// 播放错误监听
		mVideoView
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer arg0, int arg1,
							int arg2) {
						// mPD is a static progress dialog on VideoView. The catch covers the case
						// where it is already null. Returning true marks the error as handled, so
						// MediaPlayer does not also call the completion listener.
						try {
							mVideoView.stopPlayback();
							VideoView.mPD.dismiss();
							VideoView.mPD = null;
							Toast.makeText(Constant.mContext, "视频播放失败!",
									3000).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
		// 播放完成监听
		mVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						Util.LogD(mVideoView.mCurrentState+"\u72b6\ufffd??2");
						
						// After a play error no completion is recorded and the player does not
						// advance.
						if (!VideoView.isPlayError) {
							// 更新章节为此课程完成
							Util.LogD("当前章节放完");
							// The section is marked complete before playChapter(1) switches
							// curSectionID to the next chapter.
							updateComplete(1);

							// 播放下一章节
							playChapter(1);
						}
					}

				});
		// 滚动条移动完成监听
		mVideoView.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				// Every completed seek clears the completion flag of the section the controller
				// shows. The database is opened and closed around each write.
				final CommonDAO db = CommonDAO.getInstance(VideoView2016.this);
				db.openWrite();
				db.updateComplete(mVideoView.getMediaController().curSectionID, 0);
				db.close();
			}
		});
		
		// 视频准备完毕，隐藏进度
		mVideoView
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						txtBufferSize.setVisibility(View.GONE);
					}
				});

		this.mVideoView
				.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what,
							int extra) {
						switch (what) {
						// 获取当前的播放的相关信息
						case MediaPlayer.MEDIA_INFO_BUFFERING_START:
							// isBuffering pauses the timer's counting and lets the buffering
							// listener show a percentage, until BUFFERING_END restarts playback.
							isBuffering = true;
							mVideoView.pause();
							break;
						case MediaPlayer.MEDIA_INFO_BUFFERING_END:
							isBuffering = false;
							mVideoView.start();
							txtBufferSize.setVisibility(View.GONE);
							break;
						default:
							break;
						}
						return true;
					}
				});
		
		this.mVideoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// 如果当前是缓冲状态，才切换，否则会识别出错
				if (isBuffering) {
					if (txtBufferSize.getVisibility() == View.GONE) {
						txtBufferSize.setVisibility(View.VISIBLE);
					}
					txtBufferSize.setText(String.format(
							getString(R.string.video_msg_buffer), percent));
				}
			}
		});
	}

	public void ConfirmExit() {
		// Playback stays paused while the dialog is open. Cancel resumes it unless a play error
		// occurred.
		mVideoView.pause();
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle(R.string.video_dialog_exit_title);
		ad.setPositiveButton(R.string.common_dialog_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						try {
							if (!VideoView.isPlayError) {
								// Progress is saved before stopping the timer because
								// UploadProgress reads curPlayTime.
								UploadProgress(true);

								stopTimer();
								GlobalData.lastPlaySectionID = curSectionID;

							}
							finish();
							if (!VideoView.isPlayError) {
								// The broadcast is sent after finish(). Any receiver registered
								// for "uploadSection" gets it.
								getApplicationContext().sendBroadcast(
										new Intent("uploadSection"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});
		ad.setNegativeButton(R.string.common_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						if (!VideoView.isPlayError) {
							mVideoView.start();
						}
					}
				});
		ad.show();
	}

	// 重置章节播放进度
	public void updateChapterProgress() {
		// Each row of the controller's chapter scroll list carries its chapter JSON as its tag.
		// The current section's percentage uses the live curPlayTime, and other sections use 0
		// extra seconds.
		final CommonDAO db = CommonDAO.getInstance(VideoView2016.this);
		try {
			db.openRead();
			// 更新划过百分比
			for (int i = 0; i < mVideoView.getMediaController().layoutScroll.getChildCount(); i++) {
				LinearLayout row = (LinearLayout) mVideoView.getMediaController().layoutScroll
						.getChildAt(i);
				ImageView imgProgress = (ImageView) row
						.findViewById(R.id.imgProgressBlock1);
				LinearLayout layoutProgress = (LinearLayout) row
						.findViewById(R.id.imgProgress);
				ImageView imgComplete = (ImageView) row
						.findViewById(R.id.imgProgressComplete);
				
				String sectionID=((JSONObject) row.getTag()).optString("SectionID", "");
				
				double percent=0;
				if(curSectionID.equals(sectionID))
				{
					percent=db.getChapterPercent(sectionID,curPlayTime);
				}
				else
				{
					percent=db.getChapterPercent(sectionID,0);
				}
				
				if (percent>= 1) {
					layoutProgress.setVisibility(View.GONE);
					imgComplete.setVisibility(View.VISIBLE);
				} else {
					layoutProgress.setVisibility(View.VISIBLE);
					imgComplete.setVisibility(View.GONE);
					// A partly watched chapter gets a bar of 100 × percent × 0.53 px. For example,
					// 0.5 gives 26 px. At a percentage of 1 or more, the bar is replaced by the
					// completion icon.
					int width=100;
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imgProgress.getLayoutParams();
					width = (int)(width*percent*0.53);
					lp.width =width;
					imgProgress.setLayoutParams(lp);
				}
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}finally{
			db.close();
		}

	}

	/**
	 * 1 marks curSectionID finished and 0 clears the flag. Nothing is written after a play error.
	 */
	public void updateComplete(final int isComplete) {
		if (!VideoView.isPlayError) {
			final CommonDAO db = CommonDAO.getInstance(VideoView2016.this);
			db.openWrite();
			db.updateSectionComplete(curSectionID, isComplete);
			db.close();
		}
	}

	/**
	 * Adds 3% of the section length, at least 3 s, plus 2 s per minute of counted play, then caps
	 * the total at the section length. For example, with a 600 s section and 120 s counted, the
	 * extra is 18 + 4 = 22, giving 142. A section length of 0 or less caps the run time to that
	 * length.
	 */
	public void UploadProgress(boolean closeWillUpload) {
		if (!curSectionID.equals("")) {
			int runTime = this.curPlayTime;
			// The player's position in seconds is stored as the resume location for the next start
			// of this section.
			int location = (int) (mVideoView.getCurrentPosition() / 1000);
			int playLength=curSection.getSecLength();
			int addSecond=3;//至少要加3秒钟
			if(playLength>0)
			{
				addSecond=playLength*3/100;//按照3%加
				if(addSecond<3)
				{
					addSecond=3;
				}
				Util.LogD("本次观看额外增加:"+addSecond);
			}
			
			addSecond=addSecond+(int)((double)runTime/60*2);//每分钟增加2秒钟

			Util.LogD("本次观看:" + curSectionID + "," + location + ","
					+ runTime);
			
			runTime=runTime+addSecond;
			if(runTime>playLength)
			{
				runTime=playLength;
			}

			Util.LogD("本次观看:" + curSectionID + "," + location + ","
					+ runTime);

			final CommonDAO db = CommonDAO.getInstance(VideoView2016.this);
			try {
				db.openWrite();

				// 更新数据库字段
				db.updateSectionLocationAndRunTime(curSectionID, location, runTime);

				// Run after the section's own row has been updated, with the course and section
				// IDs.
				db.ListSectionRunTime(courseID, curSectionID);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}
		}
	}

	/**
	 * direction 0 plays the previous entry, 1 the next and -1 the current one again. An index out of
	 * range plays nothing. The index is kept both here and in the controller.
	 */
	public void playChapter(int direction) {

		if (!VideoView.isPlayError) {
			// 允许上一单元
			boolean canPlay = false;
			if (direction == 0 && (curChapterIndex > 0)) {
				--curChapterIndex;
				mVideoView.getMediaController().curChapterIndex = curChapterIndex;
				canPlay = true;
			} else if (direction == 1
					&& (curChapterIndex < VideoView.curChapterList.size() - 1)) {
				++curChapterIndex;
				mVideoView.getMediaController().curChapterIndex = curChapterIndex;
				canPlay = true;
			} else if (direction == -1) {// 循环
				canPlay = true;
			}
			if (canPlay) {
				// For direction -1 the index is not changed, and this re-reads the controller's
				// value.
				curChapterIndex = mVideoView.getMediaController().curChapterIndex;
				// 更新播放进度
				UploadProgress(false);

				JSONObject jObj = VideoView.curChapterList
						.get(curChapterIndex);
				// The resume position in seconds and the completed flag come from the chapter
				// JSON, not from the database.
				long position = (long) jObj.optDouble("Location", 0);
				boolean isComplete = jObj.optBoolean("IsComplete", false);
				
				try {
					mVideoView.stopPlayback();
					VolleyLog.e("%s", "isvalid:"+mVideoView.isValid());
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(Constant.mContext, "发生了错误!", 5000).show();
				}
				try
				{
					// 设置章节显示
					VideoView.isShowChapterMenu = mVideoView
							.getMediaController().layout_scroll_out
							.getVisibility() == View.VISIBLE;
					// 获取当前章节ID
					curSectionID = jObj.optString("SectionID", "");
					mVideoView.getMediaController().curSectionID = curSectionID;
					// A linear search with no break, so the last entry with a matching ID becomes
					// curSection.
					for (int i = 0; i < GlobalData.listSection.size(); i++)
						if (curSectionID.equals(GlobalData.listSection.get(i).getSectionID()))
							curSection = GlobalData.listSection.get(i);

					// 重置当前章节进度
					this.updateComplete(0);

					mVideoView.setVisibility(View.GONE);
					mVideoView.setVisibility(View.VISIBLE);

					String allUrl = jObj.optString("ScoHref", "");
					String url = allUrl.substring(0,
							allUrl.lastIndexOf("/") + 1);
					String fileName = allUrl.substring(allUrl
							.lastIndexOf("/") + 1);
					// 处理视频文件名
					VolleyLog.e("%s", url);
					VolleyLog.e("%s", fileName);
					mVideoView.setVideoURI(Uri.parse(url
							+ URLEncoder.encode(fileName).replaceAll(
									"\\+", "%20")));
					// Restarts the count for the new chapter. The running timer keeps going and
					// adds to it.
					curPlayTime = 1; // 重置为1
					if ((position >= 0) && (isComplete == false)) {
						mVideoView.seekTo(position * 1000);
					}

				} catch (Exception e) {
					Toast.makeText(Constant.mContext, "发生了错误!", 5000).show();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rescales the video to the new window shape. playerWidth and playerHeight keep their
		// first measured values.
		if (mVideoView != null) {
			mVideoView
					.setVideoLayout(VideoView.VIDEO_LAYOUT_SCALE, 0);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (mVideoView != null) {
				mVideoView.stopPlayback();
			}
			// Stops the counting loop so it no longer touches mVideoView after the activity is
			// gone.
			this.stopTimer();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private AsyncTimer timer;
	
	public void stopTimer(){
		try {
			Util.LogD("关了");
			isRun=false;
			if(timer!=null&&!timer.isCancelled())
			{
				// cancel(false) does not interrupt the sleep. The loop ends when it next sees
				// isRun false or its own task cancelled, within about one second.
				timer.cancel(false);
			}
			timer=null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void startTimer()
	{
		// Does nothing while a running, uncancelled timer exists. THREAD_POOL_EXECUTOR keeps the
		// long loop from blocking AsyncTasks on the default serial executor.
		if(timer==null||timer.isCancelled())
		{
			isRun=true;
			Util.LogD("\u53c8\u5f00\u4e86\u4e00\ufffd?");
			timer=new AsyncTimer();
			timer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Written by the timer thread and read on the UI thread by UploadProgress and
	 * updateChapterProgress, hence volatile.
	 */
	public volatile int curPlayTime = 1; // 播放软件时间 初始为1
	public String oldTime = "";
	public volatile boolean isRun=true;
	public volatile boolean isBuffering = false;
	
	class AsyncTimer extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the loop, so every new timer starts counting from 1 and
			// not buffering.
			oldTime = "";
			curPlayTime = 1;
			isBuffering = false;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The isCancelled check lets an older task stop even after startTimer has set isRun
			// back to true for a new one.
			while (isRun && !isCancelled()) {
				try {
					if (mVideoView.isPlaying()) {
						// A second is counted only while the video plays, the section has an ID,
						// and the stream is not buffering.
						if (!curSection.getSectionID().equals("") && !isBuffering) {
							curPlayTime++;
							Util.LogD(curPlayTime+"秒");
						}
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			curPlayTime =1;
			Util.LogD("post");
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Util.LogD("\ufffd?\u51fa\u4e86");
		}
	} 
}
