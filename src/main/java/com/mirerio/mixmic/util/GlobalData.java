/*
 * An Application subclass used mainly as a process-wide static store. It holds the login identity
 * and profile, version and push IDs, and cached lists and current items for courses, documents,
 * exams, live sessions, study maps, offline content and downloads. Screens and helpers such as
 * AppUtil and ConfigUtil read and write these fields directly. Every field is static, lives as
 * long as the process and has no synchronization. clearData resets the identity and most lists,
 * and getPi lazily builds one PendingIntent for ChangeService.
 */
package com.mirerio.mixmic.util;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mirerio.mixmic.activity.course.CourseCatalogAdapter;
import com.mirerio.mixmic.activity.document.DocumentCatalogAdapter;
import com.mirerio.mixmic.entity.EntityAD;
import com.mirerio.mixmic.entity.EntityCourseCatalog;
import com.mirerio.mixmic.entity.EntityCourseComment;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.entity.EntityCourseResource;
import com.mirerio.mixmic.entity.EntityCourseScore;
import com.mirerio.mixmic.entity.EntityCourseSection;
import com.mirerio.mixmic.entity.EntityDocument;
import com.mirerio.mixmic.entity.EntityDocumentCatalog;
import com.mirerio.mixmic.entity.EntityDocumentTypeUnlockCode;
import com.mirerio.mixmic.entity.EntityExam;
import com.mirerio.mixmic.entity.EntityExamCatalog;
import com.mirerio.mixmic.entity.EntityFavouriteObj;
import com.mirerio.mixmic.entity.EntityLive;
import com.mirerio.mixmic.entity.EntityMapInfo;
import com.mirerio.mixmic.entity.EntityMapStepInfo;
import com.mirerio.mixmic.entity.EntityMapTrainInfo;
import com.mirerio.mixmic.entity.EntityOnlineCount;
import com.mirerio.mixmic.entity.EntityPlan;
import com.mirerio.mixmic.entity.EntityPopo;
import com.mirerio.mixmic.entity.EntityStudyMap;
import com.mirerio.mixmic.entity.EntityStudyMapGrant;
import com.mirerio.mixmic.entity.EntityStudyPlan2017;
import com.mirerio.mixmic.entity.EntitySubscribe;
import com.mirerio.mixmic.entity.EntitySystemMessage;
import com.mirerio.mixmic.entity.EntityVersionInfo;
import com.mirerio.mixmic.entity.EntityWelcomeAd;
import com.mirerio.mixmic.service.ChangeService;

import java.util.ArrayList;

/**
 * 该类主要用于存放程序运行时的全局性数据。
 */
public class GlobalData extends Application {

	/**
	 * The adapters stay referenced until they are reassigned, because clearData does not reset
	 * them.
	 */
	public static CourseCatalogAdapter treeAdapter = null;
	public static DocumentCatalogAdapter treeAdapterDocument = null;
	public static String VERSION_NAME = "";
	/**
	 * -1 until a version code is assigned.
	 */
	public static int VERSION_CODE = -1;
	public static String PUSH_USERID = "";
	public static String PUSH_CHANNELID = "";
	public static String UserName = "";// 用户账号名
	public static String Pwd = "";
	public static String CustomerCode = "";// 当前企业
	public static String RealName = "";
	public static String UserHeadImgUrl = "";
	public static String NickName = "";// 昵称
	public static String YearScore = "";
	public static String TotalScore = "";
	public static String DepartmentName = "";// 部门名称
	public static boolean IsModifyPassword = false;

	/**
	 * Empty until set. AppUtil's unlock query and ConfigUtil's per-member folder paths use
	 * whatever value it holds at call time.
	 */
	public static String MemberId = "";
	public static String CustomerID = "";
	public static String SessionID = "";

	public static String Cur_QR_URL = "";

	public static EntityWelcomeAd welcomeAd = null;
	/**
	 * Starts as an empty object rather than null, and clearData swaps in a new one, so this class
	 * never leaves it null.
	 */
	public static EntityOnlineCount curOnlineCount = new EntityOnlineCount();
	// 开机广告图
	public static ArrayList<EntityAD> listAd = new ArrayList<EntityAD>();

	/**
	 * 是否开启消息提醒
	 */
	public static boolean Msg_Remind = true;
	/**
	 * 进入系统手机客户端认证验证注册数量
	 */
	public static String CHECK_MOBILE_COUNT = "";
	public static ArrayList<EntityPlan> listPlan = new ArrayList<EntityPlan>();

