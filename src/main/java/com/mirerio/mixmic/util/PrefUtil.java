/*
 * Keeps app settings and login/profile values in one private SharedPreferences file named by
 * STUDY_FILE, with typed int and String get and set helpers. The key constants name the entries.
 * The first-use checks keep a 0/1 int flag in that same file. InitPreferences copies the stored
 * strings into GlobalData fields and the web service URL into WebServiceCaller, so those static
 * fields show what was last saved.
 */
package com.mirerio.mixmic.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.mirerio.mixmic.webservice.WebServiceCaller;

public class PrefUtil {

	public static final String STUDY_FILE = "com.mirerio.mixmic.info";
	public static final String TEST_FILE = "test";
	public static final String SYSTEM_CONFIG = "system_config";
	
	public static final String PRE_PASSWORD = "password";
	public static final String PRE_MSG_REMIND = "msg_remind";
	public static final String PRE_WEBSERVICE_URL = "webservice_url";
	public static final String PRE_WEBSERVICE_NAMESPACE = "webservice_namespace";
	public static final String PRE_USERNAME = "username";
	public static final String PRE_NICKNAME = "nickname";
	public static final String PRE_REALNAME = "realname";
	public static final String PRE_DEPARTMENT_NAME = "departmentname";
	public static final String PRE_USERHEADIMGURL = "headimgurl";
	public static final String PRE_ASHX_URL = "ashx_url";
	public static final String PRE_YEARSCORE = "yearscore";	
	public static final String PRE_TOTALSCORE = "totalscore";	
	public static final String PRE_SESSION_ID = "sessionid";
	public static final String PRE_MEMBER_ID = "memberid";	
	public static final String PRE_CUSTOMERCODE = "customercode";	
	public static final String PRE_CUSTOMER_ID = "customerid";	

	public static final String PRE_IsModifyPassword = "IsModifyPassword";	
	
	public static final String PRE_ISFIRST_LOGIN = "isfirstlogin";
	public static final String PRE_ISFIRST_USE_EXAM = "isfirstuseexam";
	
	public static final String CHANGE_SERVICE = "changeMsgService";
	// 切换服务.

	public static SharedPreferences getPreferences(Context context) {
		// Every helper opens the same file, so a key written by any setter here can be read by any
		// getter here; MODE_PRIVATE keeps the file to this app.
		return context.getSharedPreferences(STUDY_FILE, Context.MODE_PRIVATE);
	}

	public static Editor getEditor(Context context) {
		return getPreferences(context).edit();
	}

	/**
	 * Each setter opens its own editor and commits synchronously, so the value is stored when the
	 * call returns; the boolean result of commit is ignored.
	 */
	public static void setPref(Context context, String as_Key, int ai_Value) {
		Editor ls_Edit = getEditor(context);
		ls_Edit.putInt(as_Key, ai_Value);
		ls_Edit.commit();
	}

	public static void setPref(Context context, String as_Key, String as_Value) {
		Editor ls_Edit = getEditor(context);
		ls_Edit.putString(as_Key, as_Value);
		ls_Edit.commit();
	}

	/**
	 * ai_Default is the default returned when the key is absent. A key must be read with the same type
	 * it was stored with.
	 */
	public static int getPref(Context context, String as_Key, int ai_Default) {
		return getPreferences(context).getInt(as_Key, ai_Default);
	}

	public static String getPref(Context context, String as_Key, String as_Default) {
		return getPreferences(context).getString(as_Key, as_Default);
	}

	/**
	 * 第一次登陆.
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isFirstUseSystem(Context context) {
		// The flag is absent (read as 0) until the first call stores 1. On the first call this
		// reads 0, stores 1 and returns true; every later call reads 1 and returns false. If the
		// read throws, li_Return stays 0 and the method reports true.
		boolean lc_Return = true;
		int li_Return = 0;
		try {
			li_Return = getPref(context, PRE_ISFIRST_LOGIN, 0);
			if (li_Return != 1) {
				setPref(context, PRE_ISFIRST_LOGIN, 1);
			}
		} catch (Exception e) {
		}
		lc_Return = li_Return == 0 ? true : false;
		return lc_Return;
	}

	/**
	 * 第一次进入答题区.
	 * 
	 * @param context
	 * @param setTrue
	 *            是否置为ture
	 * @return boolean
	 */
	public static boolean isFirstUseExam(Context context, boolean setTrue) {
		boolean lc_Return = true;
		int li_Return = 0;
		try {
			li_Return = getPref(context, PRE_ISFIRST_USE_EXAM, 0);
			// With setTrue false the flag is only read, so a caller can check it many times and
			// mark it only once it passes true.
			if (li_Return != 1 && setTrue) {
				setPref(context, PRE_ISFIRST_USE_EXAM, 1);
			}
		} catch (Exception e) {
		}
		lc_Return = li_Return == 0 ? true : false;

		return lc_Return;
	}

	/**
	 * 初始化值.
	 */
	public static void InitPreferences() {
		// Needs Constant.mContext to be set before it runs; any key never saved gives an empty
		// string.
		GlobalData.CustomerID = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_CUSTOMER_ID, "");
		GlobalData.SessionID = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_SESSION_ID, "");
		GlobalData.MemberId = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_MEMBER_ID, "");
		GlobalData.CustomerCode = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_CUSTOMERCODE, "");
		GlobalData.UserName = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_USERNAME, "");
		GlobalData.NickName = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_NICKNAME, "");
		GlobalData.RealName = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_REALNAME, "");
		GlobalData.DepartmentName = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_DEPARTMENT_NAME, "");
		GlobalData.UserHeadImgUrl = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_USERHEADIMGURL, "");
		GlobalData.Pwd = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_PASSWORD, "");
		// The reminder setting is kept as a string: a missing key gives "true" and turns reminders
		// on, and any stored value other than exactly "true" turns them off.
		GlobalData.Msg_Remind = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_MSG_REMIND, "true").equals("true");
		// When no URL has been saved, ConfigUtil.WebServiceURL is used instead.
		WebServiceCaller.WebServiceURL = PrefUtil.getPref(Constant.mContext, PrefUtil.PRE_WEBSERVICE_URL, ConfigUtil.WebServiceURL);
	}
}
