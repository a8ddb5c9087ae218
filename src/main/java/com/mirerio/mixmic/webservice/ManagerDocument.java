/*
 * Fetches document data from the web service and keeps it in shared state. The document list goes
 * into GlobalData.listDocument and is also written into the local course_document table. The
 * catalog goes into GlobalData.listDocumentCatalog, and the deepest catalog level goes into
 * WebserviceMethodFactory.DocumentCatalogLevel. The list and catalog methods report "success" or
 * "fail" as strings, while the download-count call hands back the raw server reply.
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityDocument;
import com.mirerio.mixmic.entity.EntityDocumentCatalog;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagerDocument {
	/**
	 * 增加文档下载次数
	 * @param docID
	 * @return
	 */
	public static String AddDocDownloadCount(Context context, String docID){
		String result = "";
		// The first key packs customer code, user name and password into one string joined by
		// "@@@@". key2 names the server operation and key3 the document.
		String key1 = GlobalData.CustomerCode + "@@@@" + GlobalData.UserName + "@@@@" + GlobalData.Pwd;
		WebServiceCaller WebSCaller = new WebServiceCaller();
		CPropertys cpUnit = new CPropertys();

		cpUnit.addProperty("key1", key1);
		cpUnit.addProperty("key2", "Add_DocDownTime");
		cpUnit.addProperty("key3", docID );

		// This goes through the older GetString call, not CallWebservice, so the reply is never
		// checked for error_msg. It is logged and returned unparsed.
		result = WebSCaller.CallWebserviceOld("GetString", cpUnit);
		Util.LogD("增加下载次数:" + result);
		return result;
	}
	
	public static String GetDocumentList(Context context,Integer fileType,Integer orderBy,String catalogID,boolean isRefresh,String key){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetDocumentListMethod(fileType, orderBy, catalogID,key),true);
		// Any reply containing the text error_msg anywhere counts as a failure, before any JSON
		// parsing or database access.
		if (!data.contains("error_msg")) {
			CommonDAO db = CommonDAO.getInstance(context); 
			db.openWrite();
	        try {
					JSONObject obj = new JSONObject(data);
					JSONArray array = obj.getJSONArray("data");
					Gson gson = new Gson();
					// With isRefresh the shared list is emptied first; otherwise this page is
					// appended after the earlier entries.
					if(isRefresh)
						GlobalData.listDocument.clear();
					for(int i = 0; i < array.length(); i++){
						EntityDocument item = gson.fromJson(array.getString(i), EntityDocument.class);
						GlobalData.listDocument.add(item);
						HashMap<String, Object> itemMap = new HashMap<String, Object>();
	            		itemMap.put("AddTime", item.getAddTime());
	            		// Every value in itemMap has to be a String, because the values are later
	            		// copied into a String[]. Numbers are turned into text here for that
	            		// reason.
	            		itemMap.put("DownloadTimes", item.getDownloadTimes()+"");
	            		itemMap.put("FileID", item.getFileID());
	            		itemMap.put("FileSize", item.getFileSize()+"");
	            		itemMap.put("FileType", item.getFileType());
	            		itemMap.put("FileUrl", item.getFileUrl());
	            		itemMap.put("PreviewImage", item.getPreviewImage());
	            		itemMap.put("Subject", item.getSubject());
	            		itemMap.put("Description", item.getDescription());
	                    Cursor cursor = null;
	            		try{
	            			// Looks up the row by FileID to choose between insert and update. A
	            			// null FileID throws here, and only this item is skipped.
	            			cursor = db.get("course_document", new String[]{"FileID"}, " FileID=? ", new String[]{itemMap.get("FileID").toString()},"", "", "");
	            			int count = cursor.getCount();
					        cursor.close();
	            			// keySet and values of the same unchanged HashMap iterate in the same
	            			// order, so mapKey[i] and mapValue[i] stay paired as column and value.
	            			String[] mapKey = itemMap.keySet().toArray(new String[itemMap.keySet().size()]);  
	            			String[] mapValue = itemMap.values().toArray(new String[itemMap.keySet().size()]);
	            			if(count == 0){
	            				db.insert("course_document", mapKey, mapValue);
	            			}else{
	            				db.update("course_document", mapKey, mapValue, " FileID=? ", new String[]{itemMap.get("FileID").toString()});
	            			}
	            			
	            		}catch(Exception ex){
	            			// Errors are logged per item so one bad row does not stop the rest.
	            			// The item is already in listDocument even when its row is not saved.
	            			Util.LogD(ex.getMessage());
	            		}
					}
					System.gc();
					result = "success";
				} catch (Exception e) {
					result = "fail";
				}finally{
	            	// The database opened before the try is closed on every path, including a JSON
	            	// failure.
	            	db.close();
	            }
		}else{
			result = "fail";
		}
		return result;
	}
	
	public static String GetDocumentCatlog(Context context){
		String result = "";
		String data = WebServiceCaller.CallWebservice(context, WebserviceMethodFactory.GetDocumentCatalogMethod(),true);
		if (!data.contains("error_msg")) {
			// The list is cleared and the level reset before parsing, so a failed parse leaves a
			// partly filled list and a level of 1.
			GlobalData.listDocumentCatalog.clear();
			WebserviceMethodFactory.DocumentCatalogLevel = 1;
	        try {
					JSONObject obj = new JSONObject(data);
					JSONArray array = obj.getJSONArray("data");
					Util.LogD("文档分类:" + data);
					for(int i =0;i<array.length();i++){
						EntityDocumentCatalog entity = new EntityDocumentCatalog();
						JSONObject catalogObj = array.getJSONObject(i);
						entity.setAccessCode(catalogObj.optString("AccessCode", ""));
						entity.setDocumentID(catalogObj.optString("DocumentID", ""));
						entity.setLevelID(catalogObj.optInt("LevelID", 0));
						entity.setParentDocumentID(catalogObj.optString("ParentDocumentID", ""));
						entity.setSubject(catalogObj.optString("Subject", ""));
						GlobalData.listDocumentCatalog.add(entity);
						// DocumentCatalogLevel ends as the largest LevelID seen, never below 1.
						// Levels 1, 3, 2 give 3, while an empty array or all LevelID 0 keep 1.
						if(entity.getLevelID()>WebserviceMethodFactory.DocumentCatalogLevel){
							WebserviceMethodFactory.DocumentCatalogLevel = entity.getLevelID();
						}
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
}