	public static EntityPopo curPopo = new EntityPopo();
	/**
	 * 课程目录类型集合
	 */
	public static ArrayList<EntityCourseCatalog> listCourseCatalog = new ArrayList<EntityCourseCatalog>();
	/**
	 * 专区信息
	 */
	public static ArrayList<EntityCourseCatalog> listCourseCatalogZhuanqu = new ArrayList<EntityCourseCatalog>();
	/**
	 * 课程推荐集合
	 */
	public static ArrayList<EntityCourseNew> listTJCourse = new ArrayList<EntityCourseNew>();
	/**
	 * 最新课程集合
	 */
	public static ArrayList<EntityCourseNew> listZXCourse = new ArrayList<EntityCourseNew>();
	/**
	 * 订阅课程集合
	 */
	public static ArrayList<EntityCourseNew> listSubscribeCourse = new ArrayList<EntityCourseNew>();

	/**
	 * 我的课程集合(课程--我的课程)
	 */
	public static ArrayList<EntityCourseNew> listMyCourse = new ArrayList<EntityCourseNew>();

	/**
	 * 课程具体信息集合(课程--课程中心)
	 */
	public static ArrayList<EntityCourseNew> listCourse = new ArrayList<EntityCourseNew>();

	/**
	 * 课程目录右侧 列表
	 */
	public static ArrayList<EntityCourseNew> listCourseSearch = new ArrayList<EntityCourseNew>();

	/**
	 * 当前课程所有节点章节集合
	 */
	public static ArrayList<EntityCourseSection> listSection = new ArrayList<EntityCourseSection>();
	/**
	 * 当前课程成绩信息
	 */
	public static EntityCourseScore courseScore = new EntityCourseScore();

	/**
	 * 课程目录主页集合
	 */
	public static ArrayList<EntityCourseCatalog> listIndexCatalog = new ArrayList<EntityCourseCatalog>();
	/**
	 * 当前课程ID
	 */
	public static String curCourseID = "";
	/**
	 * 当前课程信息
	 */
	public static EntityCourseNew curCourseInfo = new EntityCourseNew();

	/**
	 * Unlike most current-item fields this starts null, and clearData leaves it as it is.
	 */
	public static EntityCourseComment curCourseInfoComment;
	/**
	 * 文档目录类型集合
	 */
	public static ArrayList<EntityDocumentCatalog> listDocumentCatalog = new ArrayList<EntityDocumentCatalog>();
	/**
	 * 文档解锁类型集合
	 */
	public static ArrayList<EntityDocumentTypeUnlockCode> listDocumentTypeUnlock = new ArrayList<EntityDocumentTypeUnlockCode>();
	/**
	 * 文档信息集合
	 */
	public static ArrayList<EntityDocument> listDocument = new ArrayList<EntityDocument>();
	/**
	 * 收藏夹列表
	 */
	public static ArrayList<EntityFavouriteObj> listFavouriteObj = new ArrayList<EntityFavouriteObj>();
	/**
	 * clearData clears listSysMessage but not listMySubscribe.
	 */
	public static ArrayList<EntitySystemMessage> listSysMessage = new ArrayList<EntitySystemMessage>();
	public static ArrayList<EntitySubscribe> listMySubscribe = new ArrayList<EntitySubscribe>();
	// 直播
	public static String curLiveID = "";
	public static ArrayList<EntityLive> listLive = new ArrayList<EntityLive>();
	/**
	 * curEntityLive starts null and isLiveCanJoin starts false; clearData resets neither, nor
	 * curLiveID.
	 */
	public static EntityLive curEntityLive = null;
	public static boolean isLiveCanJoin = false;
	// 地图训练
	public static String curStudyMapID = "";
	public static ArrayList<EntityStudyMap> listStudyMap = new ArrayList<EntityStudyMap>();
	/**
	 * 获取学习计划集合--2017新地图训练集合
	 */
	public static ArrayList<EntityStudyPlan2017> listStudyMap2017 = new ArrayList<EntityStudyPlan2017>();
	/**
	 * 获取学习计划集合--2017新地图训练首页集合
	 */
	public static ArrayList<EntityStudyPlan2017> listStudyMapIndex2017 = new ArrayList<EntityStudyPlan2017>();
	public static ArrayList<EntityStudyMapGrant> listStudyMapAuthSelf = new ArrayList<EntityStudyMapGrant>();
	/**
	 * curMapInfo and curTrainInfo start as empty objects and are not reset by clearData.
	 * listStudyMapStepInfo and listStudyMapAuthSelf are cleared.
	 */
	public static EntityMapInfo curMapInfo = new EntityMapInfo();
	public static ArrayList<EntityMapStepInfo> listStudyMapStepInfo = new ArrayList<EntityMapStepInfo>();
	public static EntityMapTrainInfo curTrainInfo = new EntityMapTrainInfo();
	/**
	 * 服务器上的最新版本
	 */
	public static EntityVersionInfo objLatestVersionInfo = new EntityVersionInfo();

