/*
 * Fetches home-screen content from the web service: the welcome ad, bubbles, feedback, system
 * messages, plans, QR data and ads. Every method builds a URL with WebserviceMethodFactory and
 * calls WebServiceCaller, treats any response containing "error_msg" as a failure, and otherwise
 * parses the JSON "data" member. Results are written to shared static state: GlobalData lists and
 * fields, QRListActivity.datatContent and the mix_ad table. The returned string only signals
 * "success" or "fail". AuthorizationTask reads GlobalData.curPopo, so it depends on an earlier
 * successful GetBubble.
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirerio.mixmic.activity.main.QRListActivity;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityAD;
import com.mirerio.mixmic.entity.EntityPlan;
import com.mirerio.mixmic.entity.EntityPopo;
import com.mirerio.mixmic.entity.EntitySystemMessage;
import com.mirerio.mixmic.entity.EntityWelcomeAd;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerMain {

	/**
	 * data is read with optString and no default. A missing key gives an empty string, Gson then
	 * returns a null welcomeAd, and the method still returns "success".
	 */
	public static String GetWelcomeAd(Context context)
	{
		String url=WebserviceMethodFactory.GetUrlGetWelcomePage();
		String resultStr=WebServiceCaller.CallWebservice(context, url, true);
		if(resultStr.contains("error_msg")){
			return "fail";
		}
		try {
			Util.LogD("欢迎页面:" + resultStr);
			JSONObject objRes = new JSONObject(resultStr);
			Gson gson = new Gson();
			GlobalData.welcomeAd = gson.fromJson(objRes.optString("data"),EntityWelcomeAd.class);
			return "success";
		} catch (Exception e) {
			e.printStackTrace();
			return "fail";
		}
	}
	public static String GetBubble(Context context)
	{
		String url = WebserviceMethodFactory.GetBubble();
		String resultStr= WebServiceCaller.CallWebservice(context,url, true);
		if (resultStr.contains("error_msg")) {
			return "fail";
		}
		try {
			// curPopo is cleared only after the error check. A server error keeps the previous
			// bubble, while a parse failure leaves curPopo null.
			GlobalData.curPopo = null;
			Util.LogD("泡泡:" + resultStr);
			JSONObject jObj = new JSONObject(resultStr);
			Gson gson = new Gson();
			GlobalData.curPopo = gson.fromJson(jObj.optString("data", ""), EntityPopo.class);
			return "success";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "fail";
	}
	/**
	 * Succeeds only when data.Success is true. The suggestion text goes into the request URL
	 * through GetAddFeedBack.
	 */
	public static String SendSuggest(Context context, String suggest)
	{
		String url = WebserviceMethodFactory.GetAddFeedBack(suggest);
		String resultStr= WebServiceCaller.CallWebservice(context,url, true);
		if (resultStr.contains("error_msg")) {
			return "fail";
		}
		try {
			JSONObject jObj = new JSONObject(resultStr);
			JSONObject dataObj = jObj.getJSONObject("data");
			if(dataObj.optBoolean("Success", false))
			{
				return "success";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "fail";
	}
	/**
	 * The returned string is the count itself, not a status.
	 */
	public static String GetMessageCountUnRead(Context context)
	{
		return GetMessageCount(context, WebserviceMethodFactory.PARAMVALUE_SYSMESSAGE_ISREAD_UNREAD);
	}
	public static String SetMsgAllRead(Context context)
	{
		String url = WebserviceMethodFactory.GetSysMessageSetAllRead();
		String resultStr=WebServiceCaller.CallWebservice(context,url, true);
		if(resultStr.contains("error_msg")){
			return "fail";
		}
		try {
			Util.LogD("系统消息设为已读:" + resultStr);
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
	 * Starts from "0", so transport errors, error responses and a missing MessageCount all report
	 * zero, which cannot be told apart from an empty inbox. read goes straight to the URL builder;
	 * GetMessageCountUnRead passes the unread constant.
	 */
	public static String GetMessageCount(Context context,int read)
	{
		String messageCount="0";
		
		String url = WebserviceMethodFactory.GetMessageMethod(read);
		String resultStr=WebServiceCaller.CallWebservice(context,url, true);
		boolean success=!resultStr.contains("error_msg");
		if(success)
		{
			try {
				JSONObject resultObject = new JSONObject(resultStr);
				JSONObject dataObj = resultObject.getJSONObject("data");
				messageCount=dataObj.getString("MessageCount");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return messageCount;
	}
	
	public static String GetPlanList(Context context)
	{
		boolean success=true;

		String url = WebserviceMethodFactory.GetPlanListMethod();
		String resultStr=WebServiceCaller.CallWebservice(context,url, true);
		Util.LogD(resultStr);
		if(resultStr.contains("error_msg")){
			return "fail";
		}
		try {
			
			JSONObject resultObject = new JSONObject(resultStr);
			Util.LogD("学习任务:" + resultStr);
			// The shared list is cleared before Gson parses, so if parsing throws, listPlan is
			// left empty and the method returns "fail".
			GlobalData.listPlan.clear();
			Gson gson = new Gson();
			GlobalData.listPlan.addAll(gson.fromJson(resultObject.getString("data"),new TypeToken<ArrayList<EntityPlan>>(){}.getType()));

			System.gc();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}


		return success ? "success" : "fail";
	}
	
	public static String GetSysMessageList(Context context,int isRead, boolean isRefresh)
	{
		boolean success=true;
		String url = WebserviceMethodFactory.GetSysMessageListMethod(isRead);
		String resultStr=WebServiceCaller.CallWebservice(context,url, true);
		Util.LogD(resultStr);
		if(resultStr.contains("error_msg")){
			return "fail";
		}
		try {
			
			JSONObject resultObject = new JSONObject(resultStr);
			JSONArray dataJSONArr=resultObject.getJSONArray("data");
			
			// 非刷新时追加，刷新时整体替换
			Gson gson = new Gson();
			// When paging, each element is parsed and appended to the existing list. When
			// refreshing, the whole list is replaced with a freshly parsed one.
			if (!isRefresh) {
				for(int i=0;i<dataJSONArr.length();i++) {
					EntitySystemMessage sysMess=gson.fromJson(dataJSONArr.getString(i), EntitySystemMessage.class);
					GlobalData.listSysMessage.add(sysMess);
				}
			} else {
				// Clearing before reassigning also empties the old list object. Any holder of that
				// old reference sees it empty, while GlobalData.listSysMessage now points to the
				// new list.
				GlobalData.listSysMessage.clear();
				GlobalData.listSysMessage= gson.fromJson(resultObject.getString("data"),new TypeToken<ArrayList<EntitySystemMessage>>(){}.getType());
			}
			System.gc();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return success ? "success" : "fail";
	}
	public static String GetQrListInfo(Context context, String planForID, String userid)
	{
		boolean success=true;

		String url = WebserviceMethodFactory.GetQrList(planForID,userid);
		String resultStr=WebServiceCaller.CallWebservice(context,url, true);
		Util.LogD(resultStr);
		if(resultStr.contains("error_msg")){
			return "fail";
		}
		try {
			
			JSONObject resultObject=new JSONObject(resultStr);
			// The raw data JSON text is stored unparsed in QRListActivity's static field.
			QRListActivity.datatContent = resultObject.getString("data");

			System.gc();
		} catch (JSONException e) {
			success = false;
			e.printStackTrace();
		}

		return success ? "success" : "fail";
	}

	
	public static String GetAdList(Context context,int onLine)
	{
		String url = WebserviceMethodFactory.GetAdList(onLine);
		String resultStr=WebServiceCaller.CallWebservice(context,url, true);
		if(resultStr.contains("error_msg")){
			return "fail";
		}
		// The in-memory list is cleared before parsing, so a parse failure leaves it empty. The
		// mix_ad table is wiped only when the response has at least one ad, so an empty array
		// keeps the cached rows.
		GlobalData.listAd.clear();
		CommonDAO dao=CommonDAO.getInstance(context);
		// From here the write handle is released in finally on every path, including the early
		// "fail" return from the catch.
		dao.openWrite();
		try {
			Util.LogD("ad:" + resultStr);
			JSONObject jObjRes = new JSONObject(resultStr);
			JSONArray array = jObjRes.getJSONArray("data");
			if (array.length() > 0)
				dao.delete("mix_ad", null, null);
			for (int i = 0; i < array.length(); i++) {
				JSONObject objData = array.getJSONObject(i);
				EntityAD objAD = new EntityAD();
				objAD.setADID(objData.optString("ADID", ""));
				objAD.setAddTime(objData.optString("AddTime", ""));
				objAD.setContent(objData.optString("Content", ""));
				objAD.setOrderNum(objData.optInt("OrderNum", -1));
				objAD.setPicture(objData.optString("Picture", ""));
				objAD.setSource(objData.optString("Source", ""));
				objAD.setTitle(objData.optString("Title", ""));
				objAD.setType(objData.optInt("Type", -1));
				objAD.setBatchID(objData.optString("BatchID", ""));
				GlobalData.listAd.add(objAD);
				// A failed insert for one ad is logged and skipped, so the remaining ads are still
				// stored. BatchID is kept on the in-memory entity but is not written to the table.
				try {
					HashMap<String, Object> mapItem = new HashMap<String, Object>();
					mapItem.put("ADID", objAD.getADID());
					mapItem.put("AddTime", objAD.getAddTime());
					mapItem.put("Content", objAD.getContent());
					mapItem.put("OrderNum", objAD.getOrderNum() + "");
					mapItem.put("Picture", objAD.getPicture());
					mapItem.put("Source", objAD.getSource());
					mapItem.put("Title", objAD.getTitle());
					mapItem.put("Type", objAD.getType() + "");
					// Keys and values come from the same unmodified HashMap, whose keySet and
					// values iterate in matching order, so args[i] names the column for value[i].
					// The numeric fields were turned into strings above so every value fits the
					// String array.
					String[] args = mapItem.keySet().toArray(
							new String[mapItem.keySet().size()]);
					String[] value = mapItem.values().toArray(
							new String[mapItem.keySet().size()]);
					dao.insert("mix_ad", args, value);
				} catch (Exception e2) {
					Util.LogD(e2.getMessage());
				}
			}
		} catch (Exception e) {
			return "fail";
		}finally{
			dao.close();
		}

		return "success";
	}
	
	/**
	 * Needs GlobalData.curPopo loaded by a successful GetBubble. The bubble's ID, content, batch
	 * and creator become the request parameters.
	 */
	public static String AuthorizationTask(Context context)
	{
		String type = GlobalData.curPopo.Type;
		// Bubble type "2" is sent as "3", and every other type passes through unchanged.
		if(type.equals("2"))
		{
			type="3";
		}
		String url = WebserviceMethodFactory.GetAuthorizationTask(GlobalData.curPopo.BubbleID,type,GlobalData.curPopo.Content,GlobalData.curPopo.BatchID,GlobalData.curPopo.Creator);
		String resultStr= WebServiceCaller.CallWebservice(context,url, true);
		if (resultStr.contains("error_msg")) {
			return "fail";
		}
		try {
			Util.LogD("授权:" + resultStr);
			JSONObject objRes = new JSONObject(resultStr);
			JSONObject data = objRes.getJSONObject("data");
			if(data.optBoolean("Success", false))
			{
				return "success";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "fail";
	}
	
	/**
	 * A missing QRCodeUrl sets Cur_QR_URL to an empty string and still returns "success". Only a
	 * missing data object gives "fail".
	 */
	public static String GetQR(Context context)
	{
		String url = WebserviceMethodFactory.GetQR();
		String resultStr=WebServiceCaller.CallWebservice(context,url, true);
		if (resultStr.contains("error_msg")) {
			return "fail";
		}
		try {
			Util.LogD("意见反馈:" + resultStr);
			JSONObject objRes = new JSONObject(resultStr);
			GlobalData.Cur_QR_URL= objRes.getJSONObject("data").optString("QRCodeUrl","");
			return "success";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "fail";
	}
}
