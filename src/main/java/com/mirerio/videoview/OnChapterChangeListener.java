/*
 * Callback through which the player and its controllers report chapter moves, back presses, error
 * acknowledgement, timer start/stop and full-screen changes.
 */
package com.mirerio.videoview;

/** 播放器通知调用者的事件：切换章节、退出确认、计时、全屏等 */
public interface OnChapterChangeListener {
	/** dir: 0 上一节，1 下一节，-1 重新播放控制器当前选中的章节 */
	void OnPlayChapter(int dir);

	void OnChapterEnd(int curLocation, int curPlayTime, String curSectionID, String curCourseID, boolean iscomplete);

	void OnCancelConfirm();

	void OnUpdateChapterProgress();

	void OnErrorDialogShow();

	void OnStartTimer();

	void OnStopTimer();

	/** 1 进入全屏，0 退出全屏 */
	void OnFullscreenChange(int fullscreen);
}
