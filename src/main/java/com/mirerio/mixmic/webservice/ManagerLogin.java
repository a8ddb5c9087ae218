/*
 * Wraps the login and account calls to the web service. Each method builds a URL through
 * WebserviceMethodFactory and calls WebServiceCaller. Any response text containing "error_msg"
 * counts as a failure; otherwise the method parses the JSON "data" member. Parsed values go into
 * static GlobalData fields for other code to read, and the returned string only reports the
 * outcome. login also saves the session and profile to preferences and then fetches the welcome
 * ad.
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;

import com.google.gson.Gson;
import com.mirerio.mixmic.entity.EntityOnlineCount;
import com.mirerio.mixmic.entity.EntityVersionInfo;
import com.mirerio.mixmic.util.Constant;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.HttpUtil;
import com.mirerio.mixmic.util.PrefUtil;
import com.mirerio.mixmic.util.Util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ManagerLogin {
	
    /**
     * Returns "网络错误" for the "network_error" sentinel, the server's error_msg text when the
     * response carries one, or "success". If an error response fails to parse, the result stays an
     * empty string.
     */
    public static String login(Context mCtx)
	{
		String url = WebserviceMethodFactory.GetLoginMethod();
		String resultStr=WebServiceCaller.CallWebservice(url, true);
		String result="";
		if(resultStr.equals("network_error")){
			result="网络错误";
		}else{
			// Error detection is a plain substring test, so the text "error_msg" anywhere in the
			// body, even inside a data value, sends the response down this branch.
			if(resultStr.contains("error_msg")){
				JSONObject jsonObject;
			    try {
			    	jsonObject = new JSONObject(resultStr);
					jsonObject.optInt("error_code", 0);
					result = jsonObject.optString("error_msg", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			    			
			}else{
				result="success";
			}
			if (result.equals("success")) {
				// The fields are read with getString in order, so a missing key throws part way
				// through. Fields assigned before the missing one keep their new values and the
				// rest keep their old ones, and the preference writes below still run.
				try {
					JSONObject resultObject = new JSONObject(resultStr);
					GlobalData.SessionID = resultObject
							.getString("sessionid");
					JSONObject dataObject = resultObject.getJSONObject("data");
					GlobalData.MemberId = dataObject.getString("MemberID");// 用户id
					GlobalData.CustomerID = dataObject.getString("CustomerID");
					GlobalData.RealName = dataObject.getString("RealName");// 真实姓名
					GlobalData.UserHeadImgUrl = dataObject
							.getString("HeaderUrl");// 头像地址
					GlobalData.NickName = dataObject.getString("NickName");// 昵称
					GlobalData.DepartmentName = dataObject
							.getString("DepartmentName");// 部门

					GlobalData.IsModifyPassword=dataObject.optBoolean("IsModifyPassword", false);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Preferences are written through the shared Constant.mContext, not the passed
				// context. CustomerCode, UserName and Pwd are not set in this method, so whatever
				// GlobalData already holds for them is what gets stored.
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_WEBSERVICE_URL, WebServiceCaller.WebServiceURL);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_SESSION_ID,
						GlobalData.SessionID);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_MEMBER_ID, GlobalData.MemberId);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_CUSTOMER_ID, GlobalData.CustomerID);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_NICKNAME, GlobalData.NickName);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_USERHEADIMGURL, GlobalData.UserHeadImgUrl);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_DEPARTMENT_NAME, GlobalData.DepartmentName);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_REALNAME, GlobalData.RealName);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_CUSTOMERCODE, GlobalData.CustomerCode);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_USERNAME, GlobalData.UserName);
				PrefUtil.setPref(Constant.mContext, PrefUtil.PRE_PASSWORD, GlobalData.Pwd);
			}
			
			// Runs for both accepted and rejected logins, and only a network error skips the
			// welcome ad fetch. The status it returns is ignored.
			ManagerMain.GetWelcomeAd(mCtx);
		}
		return result;
	}
	/**
	 * Returns "success" only when data holds both YearScore and TotalScore. If only TotalScore is
	 * missing, YearScore has already been replaced before "fail" is returned.
	 */
	public static String GetMemberScoreMethod(Context context){
		String result="fail";
				
		String url = WebserviceMethodFactory.GetMemberScoreMethod();
		String resultStr = WebServiceCaller.CallWebservice(context,url, true);
		if(resultStr.contains("error_msg")){
			return result;
		}
		
		try {
			Util.LogD("用户积分:"+resultStr);
			JSONObject resultObject = new JSONObject(resultStr);
			JSONObject dataObject = resultObject.getJSONObject("data");
			GlobalData.YearScore=dataObject.getString("YearScore");
			GlobalData.TotalScore=dataObject.getString("TotalScore");
			result="success";
		} catch (Exception e) {

		}
		return result;
	}
	// 忘记密码
	public static String FindPassword(Context context, String userName)
	{
		// Resets the shared results to their defaults first. After a "fail", callers reading
		// GlobalData then see Result 4 and an empty email rather than the values from an earlier
		// lookup.
		GlobalData.findPwdResult=4;
		GlobalData.findPwdEmail="";
		
		String result="fail";
		
		String url = WebserviceMethodFactory.GetFindPassword(userName);
		String resultStr=WebServiceCaller.CallWebservice(context,url, true);
		if(resultStr.contains("error_msg")){
			return result;
		}
		
		try {
			Util.LogD("FindPassword:" + resultStr);
			JSONObject resultObject = new JSONObject(resultStr);
			JSONObject dataObject = resultObject.getJSONObject("data");
			GlobalData.findPwdResult=dataObject.optInt("Result", 4);
			GlobalData.findPwdEmail=dataObject.optString("Email", "");
			result="success";
		} catch (Exception e) {

		}
		return result;
	}
	/**
	 * data is read as a string and handed to Gson. A missing data member gives an empty string,
	 * which Gson turns into null rather than an exception, so objLatestVersionInfo can be null
	 * even when the method returns "success".
	 */
	public static String GetNewVersionInfo(Context context)
	{
		String url = WebserviceMethodFactory.GetVersionInfo();
		String resultStr= WebServiceCaller.CallWebservice(context,url, true);
		if(resultStr.contains("error_msg")){
			return "fail";
		}
		try {
			Util.LogD("版本信息:" + resultStr);
			JSONObject resultObject = new JSONObject(resultStr);
				String json=resultObject.optString("data","");
				Gson gson = new Gson();
				GlobalData.objLatestVersionInfo = gson.fromJson(json,EntityVersionInfo.class);
				return "success";
		} catch (Exception e) {
		}
		return "fail";
	}
	
	/**
	 * Succeeds only when the server's data.Success is true. A missing Success key, a parse failure
	 * or an error response all give "fail".
	 */
	public static String RegistPushInfo(Context context, String userID, String channelID, String enable)
	{
		String url = WebserviceMethodFactory.GetRegisterPush(userID,channelID,enable);
		String resultStr= WebServiceCaller.CallWebservice(context,url, true);
		if(resultStr.contains("error_msg")){
			return "fail";
		}
		try {
			Util.LogD("更新推送的个人信息:" + resultStr);
			JSONObject resultObject = new JSONObject(resultStr);
			JSONObject dataObject = resultObject.getJSONObject("data");
			if(dataObject.optBoolean("Success", false))
			{
				return "success";
			}
		} catch (Exception e) {
		}
		return "fail";
	}
	
	public static String GetOnlineCount(Context context)
	{
		String url = WebserviceMethodFactory.GetOnlineCount();
		String resultStr= WebServiceCaller.CallWebservice(context,url, true);
		if (resultStr.contains("error_msg")) {
			return "fail";
		}
		try {
			Util.LogD("在线人:" + resultStr);
			JSONObject jObj = new JSONObject(resultStr);
			Gson gson = new Gson();
			GlobalData.curOnlineCount = gson.fromJson(jObj.optString("data", ""), EntityOnlineCount.class);
			return "success";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "fail";
	}
	
	/**
	 * error_msg is an out-parameter. The server's ErrorMsg is appended only when data.Success is
	 * false; transport errors and parse failures return "fail" and leave it untouched.
	 */
	public static String ChangePassword(Context context, String pwd, String oldPwd, StringBuilder error_msg)
	{
		String url = WebserviceMethodFactory.GetUpdatePassword(pwd,oldPwd);
		String resultStr= WebServiceCaller.CallWebservice(context,url, true);
		if(resultStr.contains("error_msg")){
			return "fail";
		}
		try {
			Util.LogD("修改密码:" + resultStr);
			JSONObject resultObject = new JSONObject(resultStr);
			JSONObject dataObject = resultObject.getJSONObject("data");
			if(dataObject.optBoolean("Success", false))
			{
				return "success";
			}
			else
			{
				error_msg.append(dataObject.optString("ErrorMsg"));
			}
		} catch (Exception e) {
		}
		return "fail";
	}

	// 修改头像
	public static String ModifyHeader(Context context, HashMap<String,String> params)
	{
		String url = WebserviceMethodFactory.GetUrlModifyHeader();
		String resultStr=WebServiceCaller.CallWebservicePost(context, url, params);
		Util.LogD("换头像:" + resultStr);

		if(resultStr.contains("error_msg")){
			return "fail";
		}

		try {
			JSONObject resultObject = new JSONObject(resultStr);
			JSONObject dataObject = resultObject.getJSONObject("data");
			if(dataObject.optBoolean("Success", false))
			{
				return "success";
			}
		} catch (Exception e) {
		}
		return "fail";
	}
	
	/**
	 * Unlike the other methods, returns the raw body from HttpUtil with no error check or parsing.
	 */
	public static String GetAppMaintain(Context context)
	{
		String url=WebserviceMethodFactory.GetAPPMaintain();
		return HttpUtil.getWebContent(url);
	}
	
}
