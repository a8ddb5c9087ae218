/*
 * Fetches study map data from the web service and parses it into the shared lists and objects held
 * by GlobalData, with one method per request. Each method calls WebServiceCaller.CallWebservice
 * with a URL from WebserviceMethodFactory. It treats any response containing "error_msg" as
 * failure, including the no-network sentinel, and otherwise reads the JSON "data" member with
 * Gson. Outcomes come back only as the strings "success" or "fail", so callers read GlobalData
 * afterwards to get the parsed data.
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirerio.mixmic.entity.EntityMapInfo;
import com.mirerio.mixmic.entity.EntityMapStepDeatilInfo;
import com.mirerio.mixmic.entity.EntityMapStepInfo;
import com.mirerio.mixmic.entity.EntityMapStepInfoCondition;
import com.mirerio.mixmic.entity.EntityMapTrainInfo;
import com.mirerio.mixmic.entity.EntityStudyMap;
import com.mirerio.mixmic.entity.EntityStudyMapGrant;
import com.mirerio.mixmic.entity.EntityStudyPlan2017;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerStudyMap{

	//获取对应学习地图的列表，2017新版
	public static String GetStudyMapListIndex2017(Context con,int status,int orderBy,int pageSize) {
		String result = "fail";
		String str = WebServiceCaller.CallWebservice(con, WebserviceMethodFactory.GetStudyPlan(status,orderBy,pageSize),true);

		// CallWebservice returns exactly "error_msg" when there is no network, and a server
		// response that contains that text anywhere is rejected the same way.
		if (str.contains("error_msg")) {
			result = "fail";
		} else {
			try {
				Util.LogD("学习地图列表:" + str);
				JSONObject jobject = new JSONObject(str);
				Gson gson = new Gson();
				// clear() empties the old list object, so anyone still holding that reference sees
				// it empty, and the field then points to the new list from Gson. A malformed
				// response fails in the JSONObject constructor before this line and leaves the
				// list untouched. A missing "data" key or bad list content throws after the clear,
				// leaving the old list emptied and returning "fail".
				GlobalData.listStudyMapIndex2017.clear();
				GlobalData.listStudyMapIndex2017 = gson.fromJson(jobject.getString("data"), new TypeToken<ArrayList<EntityStudyPlan2017>>() {
				}.getType());
				System.gc();
				result = "success";
			} catch (Exception e) {
				result = "fail";
			}
		}
		return result;
	}

	//获取对应学习地图的列表，2017新版
	public static String GetStudyMapList2017(Context con,int status,int orderBy,int pageSize) {
		String result = "fail";
		// This sends the same request as GetStudyMapListIndex2017 but stores the result in
		// listStudyMap2017, so the two lists are filled independently.
		String str = WebServiceCaller.CallWebservice(con, WebserviceMethodFactory.GetStudyPlan(status,orderBy,pageSize),true);

		if (str.contains("error_msg")) {
			result = "fail";
		} else {
			try {
				Util.LogD("学习地图列表:" + str);
				JSONObject jobject = new JSONObject(str);
				Gson gson = new Gson();
				GlobalData.listStudyMap2017.clear();
				GlobalData.listStudyMap2017 = gson.fromJson(jobject.getString("data"), new TypeToken<ArrayList<EntityStudyPlan2017>>() {
				}.getType());
				System.gc();
				result = "success";
			} catch (Exception e) {
				result = "fail";
			}
		}
		return result;
	}
	
	//获取对应学习地图的列表，新版
	public static String GetStudyMapList(Context con) {
		String result = "fail";
		String str = WebServiceCaller.CallWebservice(con, WebserviceMethodFactory.GetStudyMapList(),true);

		if (str.contains("error_msg")) {
			result = "fail";
		} else {
			try {
				Util.LogD("学习地图列表:" + str);
				JSONObject jobject = new JSONObject(str);
				Gson gson = new Gson();
				GlobalData.listStudyMap.clear();
				GlobalData.listStudyMap = gson.fromJson(jobject.getString("data"), new TypeToken<ArrayList<EntityStudyMap>>() {
				}.getType());
				System.gc();
				result = "success";
			} catch (Exception e) {
				result = "fail";
			}
		}
		return result;
	}

	//获取对应学习地图的授权及自定义的列表，新版
	public static String GetStudyMapAuthSelfList(Context con,String planType) {
		String result = "fail";
		String str = WebServiceCaller.CallWebservice(con, WebserviceMethodFactory.GetStudyMapAuthSelfList(planType),true);

		if (str.contains("error_msg")) {
			result = "fail";
		} else {
			try {
				Util.LogD("授权及自定义列表:" + str);
				JSONObject jobject = new JSONObject(str);
				Gson gson = new Gson();
				GlobalData.listStudyMapAuthSelf.clear();
				GlobalData.listStudyMapAuthSelf = gson.fromJson(jobject.getString("data"), new TypeToken<ArrayList<EntityStudyMapGrant>>() {
				}.getType());
				System.gc();
				result = "success";
			} catch (Exception e) {
				result = "fail";
			}
		}
		return result;
	}

	//获取学习地图详情，新版
	public static String GetStudyMapInfo(Context con,String planId,String batchId) {
		String result = "fail";
		String str = WebServiceCaller.CallWebservice(con, WebserviceMethodFactory.GetStudyMapInfo(planId,batchId),true);

		if (str.contains("error_msg")) {
			result = "fail";
		} else {
			try {
				Util.LogD("学习地图详情:" + str);
				JSONObject jobject = new JSONObject(str);
				Gson gson = new Gson();
				// curMapInfo is assigned only after getString and fromJson both succeed, so on any
				// failure it keeps its previous value.
				GlobalData.curMapInfo = gson.fromJson(jobject.getString("data"), EntityMapInfo.class);
				System.gc();
				result = "success";
			} catch (Exception e) {
				result = "fail";
			}
		}
		return result;
	}

	//获取学习地图计划的阶段详情，新版
	public static String GetStudyMapStepInfo(Context con,String planId,String batchId) {
		String result = "fail";
		String str = WebServiceCaller.CallWebservice(con, WebserviceMethodFactory.GetStudyMapStepInfo(planId,batchId),true);

		if (str.contains("error_msg")) {
			result = "fail";
		} else {
			try {
				Util.LogD("学习地图阶段详情:" + str);
				// Here "data" must be an array, and each step is parsed separately so its nested
				// arrays can be read on their own.
				JSONArray jArr = new JSONObject(str).getJSONArray("data");
				Gson gson = new Gson();
				GlobalData.listStudyMapStepInfo.clear();
				for (int m = 0; m < jArr.length(); m++) {
					EntityMapStepInfo temp = gson.fromJson(jArr.optString(m), EntityMapStepInfo.class);
					// The nested arrays are read again from the element's raw JSON into typed
					// lists. optString's "[]" default turns a missing key into an empty list
					// instead of an exception; for example, a step without "OpenCondition" gets an
					// empty listOpenCondition.
					temp.listDetail = gson.fromJson(jArr.getJSONObject(m).optString("Member_StepDetail","[]"), new TypeToken<ArrayList<EntityMapStepDeatilInfo>>() {}.getType());
					temp.listOpenCondition = gson.fromJson(jArr.getJSONObject(m).optString("OpenCondition","[]"), new TypeToken<ArrayList<EntityMapStepInfoCondition>>() {}.getType());
					temp.listCompletedCondition = gson.fromJson(jArr.getJSONObject(m).optString("CompletedCondition","[]"), new TypeToken<ArrayList<EntityMapStepInfoCondition>>() {}.getType());
					// Steps are added as they parse, so if the third of three elements throws, the
					// list keeps the first two and the method still returns "fail".
					GlobalData.listStudyMapStepInfo.add(temp);
				}
				System.gc();
				result = "success";
			} catch (Exception e) {
				result = "fail";
				e.printStackTrace();
			}
		}
		return result;
	}

	//获取学习地图的培训计划详情，新版
	public static String GetStudyMapTrainInfo(Context con,String planId) {
		String result = "fail";
		String str = WebServiceCaller.CallWebservice(con, WebserviceMethodFactory.GetStudyMapTrainInfo(planId),true);

		if (str.contains("error_msg")) {
			result = "fail";
		} else {
			try {
				Util.LogD("学习地图培训计划详情:" + str);
				JSONObject jobject = new JSONObject(str);
				Gson gson = new Gson();
				// optString gives an empty string when "data" is absent, while the next line uses
				// getJSONObject. A missing or non-object "data" therefore makes one of these steps
				// throw and return "fail", and curTrainInfo may already have been overwritten by
				// then.
				GlobalData.curTrainInfo = gson.fromJson(jobject.optString("data"), EntityMapTrainInfo.class);
				// Member_PlanDetail is read again as a typed list and defaults to an empty list
				// when the key is missing.
				GlobalData.curTrainInfo.listDetail = gson.fromJson(jobject.getJSONObject("data").optString("Member_PlanDetail","[]"), new TypeToken<ArrayList<EntityMapStepDeatilInfo>>() {}.getType());
				System.gc();
				result = "success";
			} catch (Exception e) {
				result = "fail";
				e.printStackTrace();
			}
		}
		return result;
	}

}