	// 离线模式
	public static EntityCourseNew curCourseInfoOffline = new EntityCourseNew();
	/**
	 * clearData clears these offline course, section, resource and document lists but keeps
	 * curCourseInfoOffline.
	 */
	public static ArrayList<EntityCourseNew> listCourseOffline = new ArrayList<EntityCourseNew>();
	public static ArrayList<EntityCourseSection> listCourseSectionNewOffline = new ArrayList<EntityCourseSection>();
	public static ArrayList<EntityCourseResource> listCourseResourceOffline = new ArrayList<EntityCourseResource>();
	public static ArrayList<EntityDocument> listDocumentOffline = new ArrayList<EntityDocument>();

	public static ArrayList<EntityExam> listExamDoing = new ArrayList<EntityExam>();
	public static ArrayList<EntityExam> listExamComplete = new ArrayList<EntityExam>();
	/**
	 * clearData resets none of curExam, curExamID or curPaperID.
	 */
	public static EntityExam curExam = new EntityExam();
	public static String curExamID = "";
	public static String curPaperID = "";

	public static ArrayList<EntityExamCatalog> listExamCatalog = new ArrayList<EntityExamCatalog>();

	/* 存储当前下载列表的文件名，以判断重复 */
	public static ArrayList<String> downList = new ArrayList<String>();
	/**
	 * 下载队列的等待线程列表
	 */
	public static ArrayList<String> down_waitThread_list = new ArrayList<String>();
	/**
	 * 下载队列的销毁线程列表
	 */
	public static ArrayList<String> down_distroyThread_list = new ArrayList<String>();

	/**
	 * 任务下载线程列表
	 */
	public static ArrayList<Object> myThreadList = new ArrayList<Object>();

	public static String lastPlaySectionID = "";

	/**
	 * findPwdResult starts at 1 and findPwdEmail starts empty; clearData touches neither.
	 */
	public static int findPwdResult = 1;
	public static String findPwdEmail = "";

	/**
	 * Resets the login identity, the profile strings, and the course, document, exam, map,
	 * message, ad and plan lists. It leaves untouched the version and push IDs, DepartmentName,
	 * the current course, exam, live and map IDs and objects, listCourseSearch, listMySubscribe,
	 * the download bookkeeping and the cached PendingIntent.
	 */
	public static void clearData() {
		try {
			welcomeAd = null;

			MemberId = "";
			CustomerID = "";

			SessionID = "";
			UserName = "";
			Pwd = "";
			CustomerCode = "";
			RealName = "";
			UserHeadImgUrl = "";
			NickName = "";
			YearScore = "";
			TotalScore = "";
			IsModifyPassword = false;

			// Lists are cleared in place, so any adapter or screen that holds the same list
			// reference sees it empty.
			listCourse.clear();
			listCourseCatalog.clear();
			listCourseCatalogZhuanqu.clear();
			listCourseOffline.clear();
			listCourseResourceOffline.clear();
			listCourseSectionNewOffline.clear();
			listDocument.clear();
			listDocumentCatalog.clear();
			listDocumentOffline.clear();
			listDocumentTypeUnlock.clear();
			listExamComplete.clear();
			listExamDoing.clear();
			listFavouriteObj.clear();
			listLive.clear();
			listPlan.clear();
			listSection.clear();
			listStudyMap.clear();
			listStudyMapAuthSelf.clear();
			listStudyMapStepInfo.clear();
			listSysMessage.clear();
			listZXCourse.clear();
			listTJCourse.clear();
			listMyCourse.clear();
			listSubscribeCourse.clear();
			listAd.clear();
			listExamCatalog.clear();
			listStudyMapIndex2017.clear();
			listStudyMap2017.clear();
			listIndexCatalog.clear();

			// These two are replaced with new objects instead, so code still holding the old
			// instances keeps the old values.
			curOnlineCount = new EntityOnlineCount();

			courseScore = new EntityCourseScore();

		} catch (Exception ex) {
			// An exception part way through leaves the later fields unreset; it is printed, not
			// rethrown.
			ex.printStackTrace();
		}

		// Only a request to the JVM; a collection is not guaranteed to run.
		System.gc();
	}

	/**
	 * Created once and reused for the life of the process.
	 */
	private static PendingIntent pi = null;
	public static final String TAG_ERROR_MSG = "error_msg";
	public static final String TAG_ERROR_CODE = "error_code";

	/**
	 * 获取PendingIntent
	 * 
	 * @param context
	 *            上下文
	 * @return PendingIntent
	 */
	public static PendingIntent getPi(Context context) {
		// Built on the first call with request code 0 and no flags. Later calls return that same
		// object, whatever context they pass.
		if (pi == null) {
			Intent innerintent = new Intent(context, ChangeService.class);
			pi = PendingIntent.getService(context, 0, innerintent, 0);
		}
		return pi;
	}
}
