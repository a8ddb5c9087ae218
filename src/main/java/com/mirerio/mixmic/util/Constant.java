/*
 * App-wide constants and a few mutable statics. They cover the log tag, orientation keys, cache
 * paths on external storage, the preferences name and result status strings. They also hold
 * download URL bookkeeping, the chapter video URL template, and analytics event IDs paired with
 * display labels.
 */
package com.mirerio.mixmic.util;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

public class Constant {

	public final static String LOGTAG = "LearnApp";

	public final static String ACTIVITY_ORIENTATION = "orientation";
	public final static String ACTIVITY_ORIENTATION_PORTRAIT = "portrait";// 竖屏
	public final static String ACTIVITY_ORIENTATION_LANDSCAPE = "landscape";// 横屏

	public final static String ROOT_SRC = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static String TAG_APP_FILE = "iStudy";
	/**
	 * Built from TAG_APP_FILE during class initialization, so changing TAG_APP_FILE afterwards
	 * updates neither these paths nor PREFERENCE_NAME.
	 */
	public static String ROOT_IMG_SRC = ROOT_SRC + "/" + TAG_APP_FILE + "/cache/img/";
	public static String ROOT_CACHE_SRC = ROOT_SRC + "/" + TAG_APP_FILE + "/cache/data/";

	public final static String PREFERENCE_NAME = "com.mirerio." + Constant.TAG_APP_FILE;
	public static final String CONTROL_SUCCESS = "control_success";
	public static final String CONTROL_ERROR = "control_error";

	public static final String SDCARD_ERROR = "sdcard_error";

	public static final String NO_DATA = "no_data";
	public static final String INSUFFICIENT = "insufficient";
	public static final String RESULT_SUCCESS = "success";
	public static final String RESULT_FAILED = "fail";
	public static final String NETWORK_ERROR = "network_error";

	/**
	 * 网络连接状态，成功或失败
	 */
	public static boolean CONNECT_INTERNET = true;

	/**
	 * A static Context shared across the app; null until some caller assigns it.
	 */
	public static Context mContext = null;

	/**
	 * 当前提取出来的URL集合
	 */
	public static ArrayList<HashMap<String, Object>> listDownloadUrl = new ArrayList<HashMap<String, Object>>();

	public static String ENTERPRISE_ID = "";
	public static String CUR_COURSE_SerialNumber = "";

	/**
	 * #ENTERPRISE_ID# and #CUR_COURSE_SerialNumber# are literal tokens that this class never
	 * substitutes. Replacing them with E1 and C9 gives SERVER_IP +
	 * "Content/Data/Course/private/E1/C9/". SERVER_IP is read when Constant initializes, which
	 * first initializes ConfigUtil.
	 */
	public static String CHAPTER_VIDEO_PREFIX = ConfigUtil.SERVER_IP + "Content/Data/Course/private/#ENTERPRISE_ID#/#CUR_COURSE_SerialNumber#/";

	public static final String ACTION_SELECT_COURSE_CATALOG_BUTTON = "ACTION_SELECT_COURSE_CATALOG_BUTTON";
	// baidu event
	// 我的页面停留时长
	public static final String BAIDU_EVENT_stay_my = "stay_my";
	/**
	 * Each BAIDU_EVENT ID is paired with a LABEL_ constant that holds its display label.
	 */
	public static final String LABEL_BAIDU_EVENT_stay_my = "我页面停留时长";
	// 学习页面停留时长
	public static final String BAIDU_EVENT_stay_study = "stay_study";
	public static final String LABEL_BAIDU_EVENT_stay_study = "学习页面停留时长";
	// 今天页面停留时长
	public static final String BAIDU_EVENT_stay_today = "stay_today";
	public static final String LABEL_BAIDU_EVENT_stay_today = "今天页停留时长";
	// 全局搜索
	public static final String BAIDU_EVENT_tap_search = "tap_search";
	public static final String LABEL_BAIDU_EVENT_tap_search = "全局搜索";
	// 扫一扫
	public static final String BAIDU_EVENT_tap_qr = "tap_qr";
	public static final String LABEL_BAIDU_EVENT_tap_qr = "扫一扫";
	// 文档下载
	public static final String BAIDU_EVENT_tap_doc = "tap_doc";
	public static final String LABEL_BAIDU_EVENT_tap_doc = "文档下载";
	// 离线模式
	public static final String BAIDU_EVENT_tap_offline = "tap_offline";
	public static final String LABEL_BAIDU_EVENT_tap_offline = "离线模式";
	// 课程下载
	public static final String BAIDU_EVENT_tap_course = "tap_course";
	public static final String LABEL_BAIDU_EVENT_tap_course = "课程下载";
}
