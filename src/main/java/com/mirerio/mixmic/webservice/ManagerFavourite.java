/*
 * Wraps the favourites web services. Removing a favourite and adding a tag report the server's
 * Success flag. The favourite list is parsed by hand into GlobalData.listFavouriteObj, and the tag
 * list is written into a list the caller passes in. Every method rejects replies containing
 * error_msg and returns "success" or "fail", with parse errors turned into "fail".
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;

import com.mirerio.mixmic.entity.EntityFavouriteObj;
import com.mirerio.mixmic.entity.EntityFavouriteTag;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerFavourite {
	
	public static String DeleteFavourite(Context context,String favouriteID,String tagID){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetDeleteFavourite(favouriteID, tagID),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("取消收藏:" + data);
				JSONObject objReturn = new JSONObject(data);
				JSONObject objData = objReturn.getJSONObject("data");
				// Only a true Success counts; a missing flag gives fail even though the request
				// itself went through.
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
	
	public static String GetFavouriteList(Context context,String tagParam, boolean isRefresh){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetFavouriteListMethod(tagParam),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("收藏:" + data);
				// The list is cleared before the reply is parsed, so a reply that then fails to
				// parse leaves it empty or partly filled.
				if(isRefresh)
					GlobalData.listFavouriteObj.clear();
				JSONObject objReturn = new JSONObject(data);
				JSONArray array = objReturn .getJSONArray("data");
				for(int i=0;i<array.length();i++){
					JSONObject objData = array.getJSONObject(i);
					
					EntityFavouriteObj item = new EntityFavouriteObj();
					
					// getJSONObject throws when an entry has no Course_Info object. That ends the
					// whole load as fail, with earlier entries already added to the list.
					JSONObject objCourseInfo = objData.getJSONObject("Course_Info");
					if(objCourseInfo != null){
						EntityFavouriteObj.CourseInfo courseItem = item.getCourseInfoInstance();
						courseItem.setAddTime(objCourseInfo.optString("AddTime", ""));
						courseItem.setCommentAvgScore(objCourseInfo.optDouble("CommentAvgScore", 0));
						courseItem.setIsLastest(objCourseInfo.optInt("IsLastest", 0));
						courseItem.setIsRecommend(objCourseInfo.optInt("IsRecommend", 0));
						courseItem.setProgress(objCourseInfo.optInt("Progress", 0));
						courseItem.setStudyCount(objCourseInfo.optInt("StudyCount", 0));
						courseItem.setSupportMobile(objCourseInfo.optBoolean("SupportMobile",false));
						item.setCourseInfo(courseItem);
					}
					
					// The top-level fields fall back to "" or 0 when absent, so only Course_Info
					// and the data array are required.
					item.setCreateDate(objData.optString("CreateDate", ""));
					item.setFavoriteID(objData.optString("FavoriteID", ""));
					item.setFavoriteType(objData.optInt("FavoriteType", 0));
					item.setKeyID(objData.optString("KeyID", ""));
					item.setPicture(objData.optString("Picture", ""));
					item.setTitle(objData.optString("Title", ""));
					
					GlobalData.listFavouriteObj.add(item);
				}
				result = "success";
			}catch(Exception ex){
				result = "fail";
			}
		}else{
			result = "fail";
		}
		return result;
	}
	
	public static String AddFavouriteTag(Context context,String keyID,String title,String tagName,int favouriteType){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetAddFavouriteTagMethod(keyID, title, tagName, favouriteType),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("添加标签列表:" + data);
				JSONObject objReturn = new JSONObject(data);
				JSONObject objData = objReturn.getJSONObject("data");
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
	
	/**
	 * Fills the caller's listTag rather than a GlobalData field. It is cleared only after the
	 * reply parses as an object with a data array, so a bad reply leaves it unchanged.
	 */
	public static String GetFavouriteTagList(Context context,ArrayList<EntityFavouriteTag> listTag){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetFavouriteTagListMethod(),true);
		if (!data.contains("error_msg")) {
			try{
				Util.LogD("标签列表:" + data);
				JSONObject objReturn = new JSONObject(data);
				JSONArray array = objReturn .getJSONArray("data");
				listTag.clear();
				for(int i=0;i<array.length();i++){
					JSONObject objData = array.getJSONObject(i);
					EntityFavouriteTag item = new EntityFavouriteTag();
					// A missing TagID or TagName becomes "" instead of failing the load.
					item.setTagID(objData.optString("TagID", ""));
					item.setTagName(objData.optString("TagName", ""));
					listTag.add(item);
				}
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
