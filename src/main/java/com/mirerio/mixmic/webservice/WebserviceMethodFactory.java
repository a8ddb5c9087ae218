/*
 * Builds the full request URLs for the JSON server API; nothing is sent from here. Every public
 * method gives GetUrl a method name plus alternating parameter names and values. GetUrl puts the
 * shared session fields from GlobalData first, URL-encodes every value and appends an MD5
 * signature of the query string. Paging and filter state lives in public static fields that
 * screens write before calling the matching builder. The page index sent is therefore whatever
 * value was last stored there.
 */
package com.mirerio.mixmic.webservice;

import android.os.Build;

import com.mirerio.mixmic.util.ConfigUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 接口地址工厂：每个方法返回一个完整的接口URL（SERVER_IP_ASHX + 公共参数 + method + 业务参数 + sig）。
 * 分页、筛选条件由界面写入本类的静态字段，在这里读取。
 */
public class WebserviceMethodFactory {

	/**
	 * Sent as api_key in every request and covered by the signature.
	 */
	private static final String API_KEY = "mixmic.android";

	/**
	 * Initial value of the catalog and tag ID fields below.
	 */
	public static final String UUID_EMPTY = "00000000-0000-0000-0000-000000000000";

	// 课程：0全部 1推荐 2最新
	public static int FILTER_COURSE = 0;
	public static int SORT_COURSE = 5;
	public static String COURSE_MENU_CUR_TYPE_ID = UUID_EMPTY;
	public static String TAGNAME_COURSE = "";
	public static String PASS_COURSE = "";
	public static int CourseCatalogLevel = 1;

	// 文档
	public static int FILTER_DOCUMENT = 0;
	public static int SORT_DOCUMENT = 0;
	public static String DOCUMENT_MENU_CUR_TYPE_ID = UUID_EMPTY;
	public static int DocumentCatalogLevel = 1;

	// 考试
	public static int PASSSTATUS_EXAM = -1;
	public static int SORT_EXAM = 2;
	public static String EXAM_MENU_CUR_TYPE_ID = UUID_EMPTY;

	// 收藏
	public static String FAVOURITE_TAGID = UUID_EMPTY;

	// 系统消息
	public static final int PARAMVALUE_SYSMESSAGE_ISREAD_UNREAD = 0;
	public static final int PARAMVALUE_SYSMESSAGE_ISREAD_READ = 1;

	// 学习计划
	public static int STUDY_DETAIL_STATUS = 0;
	public static int STUDY_DETAIL_SORT = 0;

	// 分页
	public static int PAGEINDEX_COURSE = 1;
	/**
	 * Builders read these fields when they are called, so a new page index or size must be stored
	 * before the builder runs.
	 */
	public static int PAGEINDEX_DOCUMENT = 1;
	public static int PAGEINDEX_EXAM_DOING = 1;
	public static int PAGEINDEX_EXAM_COMPLETE = 1;
	public static int PAGEINDEX_FAVOURITE = 1;
	public static int PAGEINDEX_LIVE = 1;
	public static int PAGEINDEX_SYSMESSAGE = 1;
	/**
	 * Shared by more than one list: PAGESIZE_COURSE also sizes the document and live lists, and
	 * PAGESIZE_FAVOURITE also sizes the system message list.
	 */
	public static int PAGESIZE_COURSE = 20;
	public static int PAGESIZE_EXAM_DOING = 20;
	public static int PAGESIZE_EXAM_COMPLETE = 10;
	public static int PAGESIZE_FAVOURITE = 10;
	private static final int PAGESIZE_TODAY = 4;// 今天页面每栏显示的课程数

