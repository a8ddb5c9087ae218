/*
 * Calls the exam web services and turns each JSON reply into shared GlobalData state. Sign-up
 * reports the server's Success flag, the detail call builds GlobalData.curExam with its papers,
 * and the list calls fill listExamDoing, listExamComplete or listExamCatalog. Every method follows
 * the same path: build the request with WebserviceMethodFactory, call
 * WebServiceCaller.CallWebservice, reject replies containing error_msg, parse the "data" member,
 * and answer "success" or "fail". Parse exceptions are swallowed into "fail", so callers get
 * nothing beyond that string.
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirerio.mixmic.entity.EntityExam;
import com.mirerio.mixmic.entity.EntityExamCatalog;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerExam {
	
	public static String ExamSignUp(Context context,String examID){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetExamSignUpMethod(examID),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("考试报名:" + data);
				JSONObject objReturn = new JSONObject(data);
				JSONObject objData = objReturn.getJSONObject("data");
				// Only an explicit true Success inside the data object counts. A missing flag, or
				// data that is not an object, gives fail.
				if(objData.optBoolean("Success", false)){
					result = "success";
				}else{
					result = "fail";
				}
			}catch(Exception ex){
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
	
	public static String GetExamInfo(Context context,String examID){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetExamInfoMethod(examID),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("考试详情:" + data);
				JSONObject objReturn = new JSONObject(data);
				JSONObject objData = objReturn.getJSONObject("data");
				
				// The exam is built in a local object and published to GlobalData.curExam only
				// after all fields and papers parse, so a failure leaves the previous exam in
				// place.
				EntityExam curExam = new EntityExam();
				// Each opt call falls back to "", 0 or false when its key is absent, so missing
				// scalar fields never fail the load.
				curExam.setExamNo(objData.optString("ExamNo", ""));
				curExam.setTestingID(objData.optString("TestingID", ""));
				curExam.setTestingName(objData.optString("TestingName", ""));
				curExam.setIsFixed(objData.optBoolean("IsFixed", false));
				curExam.setBeginDate(objData.optString("BeginDate", ""));
				curExam.setEndDate(objData.optString("EndDate", ""));
				curExam.setBeginTime(objData.optString("BeginTime", ""));
				curExam.setEndTime(objData.optString("EndTime", ""));
				curExam.setWeek(objData.optString("Week", ""));
				curExam.setSubmitDate(objData.optString("SubmitDate", ""));
				curExam.setReExamineTimes(objData.optInt("ReExamineTimes", 0));
				curExam.setExamScore(objData.optInt("ExamScore", 0));
				curExam.setPassStatus(objData.optInt("PassStatus", 0));
				curExam.setExamStatus(objData.optInt("ExamStatus", 0));
				curExam.setDescription(objData.optString("Description", ""));
				curExam.setScore(objData.optInt("Score", 0));
				curExam.setPassScore(objData.optInt("PassScore", 0));
				curExam.setTimeLimit(objData.optInt("TimeLimit", 0));
				curExam.setMinScore(objData.optInt("MinScore", 0));
				curExam.setMaxScore(objData.optInt("MaxScore", 0));
				curExam.setScoreFrom(objData.optInt("ScoreFrom", 0));
				curExam.setPaperCount(objData.optInt("PaperCount", 0));
				curExam.setExamScore(objData.optInt("ExamScore", 0));
				curExam.setAvailableTimes(objData.optInt("AvailableTimes", 0));
				curExam.setCanReExam(objData.optBoolean("CanReExam", false));
				curExam.setCanMobile(objData.optBoolean("CanMobile", false));
				curExam.setPassword(objData.optString("Password", ""));
				curExam.setExamUrl(objData.optString("ExamUrl",""));
				curExam.setAllowReExamTimes(objData.optInt("AllowReExamTimes", 0));
				curExam.setLastExamIntervalTime(objData.optLong("LastExamIntervalTime", 0));
				curExam.setExamTimeLimitType(objData.optInt("ExamTimeLimitType", 0));
				curExam.setCatalogName(objData.optString("CatalogName", ""));
				curExam.setReExamInterval(objData.optInt("ReExamInterval", 0));
				curExam.setRelationCourseList(objData.optString("RelationCourseList", ""));
				curExam.setCanViewPaper(objData.optBoolean("CanViewPaper", false));
				
				// Unlike the scalar fields, Paper_InfoList is required. getJSONArray throws when
				// it is missing or not an array, and the whole call then returns fail.
				JSONArray listPaperInfo = objData.getJSONArray("Paper_InfoList");
				curExam.getListPaper().clear();
				for(int i=0;i<listPaperInfo.length();i++){
					// Papers are created through the exam's getPaperInfoInstance and kept in the
					// order of the JSON array.
					EntityExam.PaperInfo paperItem = curExam.getPaperInfoInstance();
					JSONObject paperObj = listPaperInfo.getJSONObject(i);
					paperItem.setOrderNum(paperObj.optInt("OrderNum", 0));
					paperItem.setPaperID(paperObj.optString("PaperID", ""));
					paperItem.setPaperName(paperObj.optString("PaperName", ""));
					paperItem.setPaperScore(paperObj.optInt("PaperScore", 0));
					paperItem.setPaperStatus(paperObj.optInt("PaperStatus", 0));
					paperItem.setScore(paperObj.optInt("Score", 0));
					paperItem.setSubmitDate(paperObj.optString("SubmitDate", ""));
					paperItem.setTestingTimes(paperObj.optInt("TestingTimes", 0));
					paperItem.setTimeLimit(paperObj.optInt("TimeLimit", 0));
					
					curExam.getListPaper().add(paperItem);
				}
				GlobalData.curExam = curExam;
				result = "success";
			}catch(Exception ex){
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
	
	/**
	 * Sends the same list request as GetExamList but with an empty key, and fills
	 * GlobalData.listExamDoing.
	 */
	public static String GetExamListDoing(Context context,boolean isRefresh,String catalogID){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, 
								WebserviceMethodFactory.GetExamListMethod(0, "", catalogID),true);
		if (!data.contains("error_msg")) {
	        try {
				Util.LogD(data);
				JSONObject obj = new JSONObject(data);
				Gson gson = new Gson();
				// With isRefresh false, entries are appended page by page. With true, the list is
				// cleared and refilled.
				if(!isRefresh){
					JSONArray array = obj.getJSONArray("data");
					for(int i =0; i < array.length(); i++){
						// Each array element is taken as a JSON string and mapped by Gson onto
						// EntityExam by field name.
						EntityExam item = gson.fromJson(array.getString(i), EntityExam.class);
						GlobalData.listExamDoing.add(item);
					}
				}else{
					GlobalData.listExamDoing.clear();
					// On refresh the whole data array is mapped in one Gson call. The TypeToken
					// keeps the EntityExam element type, which a plain ArrayList class would lose.
					GlobalData.listExamDoing.addAll(gson.fromJson(obj.getString("data"), new TypeToken<ArrayList<EntityExam>>(){}.getType()));
				}
				System.gc();
				
				result = "success";
			} catch (Exception e) {
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
	
	public static String GetExamListComplete(Context context,boolean isRefresh){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, 
								WebserviceMethodFactory.GetExamListCompleteMethod(2),true);
		if (!data.contains("error_msg")) {
	        try {
				Util.LogD(data);
				JSONObject obj = new JSONObject(data);
				// getJSONArray throws when data is missing or not an array, so such a reply fails
				// here, before the list is touched.
				JSONArray array = obj.getJSONArray("data");
				
				if(isRefresh)
					GlobalData.listExamComplete.clear();
				Gson gson = new Gson();
				// Without isRefresh the parsed entries are added after the existing ones, with no
				// check for duplicates.
				GlobalData.listExamComplete.addAll(gson.fromJson(obj.getString("data"), new TypeToken<ArrayList<EntityExam>>(){}.getType()));
				result = "success";
			} catch (Exception e) {
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
	
	/**
	 * Writes into GlobalData.listExamComplete, the same list GetExamListComplete fills. Whichever
	 * of the two runs last with isRefresh true decides its contents.
	 */
	public static String GetExamListMy(Context context,boolean isRefresh){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context,WebserviceMethodFactory.GetExamListMy(),true);
		if (!data.contains("error_msg")) {
	        try {
				Util.LogD(data);
				JSONObject obj = new JSONObject(data);
				JSONArray array = obj.getJSONArray("data");
				
				if(isRefresh)
					GlobalData.listExamComplete.clear();
				Gson gson = new Gson();
				GlobalData.listExamComplete.addAll(gson.fromJson(obj.getString("data"), new TypeToken<ArrayList<EntityExam>>(){}.getType()));
				result = "success";
			} catch (Exception e) {
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
	
	/**
	 * Same flow as GetExamListDoing, but it passes the search key through. It also writes
	 * listExamDoing, so the two methods share one list.
	 */
	public static String GetExamList(Context context,boolean isRefresh,String key,String catalogID){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, 
								WebserviceMethodFactory.GetExamListMethod(0, key, catalogID),true);
		if (!data.contains("error_msg")) {
	        try {

				Util.LogD(data);
				JSONObject obj = new JSONObject(data);
				Gson gson = new Gson();
				if(!isRefresh){
					JSONArray array = obj.getJSONArray("data");
					for(int i =0; i < array.length(); i++){
						EntityExam item = gson.fromJson(array.getString(i), EntityExam.class);
						GlobalData.listExamDoing.add(item);
					}
				}else{
					GlobalData.listExamDoing.clear();
					GlobalData.listExamDoing.addAll(gson.fromJson(obj.getString("data"), new TypeToken<ArrayList<EntityExam>>(){}.getType()));
				}
				System.gc();
				
				result = "success";
			} catch (Exception e) {
				// Unlike most methods here, the exception is printed before it is reduced to fail.
				e.printStackTrace();
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
	
	public static String GetExamCatalogList(Context context){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, 
								WebserviceMethodFactory.GetExamCatalogList(),true);
		if (!data.contains("error_msg")) {
	        try {
				Util.LogD(data);
				JSONObject obj = new JSONObject(data);
				Gson gson = new Gson();
				JSONArray array = obj.getJSONArray("data");
				// The entries are gathered in a new list that then replaces listExamCatalog, so a
				// second load, even one running at the same time, does not add them again.
				ArrayList<EntityExamCatalog> list = new ArrayList<EntityExamCatalog>();
				for(int i =0; i < array.length(); i++){
					// A parse error in any entry abandons the new list, so the old listExamCatalog
					// stays as it was.
					EntityExamCatalog item = gson.fromJson(array.getString(i), EntityExamCatalog.class);
					list.add(item);
				}
				GlobalData.listExamCatalog = list;
				System.gc();
				
				result = "success";
			} catch (Exception e) {
				e.printStackTrace();
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
}
