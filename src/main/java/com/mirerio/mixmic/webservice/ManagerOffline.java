/*
 * Loads one course's cached data from the local database into GlobalData so it can be used
 * offline: the section list, the course info and the resource list, each read from its own table
 * and filtered by CourseID. Each public method opens the shared DAO for reading, runs the query,
 * fills its global slot and returns "success". On an exception it logs the message and returns
 * "fail". The cursor and the DAO are closed in finally on every path. The private getters turn a
 * missing or NULL column into "", 0 or false, so rows still load when a column is absent.
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.entity.EntityCourseResource;
import com.mirerio.mixmic.entity.EntityCourseSection;
import com.mirerio.mixmic.util.ConvertUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;

import java.util.Arrays;
import java.util.List;

/**
 * 离线模式：从本地数据库读取已缓存的课程、章节和资源，放入GlobalData。
 */
public class ManagerOffline {

	// course 表中以 "1"/"0" 保存的布尔列
	private static final List<String> BOOL_COLUMNS = Arrays.asList("CanDownload", "CanPlay",
			"HasFavourite", "SupportMobile", "IsPass");

	public static String GetOfflineSectionNew(Context context, String courseID) {
		CommonDAO dao = CommonDAO.getInstance(context);
		dao.openRead();
		Cursor cursor = null;
		try {
			// Sorts by ScoNumber cast to an integer, so section 10 comes after 9; a text sort
			// would put "10" right after "1".
			cursor = dao.get("course_chapter_new", null, " CourseID=? ", new String[] { courseID },
					"", "", "CAST(ScoNumber AS INTEGER)");
			// Cleared only after the query returns. If the query throws, the previous contents
			// stay. If reading a row throws, the list is left partly filled. The resource list
			// below behaves the same way.
			GlobalData.listCourseSectionNewOffline.clear();
			while (cursor.moveToNext()) {
				EntityCourseSection section = new EntityCourseSection();
				section.setSectionID(GetString(cursor, "SectionID"));
				section.setScoTitle(GetString(cursor, "ScoTitle"));
				section.setScoHref(GetString(cursor, "ScoHref"));
				section.setZipfile(GetString(cursor, "Zipfile"));
				section.setMd5FileName(GetString(cursor, "md5FileName"));
				section.setScoNumber(GetInt(cursor, "ScoNumber"));
				section.setProgress(GetInt(cursor, "Progress"));
				section.setScore(GetInt(cursor, "Score"));
				section.setCanTest(GetBool(cursor, "CanTest"));
				section.setSectionType(GetInt(cursor, "SectionType"));
				section.setSecLength(GetInt(cursor, "SecLength"));
				section.setLocation(GetInt(cursor, "Location"));
				section.setRunStatus(GetString(cursor, "RunStatus"));
				section.setIsPass(GetBool(cursor, "IsPass"));
				GlobalData.listCourseSectionNewOffline.add(section);
			}
			return "success";
		} catch (Exception e) {
			Util.LogD("离线章节:" + e.getMessage());
			return "fail";
		} finally {
			if (cursor != null)
				cursor.close();
			dao.close();
		}
	}

	public static String GetOfflineCourseInfo(Context context, String courseID) {
		CommonDAO dao = CommonDAO.getInstance(context);
		dao.openRead();
		Cursor cursor = null;
		try {
			cursor = dao.get("course", null, " CourseID=? ", new String[] { courseID }, "", "", "");
			// When no row matches, this returns "fail" and leaves curCourseInfoOffline as it was.
			if (!cursor.moveToFirst())
				return "fail";
			// 列名与实体字段同名，交给Gson填充（HasFavourite 列对应字段 HasFavorite）
			JsonObject obj = new JsonObject();
			for (String column : cursor.getColumnNames()) {
				String value = GetString(cursor, column);
				// Empty or NULL columns are left out of the JSON, so Gson does not assign the
				// matching entity fields.
				if (value.isEmpty())
					continue;
				String key = column.equals("HasFavourite") ? "HasFavorite" : column;
				// Boolean columns go in as JSON booleans through GetBool, for example "1" or
				// "TRUE" become true, so they can fill boolean fields. Every other column goes in
				// as its text.
				if (BOOL_COLUMNS.contains(column))
					obj.addProperty(key, GetBool(cursor, column));
				else
					obj.addProperty(key, value);
			}
			GlobalData.curCourseInfoOffline = new Gson().fromJson(obj, EntityCourseNew.class);
			return "success";
		} catch (Exception e) {
			Util.LogD("离线课程:" + e.getMessage());
			return "fail";
		} finally {
			if (cursor != null)
				cursor.close();
			dao.close();
		}
	}

	public static String GetOfflineResource(Context context, String courseID) {
		CommonDAO dao = CommonDAO.getInstance(context);
		dao.openRead();
		Cursor cursor = null;
		try {
			cursor = dao.get("course_resource", null, " CourseID=? ", new String[] { courseID },
					"", "", "");
			GlobalData.listCourseResourceOffline.clear();
			while (cursor.moveToNext()) {
				EntityCourseResource resource = new EntityCourseResource();
				resource.setResourceID(GetString(cursor, "ResourceID"));
				resource.setResourceName(GetString(cursor, "ResourceName"));
				resource.setExtension(GetString(cursor, "Extension"));
				resource.setFileUrl(GetString(cursor, "FileUrl"));
				resource.setResourceSize(GetInt(cursor, "ResourceSize"));
				resource.setCanDownload(GetBool(cursor, "CanDownload"));
				GlobalData.listCourseResourceOffline.add(resource);
			}
			return "success";
		} catch (Exception e) {
			Util.LogD("离线资源:" + e.getMessage());
			return "fail";
		} finally {
			if (cursor != null)
				cursor.close();
			dao.close();
		}
	}

	/**
	 * Returns "" when the column is absent (index -1) or NULL, so callers never get null.
	 */
	private static String GetString(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		if (index < 0 || cursor.isNull(index))
			return "";
		return cursor.getString(index);
	}

	private static int GetInt(Cursor cursor, String column) {
		// Passes the column text to ConvertUtil.GetInt32 with 0 as its second argument. An absent
		// or NULL column reaches it as "".
		return ConvertUtil.GetInt32(GetString(cursor, column), 0);
	}

	private static boolean GetBool(Cursor cursor, String column) {
		// Only "1", or "true" in any letter case, counts as true. "0", "", "yes" and NULL all give
		// false.
		String value = GetString(cursor, column);
		return value.equals("1") || value.equalsIgnoreCase("true");
	}
}
