/*
 * Calls the live-session web services and stores the replies in GlobalData: the list in listLive,
 * one session's details in curEntityLive, and the join permission in isLiveCanJoin. Every method
 * rejects replies containing error_msg and returns "success" or "fail", with any parse error
 * turned into "fail".
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mirerio.mixmic.entity.EntityLive;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerLive {
	
	public static String GetLiveList(Context context,boolean isRefresh,String key){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetLiveListMethod(key),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("直播列表:" + data);
				JSONObject objReturn = new JSONObject(data);
				// The data array is read before either branch, so a missing or non-array data
				// fails before listLive is changed.
				JSONArray array = objReturn.getJSONArray("data");
				Gson gson = new Gson();
				if(!isRefresh){					
					for(int i =0;i<array.length(); i++){
						EntityLive item = gson.fromJson(array.getString(i), EntityLive.class);
						GlobalData.listLive.add(item);
					}
				}else{
					GlobalData.listLive.clear();
					// On refresh the field is pointed at a new list built by Gson. The old list is
					// emptied first, so code still holding it sees it empty rather than seeing the
					// new entries.
					GlobalData.listLive = gson.fromJson(objReturn.getString("data"), new TypeToken<ArrayList<EntityLive>>(){}.getType());
				}
				System.gc();
				result = "success";
			}catch(Exception ex){
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
	
	public static String GetLiveInfo(Context context,String liveID){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetLiveInfo(liveID),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("直播详情:" + data);
				JSONObject objReturn = new JSONObject(data);
				JSONObject objData= objReturn.getJSONObject("data");
				Gson gson =new Gson();
				// Gson maps the whole data object onto EntityLive by field name, and curEntityLive
				// is replaced only when this succeeds.
				EntityLive item = gson.fromJson(objData.toString(), EntityLive.class);
				GlobalData.curEntityLive = item;
				
				result = "success";
			}catch(Exception ex){
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
	
	public static String GetLiveCanJoin(Context context,String liveID){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetLiveCanJoin(liveID),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("直播canjoin:" + data);
				JSONObject objReturn = new JSONObject(data);
				JSONObject objData= objReturn.getJSONObject("data");
				// optBoolean with no default gives false when CanJoin is missing, so an absent
				// flag leaves isLiveCanJoin false.
				GlobalData.isLiveCanJoin = objData.optBoolean("CanJoin");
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
	 * Sends the member-join request but stores its CanJoin in the same isLiveCanJoin flag as
	 * GetLiveCanJoin, so the later of the two calls decides the value.
	 */
	public static String GetLiveMemberJoin(Context context,String liveID){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetLiveMemberJoin(liveID),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("直播memberjoin:" + data);
				JSONObject objReturn = new JSONObject(data);
				JSONObject objData= objReturn.getJSONObject("data");
				GlobalData.isLiveCanJoin = objData.optBoolean("CanJoin");
				result = "success";
			}catch(Exception ex){
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
}
