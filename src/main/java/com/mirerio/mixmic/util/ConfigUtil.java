/*
 * Central configuration: server endpoints, all built from SERVER_IP, which the mixmic.server
 * system property can override, plus storage paths under external storage. The Get methods append
 * GlobalData.MemberId, so each member gets separate video and document folders.
 */
package com.mirerio.mixmic.util;

import android.os.Environment;

/**
 * 用于进行应用程序配置
 */
public class ConfigUtil {
	/**
	 * The derived URLs below are concatenated once during class initialization, so assigning
	 * SERVER_IP later does not change them.
	 */
	public static String SERVER_IP = System.getProperty("mixmic.server", "http://m.learning.example/");

	public static String URL_APP_MAINTAIN = SERVER_IP + "Study/appjson.htm";

	public static String URL_APP_OFFLINE = System.getProperty("mixmic.offline", "http://203.0.113.10:83/app_offline.htm");
	public static String SERVER_URL_NAMESPACE = SERVER_IP + "android_ws_formal/";
	public static String WebServiceURL = SERVER_IP + "android_ws_formal/Service1.asmx";

	public static String SERVER_IP_ASHX = SERVER_IP + "study/api/service.ashx?";
	public static String UPDATE_SERVER_URL = SERVER_URL_NAMESPACE;
	public static String UPDATE2_SERVER_URL = SERVER_IP + "Wap/File/public/document/";
	public static String ZHISHIZHONGXIN_SERVER_URL = SERVER_IP + "Wap/File/public/document/";
	public static String APK_SERVER_URL = SERVER_URL_NAMESPACE + "APK/";
	public static String APP_VERSIONCODE = "";

	public static final String URL_VIDEO_EXAM = ConfigUtil.SERVER_IP + "study/lmsv2/mobilecourseredirect.aspx";

	private static final String SDCARD_VIDEO_DIR_NAME = "/56C661D4F72D0B9200B6BE95D9539D84/tmp/";
	private static final String SDCARD_DOCUMENT_DIR_NAME = "/iStudy/doc/";

	// 用于标记系统是否第一次启动
	public static final String USE_SYSTEM = "hasUseSystem";

	/**
	 * Read once when the class loads; every local path below starts with it.
	 */
	public static final String ROOT_SRC = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String SAVE_PATH = ROOT_SRC + "/iStudy/";
	public static final String SAVE2_PATH = ROOT_SRC + "/iStudyzs/";// 知识中心文件保存目录
	public static final String COURSE_IMAGE_DIR = SERVER_URL_NAMESPACE + "data/CoursePicture/";
	public static final String SDCARD_IMAGE_DIR = SAVE_PATH + "image/";
	public static final String SDCARD_GONGGAO_PAGE_DIR = SAVE_PATH + "gonggao/";// 公告html文件存放目录
	private static final String SDCARD_DOCUMENT_ABS_PATH = SAVE_PATH + "doc/";
	private static final String SDCARD_VIDEO_ABS_PATH = ROOT_SRC + SDCARD_VIDEO_DIR_NAME;
	public static final String HEADER_IMAGE_DIR = SERVER_URL_NAMESPACE + "data/Header/";

	/**
	 * For MemberId "42" this gives ROOT_SRC plus the video directory name plus "42/". An empty
	 * MemberId leaves a doubled slash at the end.
	 */
	public static String GetVideoAbsPath() {
		return SDCARD_VIDEO_ABS_PATH + GlobalData.MemberId + "/";
	}

	/**
	 * Returns the same value as GetVideoAbsPath.
	 */
	public static String GetVideoNamePrefix() {
		return GetVideoAbsPath();
	}

	public static String GetDocumentAbsPath() {
		return SDCARD_DOCUMENT_ABS_PATH + GlobalData.MemberId + "/";
	}

	/**
	 * Relative forms of the two member folders, without ROOT_SRC in front.
	 */
	public static String GetVideoDirName() {
		return SDCARD_VIDEO_DIR_NAME + GlobalData.MemberId + "/";
	}

	public static String GetDocumentDirName() {
		return SDCARD_DOCUMENT_DIR_NAME + GlobalData.MemberId + "/";
	}
}