	/**
	 * 拼接接口URL。nameValues为参数名、参数值交替排列；sig为其前面整个查询串的MD5。
	 */
	private static String GetUrl(String method, Object... nameValues) {
		StringBuilder sb = new StringBuilder();
		sb.append("api_key=").append(Encode(API_KEY));
		// call_id is the current time in milliseconds, so two URLs built for the same call differ
		// and carry different signatures.
		sb.append("&call_id=").append(System.currentTimeMillis());
		// Session values are read from GlobalData each time a URL is built. Through Encode, a null
		// value goes out as an empty parameter, such as sessionid=.
		sb.append("&customerid=").append(Encode(GlobalData.CustomerID));
		sb.append("&sessionid=").append(Encode(GlobalData.SessionID));
		sb.append("&client=android");
		sb.append("&version=").append(Encode(GlobalData.VERSION_NAME));
		sb.append("&osver=").append(Encode(Build.VERSION.RELEASE));
		sb.append("&format=json");
		// The method name is appended without encoding; every caller passes a plain dotted name
		// such as Course.Course.GetCourseList.
		sb.append("&method=").append(method);
		// Reads the arguments two at a time, and a trailing name with no value is dropped. Names
		// are appended as given and values are encoded. For example ("CourseID", "a b") appends
		// &CourseID=a+b, and a null value gives &CourseID=.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			sb.append("&").append(nameValues[i]).append("=").append(Encode(nameValues[i + 1]));
		}
		// The signature covers exactly the encoded query string up to this point, in this order. A
		// parameter appended after this line would not be covered.
		String sig = Util.MD5(sb.toString());
		// The query string starts with api_key= and is joined to SERVER_IP_ASHX directly. The
		// prefix must therefore already end with the character that opens a query, such as ?.
		return ConfigUtil.SERVER_IP_ASHX + sb.toString() + "&sig=" + sig;
	}

	/**
	 * Turns any value into text with String.valueOf and form-encodes it as UTF-8, so a space
	 * becomes + and & becomes %26. Null maps to "". The catch only satisfies the checked exception
	 * of the charset-name overload; UTF-8 is always available on the platform.
	 */
	private static String Encode(Object value) {
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/*********************************** 登录、账号 ***********************************/

	public static String GetLoginMethod() {
		// Reads CustomerCode, UserName and Pwd from GlobalData, so all three must be set before
		// this is called.
		return GetUrl("System.System.Login", "CustomerCode", GlobalData.CustomerCode,
				"UserName", GlobalData.UserName, "Password", GlobalData.Pwd);
	}

	public static String GetMemberScoreMethod() {
		// Sends no business parameters, only the common session fields and the signature.
		return GetUrl("Member.Member.GetMemberScore");
	}

	public static String GetFindPassword(String userName) {
		// Takes the user name as an argument instead of GlobalData.UserName; the customer code
		// still comes from GlobalData.
		return GetUrl("System.System.FindPassword", "CustomerCode", GlobalData.CustomerCode,
				"UserName", userName);
	}

	public static String GetVersionInfo() {
		// clientType is always sent as 1, together with the running version name.
		return GetUrl("System.System.GetVersionInfo", "clientType", 1,
				"clientVersion", GlobalData.VERSION_NAME);
	}

	public static String GetRegisterPush(String userID, String channelID, String enable) {
		return GetUrl("System.System.RegisterPush", "PushUserID", userID,
				"PushChannelID", channelID, "Enable", enable);
	}

	public static String GetOnlineCount() {
		return GetUrl("System.System.GetOnlineCount");
	}

	public static String GetUpdatePassword(String newPwd, String oldPwd) {
		return GetUrl("Member.Member.UpdatePassword", "NewPassword", newPwd,
				"OldPassword", oldPwd);
	}

	/** POST，表单 Header=Base64头像 */
	public static String GetUrlModifyHeader() {
		// Builds only the signed query string. The image is sent in the POST body, which the
		// signature does not cover.
		return GetUrl("Member.Member.ModifyHeader");
	}

	public static String GetAPPMaintain() {
		// Returns a configured address unchanged, with no common parameters and no signature.
		return ConfigUtil.URL_APP_MAINTAIN;
	}

	/*********************************** 首页、消息 ***********************************/

	public static String GetUrlGetWelcomePage() {
		return GetUrl("System.System.GetWelcomePage");
	}

	public static String GetBubble() {
		return GetUrl("System.System.GetBubble");
	}

	public static String GetAddFeedBack(String content) {
		return GetUrl("System.System.AddFeedback", "Content", content);
	}

	public static String GetAdList(int onLine) {
		return GetUrl("System.System.GetAdList", "OnLine", onLine);
	}

	public static String GetAuthorizationTask(String bubbleID, String type, String content,
			String batchID, String creator) {
		return GetUrl("System.System.AuthorizationTask", "BubbleID", bubbleID, "Type", type,
				"Content", content, "BatchID", batchID, "Creator", creator);
	}

	public static String GetMessageMethod(int isRead) {
		return GetUrl("Message.Message.GetMessageCount", "IsRead", isRead);
	}

	public static String GetSysMessageSetAllRead() {
		return GetUrl("Message.Message.SetAllRead");
	}

	public static String GetSysMessageListMethod(int isRead) {
		// Pairs the system message page index with the favourite page size (10).
		return GetUrl("Message.Message.GetMessageList", "IsRead", isRead,
				"PageIndex", PAGEINDEX_SYSMESSAGE, "PageSize", PAGESIZE_FAVOURITE);
	}

	public static String GetPlanListMethod() {
		return GetUrl("Plan.Plan.GetPlanList");
	}

	public static String GetQrList(String planForID, String userID) {
		return GetUrl("Plan.Plan.GetQRList", "PlanForID", planForID, "UserID", userID);
	}

	public static String GetQR() {
		return GetUrl("Member.Member.GetQR");
	}

	/*********************************** 课程 ***********************************/

	/** POST，表单 SectionStudyRecord=JSON数组 */
	public static String GetUrlAddStudyRecord(String courseID, String sectionStudyRecord) {
		// The record JSON is encoded into the query string here, so it is covered by the
		// signature.
		return GetUrl("Course.Course.AddStudyRecord", "CourseID", courseID,
				"SectionStudyRecord", sectionStudyRecord);
	}

	public static String GetCourseResourceMethod(String courseID) {
		return GetUrl("Course.Course.GetCourseResource", "CourseID", courseID);
	}

	public static String GetCourseSectionMethod(String courseID) {
		return GetUrl("Course.Course.GetCourseSection", "CourseID", courseID);
	}

	public static String GetCourseInfoMethod(String courseID, String catalogID) {
		return GetUrl("Course.Course.GetCourseInfo", "CourseID", courseID, "CatalogID", catalogID);
	}

	// 今天页面：推荐、最新、订阅课程（第一页）
	public static String GetTJCourseListMethod(Integer learningStatus, Integer orderBy,
			String catalogID, String keyword) {
		return GetTodayCourseList(learningStatus, orderBy, catalogID, keyword);
	}

	public static String GetZXCourseListMethod(Integer learningStatus, Integer orderBy,
			String catalogID, String keyword) {
		return GetTodayCourseList(learningStatus, orderBy, catalogID, keyword);
	}

	public static String GetSubscribeCourseListMethod(Integer learningStatus, Integer orderBy,
			String catalogID, String keyword) {
		return GetTodayCourseList(learningStatus, orderBy, catalogID, keyword);
	}

	/**
	 * Shared by the three today-page builders above. It always asks for page 1 with PAGESIZE_TODAY
	 * items, whatever PAGEINDEX_COURSE holds. Null arguments go out as empty values.
	 */
	private static String GetTodayCourseList(Integer learningStatus, Integer orderBy,
			String catalogID, String keyword) {
		return GetUrl("Course.Course.GetCourseList", "LearningStatus", learningStatus,
				"OrderBy", orderBy, "CatalogID", catalogID, "Keyword", keyword,
				"PageIndex", 1, "PageSize", PAGESIZE_TODAY);
	}

	public static String GetCourseListMyMethod() {
		// Uses the same page index and size as the general course list, so the two lists share
		// PAGEINDEX_COURSE.
		return GetUrl("Course.Course.GetMyCourseList",
				"PageIndex", PAGEINDEX_COURSE, "PageSize", PAGESIZE_COURSE);
	}

	public static String GetCourseListMethod(Integer learningStatus, Integer orderBy,
			String catalogID, String keyword, String tagName, String passStatus,
			String relationCourseList) {
		// Paged with PAGEINDEX_COURSE and PAGESIZE_COURSE (20). Null filter arguments are sent as
		// empty values, not left out.
		return GetUrl("Course.Course.GetCourseList", "LearningStatus", learningStatus,
				"OrderBy", orderBy, "CatalogID", catalogID, "Keyword", keyword,
				"TagName", tagName, "PassStatus", passStatus,
				"RelationCourseList", relationCourseList,
				"PageIndex", PAGEINDEX_COURSE, "PageSize", PAGESIZE_COURSE);
	}

	// 岗位积分课程
	public static String GetCourseListMethodByMic(Integer learningStatus, Integer orderBy,
			String catalogID, String keyword, String tagName, String passStatus,
			String relationCourseList) {
		// Delegates with the stored PAGEINDEX_COURSE. The variant below takes any page number as
		// an argument and leaves the stored index unchanged.
		return GetCourseListMethodByMicRefreshCurrentPage(learningStatus, orderBy, catalogID,
				keyword, tagName, passStatus, relationCourseList, PAGEINDEX_COURSE);
	}

	public static String GetCourseListMethodByMicRefreshCurrentPage(Integer learningStatus,
			Integer orderBy, String catalogID, String keyword, String tagName,
			String passStatus, String relationCourseList, int pageIndex) {
		return GetUrl("Course.Course.GetPositionCourseList", "LearningStatus", learningStatus,
				"OrderBy", orderBy, "CatalogID", catalogID, "Keyword", keyword,
				"TagName", tagName, "PassStatus", passStatus,
				"RelationCourseList", relationCourseList,
				"PageIndex", pageIndex, "PageSize", PAGESIZE_COURSE);
	}

	public static String GetPositionCourseScoreForDXXY() {
		return GetUrl("Course.Course.GetPositionCourseScore");
	}

	public static String GetCourseCatalogListByAccessAuthorityMethod(int catalogType) {
		return GetUrl("Course.Course.GetCourseCatalogList", "CatalogType", catalogType);
	}

	// 专区
	public static String GetRecommendCatalogListByAccessAuthority() {
		return GetUrl("Course.Course.GetRecommendCatalogList");
	}

	public static String GetCourseAddStudyCountMethod(String courseID) {
		return GetUrl("Course.Course.AddStudyCount", "CourseID", courseID);
	}

	public static String GetCourseCommentMethod(String courseID) {
		return GetUrl("Course.Course.GetCourseComment", "CourseID", courseID);
	}

	public static String GetAddCourseCommentMethod(String courseID, String comment, int score) {
		return GetUrl("Course.Course.AddCourseComment", "CourseID", courseID,
				"Comment", comment, "Score", score);
	}

	public static String GetMySubscribe(int type) {
		return GetUrl("Course.Course.GetMySubscribe", "Type", type);
	}

	/** POST，表单 CatalogIDList=[{"CatalogID":…,"Type":"1"|"2"}] */
	public static String SubmitCancelSubscribe(String catalogIDList) {
		// The CatalogIDList JSON is encoded into the query string and covered by the signature.
		return GetUrl("Course.Course.SubmitSubscribe", "CatalogIDList", catalogIDList);
	}

	/*********************************** 文档 ***********************************/

	public static String GetDocumentListMethod(Integer fileType, Integer orderBy,
			String catalogID, String keyword) {
		// Paged with PAGEINDEX_DOCUMENT but sized by PAGESIZE_COURSE.
		return GetUrl("Document.Document.GetDocumentList", "FileType", fileType,
				"OrderBy", orderBy, "CatalogID", catalogID, "Keyword", keyword,
				"PageIndex", PAGEINDEX_DOCUMENT, "PageSize", PAGESIZE_COURSE);
	}

	public static String GetDocumentCatalogMethod() {
		return GetUrl("Document.Document.GetDocumentCatalogList");
	}

	/*********************************** 考试 ***********************************/

	public static String GetExamSignUpMethod(String testingID) {
		return GetUrl("Exam.Exam.SignUp", "TestingID", testingID);
	}

	public static String GetExamInfoMethod(String testingID) {
		return GetUrl("Exam.Exam.GetExamInfo", "TestingID", testingID);
	}

	public static String GetExamListMethod(int examType, String keyword, String catalogID) {
		// Paged with PAGEINDEX_EXAM_DOING and PAGESIZE_EXAM_DOING (20 per page).
		return GetUrl("Exam.Exam.GetExamList", "ExamType", examType, "Keyword", keyword,
				"CatalogID", catalogID,
				"PageIndex", PAGEINDEX_EXAM_DOING, "PageSize", PAGESIZE_EXAM_DOING);
	}

	public static String GetExamListCompleteMethod(int examType) {
		// Sends Keyword and CatalogID as empty values rather than leaving them out, and pages with
		// the completed-exam fields (10 per page).
		return GetUrl("Exam.Exam.GetExamList", "ExamType", examType, "Keyword", "",
				"CatalogID", "",
				"PageIndex", PAGEINDEX_EXAM_COMPLETE, "PageSize", PAGESIZE_EXAM_COMPLETE);
	}

	public static String GetExamListMy() {
		// Built entirely from static state: pass status, sort order and catalog come from the exam
		// fields, and paging uses the completed-exam index and size.
		return GetUrl("Exam.Exam.GetMyExamList", "PassStatus", PASSSTATUS_EXAM,
				"OrderBy", SORT_EXAM, "CatalogID", EXAM_MENU_CUR_TYPE_ID, "PageIndex", PAGEINDEX_EXAM_COMPLETE,
				"PageSize", PAGESIZE_EXAM_COMPLETE);
	}

	public static String GetExamCatalogList() {
		return GetUrl("Exam.Exam.GetExamCatalogList");
	}

	/*********************************** 收藏 ***********************************/

	public static String GetDeleteFavourite(String keyID, String tagID) {
		return GetUrl("Favorite.Favorite.DeleteFavorite", "KeyID", keyID, "TagID", tagID);
	}

	/** tagParam 为标签参数名前缀（"&TagID="），值取 FAVOURITE_TAGID */
	public static String GetFavouriteListMethod(String tagParam) {
		// Removes & and = from the prefix to get the parameter name, so "&TagID=" becomes TagID.
		// The value is always FAVOURITE_TAGID, so tagParam only chooses the name.
		String tagName = tagParam.replace("&", "").replace("=", "");
		return GetUrl("Favorite.Favorite.GetFavoriteList", tagName, FAVOURITE_TAGID,
				"PageIndex", PAGEINDEX_FAVOURITE, "PageSize", PAGESIZE_FAVOURITE);
	}

	public static String GetAddFavouriteTagMethod(String keyID, String title, String tagName,
			int favoriteType) {
		return GetUrl("Favorite.Favorite.AddFavorite", "KeyID", keyID, "Title", title,
				"TagName", tagName, "FavoriteType", favoriteType);
	}

	public static String GetFavouriteTagListMethod() {
		return GetUrl("Favorite.Favorite.GetTagList");
	}

	/*********************************** 直播 ***********************************/

	public static String GetLiveListMethod(String keyword) {
		// Paged with PAGEINDEX_LIVE and sized by PAGESIZE_COURSE.
		return GetUrl("Live.Live.GetLiveList", "Keyword", keyword,
				"PageIndex", PAGEINDEX_LIVE, "PageSize", PAGESIZE_COURSE);
	}

	public static String GetLiveInfo(String liveID) {
		return GetUrl("Live.Live.GetLiveInfo", "VCID", liveID);
	}

	public static String GetLiveCanJoin(String liveID) {
		return GetUrl("Live.Live.GetLiveCanJoin", "VCID", liveID);
	}

	public static String GetLiveMemberJoin(String liveID) {
		return GetUrl("Live.Live.MemberJoin", "VCID", liveID);
	}

	/*********************************** 学习地图 ***********************************/

	public static String GetStudyPlan(int status, int orderBy, int pageSize) {
		// Always asks for page 1; the caller chooses only the page size.
		return GetUrl("StudyMap.StudyMap.GetStudyPlanList", "Status", status,
				"OrderBy", orderBy, "PageIndex", 1, "PageSize", pageSize);
	}

	public static String GetStudyMapList() {
		return GetUrl("StudyMap.StudyMap.GetStudyMapList");
	}

	public static String GetStudyMapAuthSelfList(String planType) {
		return GetUrl("StudyMap.StudyMap.GetAuthSelfList", "PlanType", planType);
	}

	public static String GetStudyMapInfo(String planID, String batchID) {
		return GetUrl("StudyMap.StudyMap.GetStudyMapInfo", "PlanID", planID, "BatchID", batchID);
	}

	public static String GetStudyMapStepInfo(String planID, String batchID) {
		return GetUrl("StudyMap.StudyMap.GetStepInfo", "PlanID", planID, "BatchID", batchID);
	}

	public static String GetStudyMapTrainInfo(String planID) {
		return GetUrl("StudyMap.StudyMap.GetTrainInfo", "PlanID", planID);
	}
}
