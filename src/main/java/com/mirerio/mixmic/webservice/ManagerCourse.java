/*
 * Wraps the course-related web service calls: each public static method builds a request through
 * WebserviceMethodFactory, sends it through WebServiceCaller, and turns the JSON reply into entity
 * objects. Results go into a caller-supplied list, into shared static fields of GlobalData, or
 * into the local database through CommonDAO, and several methods do more than one of these. Every
 * method that calls the service reports its outcome as the string success or fail, and treats any
 * reply containing the text error_msg anywhere as a failure without parsing it. Database writes
 * follow one pattern: open the DAO for writing, count the rows with the item's ID, insert or
 * update, then close the DAO in a finally block.
 */
package com.mirerio.mixmic.webservice;

import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mirerio.mixmic.dao.CommonDAO;
import com.mirerio.mixmic.entity.EntityCourseCatalog;
import com.mirerio.mixmic.entity.EntityCourseComment;
import com.mirerio.mixmic.entity.EntityCourseCommentInfo;
import com.mirerio.mixmic.entity.EntityCourseNew;
import com.mirerio.mixmic.entity.EntityCourseResource;
import com.mirerio.mixmic.entity.EntityCourseScore;
import com.mirerio.mixmic.entity.EntityCourseSection;
import com.mirerio.mixmic.entity.EntitySubscribe;
import com.mirerio.mixmic.util.FileUtil;
import com.mirerio.mixmic.util.GlobalData;
import com.mirerio.mixmic.util.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Holds no state of its own; all methods are static and share data only through GlobalData,
 * WebserviceMethodFactory's static level field and the database.
 */
public class ManagerCourse {

	/**
	 * Posts a study record for one section, with the URL built from the SectionStudyRecord entry
	 * of params and the whole map sent as the POST body. Returns success only when the reply
	 * parses and its data object has Success set to true; a missing flag counts as false.
	 */
	public static String SectionCommit(Context context, String courseID,
			HashMap<String, String> params) {
		String rlt = "";
		String jsonResult = WebServiceCaller.CallWebservicePost(context,
				WebserviceMethodFactory.GetUrlAddStudyRecord(courseID,
						params.get("SectionStudyRecord")), params);
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			try {
				Util.LogD("提交学习记录:" + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				JSONObject jObj = json.getJSONObject("data");
				boolean success = jObj.optBoolean("Success", false);
				if (success) {
					rlt = "success";
				} else {
					rlt = "fail";
				}
			} catch (Exception e) {
				rlt = "fail";
			}
		}
		return rlt;
	}

	/**
	 * Fetches the resource files of a course, refills the caller's list with them and mirrors each
	 * one into the course_resource table keyed by ResourceID. The list is cleared only after the
	 * data array has been read, so a reply without a data array leaves its old contents, while a
	 * failure part way through the array leaves it partly filled and returns fail.
	 */
	public static String GetCourseResource(Context context, String courseID,
			ArrayList<EntityCourseResource> list) {

		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetCourseResourceMethod(courseID), true);

		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			CommonDAO dao = CommonDAO.getInstance(context);
			// The DAO is opened before the try; once parsing starts, the finally block closes it
			// on every path.
			dao.openWrite();
			try {
				Util.LogD("课程资料:" + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				JSONArray jArr = json.getJSONArray("data");
				list.clear();
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jObj = jArr.getJSONObject(i);
					EntityCourseResource item = new EntityCourseResource();
					item.setCanDownload(jObj.optBoolean("CanDownload", false));
					item.setExtension(jObj.optString("Extension", ""));
					item.setFileUrl(jObj.optString("FileUrl", ""));
					item.setResourceID(jObj.optString("ResourceID", ""));
					item.setResourceName(jObj.optString("ResourceName", ""));
					item.setResourceSize(jObj.optInt("ResourceSize", 0));
					list.add(item);

					// Each row is written in its own try, so a database error on one resource is
					// logged and the loop goes on; the item has already been added to the list by
					// then.
					try {
						HashMap<String, Object> mapItem = new HashMap<String, Object>();
						mapItem.put("CourseID", courseID);
						mapItem.put("CanDownload", item.isCanDownload() ? "1"
								: "0");
						mapItem.put("Extension", item.getExtension());
						mapItem.put("FileUrl", item.getFileUrl());
						mapItem.put("ResourceID", item.getResourceID());
						mapItem.put("ResourceName", item.getResourceName());
						mapItem.put("ResourceSize", item.getResourceSize() + "");

						// The lookup only counts rows with this ResourceID: zero rows means
						// insert, one or more means update of every matching row.
						Cursor cs = dao.get("course_resource",
								new String[] { "ResourceID" },
								" ResourceID=? ", new String[] { mapItem.get(
										"ResourceID").toString() }, "", "", "");

						int count = cs.getCount();
						cs.close();

						// keys and values come from the same unmodified HashMap, whose key and
						// value views iterate in the same order, so keys[i] names the column for
						// values[i]. Every value put into the map is a String, which toArray into
						// a String array needs.
						String[] keys = mapItem.keySet().toArray(
								new String[mapItem.keySet().size()]);
						String[] values = mapItem.values().toArray(
								new String[mapItem.keySet().size()]);

						if (count == 0) {
							dao.insert("course_resource", keys, values);
						} else {
							dao.update("course_resource", keys, values,
									" ResourceID=? ",
									new String[] { mapItem.get("ResourceID")
											.toString() });
						}
					} catch (Exception e) {
						Util.LogD(e.getMessage());
					}
				}
				rlt = "success";
			} catch (Exception e) {
				rlt = "fail";
			} finally {
				dao.close();
			}
		}
		return rlt;
	}

	/**
	 * Returns the node value of the first child of the first descendant element named eleName, or
	 * an empty string when no such element exists or it has no children. getElementsByTagName
	 * searches all descendants, not only direct children: for <a><b>x</b></a> with eleName b it
	 * returns x. When that first child is itself an element, getNodeValue gives null rather than
	 * an empty string.
	 */
	public static String GetChildNodeValue(Element e, String eleName) {
		String ls_Return = "";
		if (e.hasChildNodes()
				&& e.getElementsByTagName(eleName).getLength() > 0
				&& e.getElementsByTagName(eleName).item(0).hasChildNodes())
			ls_Return = e.getElementsByTagName(eleName).item(0).getFirstChild()
					.getNodeValue();
		return ls_Return;
	}

	/**
	 * Fetches the section list of a course, refills the caller's list and upserts each section
	 * into course_chapter_new keyed by SectionID, with the same clear, add, then write order and
	 * the same failure behaviour as GetCourseResource.
	 */
	public static String GetCourseSection(Context context, String courseID,
			ArrayList<EntityCourseSection> list) {

		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetCourseSectionMethod(courseID), true);
		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			CommonDAO dao = CommonDAO.getInstance(context);
			dao.openWrite();
			try {
				Util.LogD("章节:" + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				JSONArray jArr = json.getJSONArray("data");
				list.clear();
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jObj = jArr.getJSONObject(i);
					EntityCourseSection item = new EntityCourseSection();
					item.setCanTest(jObj.optBoolean("CanTest", false));
					item.setProgress(jObj.optInt("Progress", 0));
					item.setScoHref(jObj.optString("ScoHref", ""));

					// The MD5 of the file name taken from ScoHref becomes the section's local file
					// name; sections with an empty ScoHref keep whatever md5 name the entity
					// starts with.
					if (!item.getScoHref().equals(""))
						item.setMd5FileName(Util.MD5(FileUtil
								.getFileNameFromUrl(item.getScoHref())));
					item.setScoNumber(jObj.optInt("ScoNumber", 0));
					item.setScore(jObj.optInt("Score", 0));
					item.setScoTitle(jObj.optString("ScoTitle", ""));
					// The server field PlayLength is stored as SecLength. SectionType defaults to
					// 1 when absent, while the other numbers default to 0.
					item.setSecLength(jObj.optInt("PlayLength", 0));
					item.setSectionID(jObj.optString("SectionID", ""));
					item.setSectionType(jObj.optInt("SectionType", 1));
					item.setLocation(jObj.optInt("Location", 0));
					item.setZipfile(jObj.optString("Zipfile", ""));
					item.setRunStatus(jObj.optString("RunStatus", ""));
					item.setIsPass(jObj.optBoolean("IsPass", false));
					list.add(item);

					try {
						HashMap<String, Object> mapItem = new HashMap<String, Object>();
						mapItem.put("CourseID", courseID);
						mapItem.put("SectionID", item.getSectionID());
						mapItem.put("ScoTitle", item.getScoTitle());
						mapItem.put("ScoHref", item.getScoHref());
						mapItem.put("Zipfile", item.getZipfile());
						mapItem.put("ScoNumber", item.getScoNumber() + "");
						mapItem.put("Progress", item.getProgress() + "");
						mapItem.put("Score", item.getScore() + "");
						mapItem.put("CanTest", item.isCanTest() ? "1" : "0");
						mapItem.put("SectionType",
								item.getSectionType() + "");
						mapItem.put("SecLength", item.getSecLength() + "");
						mapItem.put("Location", item.getLocation() + "");
						mapItem.put("md5FileName", item.getMd5FileName());
						mapItem.put("RunStatus", item.getRunStatus());
						mapItem.put("IsPass", item.isIsPass() ? "1" : "0");
						// RunTime is always written as 0, so an update of an existing section row
						// resets its stored run time.
						mapItem.put("RunTime", "0");

						Cursor cs = dao.get("course_chapter_new",
								new String[] { "SectionID" }, " SectionID=? ",
								new String[] { mapItem.get("SectionID")
										.toString() }, "", "", "");

						int count = cs.getCount();
						cs.close();

						String[] keys = mapItem.keySet().toArray(
								new String[mapItem.keySet().size()]);
						String[] values = mapItem.values().toArray(
								new String[mapItem.keySet().size()]);

						if (count == 0) {
							dao.insert("course_chapter_new", keys, values);
						} else {
							dao.update("course_chapter_new", keys, values,
									" SectionID=? ",
									new String[] { mapItem.get("SectionID")
											.toString() });

						}
					} catch (Exception e) {
						Util.LogD(e.getMessage());
					}
				}
				rlt = "success";
			} catch (Exception e) {
				rlt = "fail";
			} finally {
				dao.close();
			}
		}
		return rlt;

	}

	/**
	 * Fetches the detail of one course, stores it as GlobalData.curCourseInfo and updates the
	 * matching row of the course table. No insert is attempted, so a course without an existing
	 * row gets no row here, and database errors do not change the success result.
	 */
	public static String GetCourseInfo(Context context, String courseID,
			String catalogID) {
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetCourseInfoMethod(courseID,
						catalogID), true);

		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			CommonDAO dao = CommonDAO.getInstance(context);

			try {
				// openWrite sits inside the try, and the outer catch closes the DAO as well,
				// because the inner finally is only reached once the entity has been built.
				dao.openWrite();
				Util.LogD("课程详情:" + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				JSONObject obj = json.getJSONObject("data");

				Gson gson = new Gson();

				// The data member is taken back as a string and parsed by Gson into
				// EntityCourseNew; curCourseInfo is replaced before the database write, so it is
				// set even when that write fails.
				EntityCourseNew item = gson.fromJson(
						json.optString("data", ""), EntityCourseNew.class);

				GlobalData.curCourseInfo = item;

				HashMap<String, Object> mapItem = new HashMap<String, Object>();
				mapItem.put("CourseID", item.getCourseID());
				mapItem.put("TotalPlayLength", item.getTotalPlayLength()
						+ "");
				mapItem.put("Description", item.getDescription());
				mapItem.put("CanDownload", item.isCanDownload() ? "1" : "0");
				mapItem.put("ZipFile", item.getZipFile());
				mapItem.put("HasFavourite", item.isHasFavorite() ? "1"
						: "0");
				mapItem.put("CanPlay", item.isCanPlay() ? "1" : "0");
				mapItem.put("CourseSize", item.getCourseSize() + "");
				mapItem.put("Score", item.getScore() + "");
				mapItem.put("SerialNumber", item.getSerialNumber());
				mapItem.put("LastStudySectionID",
						item.getLastStudySectionID());
				mapItem.put("CourseType", item.getCourseType() + "");
				mapItem.put("CatalogName", item.getCatalogName());
				mapItem.put("StudyNumber", item.getStudyNumber());

				// Errors in this block are only logged; the method still returns success because
				// the course info is already in GlobalData.
				try {
					String[] keys = mapItem.keySet().toArray(
							new String[mapItem.keySet().size()]);
					String[] values = mapItem.values().toArray(
							new String[mapItem.keySet().size()]);
					dao.update("course", keys, values, " CourseID=? ",
							new String[] { mapItem.get("CourseID").toString() });
				} catch (Exception e) {
					Util.LogD(e.getMessage());
				} finally {
					dao.close();
				}
				rlt = "success";
			} catch (Exception e) {
				dao.close();
				rlt = "fail";
			}

		}
		return rlt;

	}

	/**
	 * Replaces GlobalData.listTJCourse with the courses in the reply, parsing each array element
	 * with Gson. The list is cleared only after the data array is found, so a reply without one
	 * leaves it untouched; nothing is written to the database.
	 */
	public static String GetTJCourseList(Context context,
			Integer LearningStatus, Integer OrderBy, String CatalogID,
			String Keyword) {
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetTJCourseListMethod(LearningStatus,
						OrderBy, CatalogID, Keyword), true);

		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			Util.LogD("推荐课程列表:" + jsonResult);
			try {
				JSONObject json = new JSONObject(jsonResult);

				JSONArray jArr = json.getJSONArray("data");
				GlobalData.listTJCourse.clear();

				Gson gson = new Gson();

				for (int i = 0; i < jArr.length(); i++) {
					EntityCourseNew item = gson.fromJson(jArr.getString(i),
							EntityCourseNew.class);

					GlobalData.listTJCourse.add(item);
				}
				System.gc();

				rlt = "success";
			} catch (Exception e) {
				e.printStackTrace();
				rlt = "fail";
			}

		}
		return rlt;

	}

	/**
	 * Same flow as GetTJCourseList, but uses the factory's ZX list request and fills
	 * GlobalData.listZXCourse.
	 */
	public static String GetZXCourseList(Context context,
			Integer LearningStatus, Integer OrderBy, String CatalogID,
			String Keyword) {
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetZXCourseListMethod(LearningStatus,
						OrderBy, CatalogID, Keyword), true);

		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			Util.LogD("推荐课程列表:" + jsonResult);
			try {
				JSONObject json = new JSONObject(jsonResult);

				JSONArray jArr = json.getJSONArray("data");
				GlobalData.listZXCourse.clear();

				Gson gson = new Gson();

				for (int i = 0; i < jArr.length(); i++) {
					EntityCourseNew item = gson.fromJson(jArr.getString(i),
							EntityCourseNew.class);

					GlobalData.listZXCourse.add(item);
				}
				System.gc();

				rlt = "success";
			} catch (Exception e) {
				e.printStackTrace();
				rlt = "fail";
			}

		}
		return rlt;

	}

	/**
	 * Same flow again, using the subscribe-course request and filling
	 * GlobalData.listSubscribeCourse.
	 */
	public static String GetSubscribeCourseList(Context context,
			Integer LearningStatus, Integer OrderBy, String CatalogID,
			String Keyword) {
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetSubscribeCourseListMethod(
						LearningStatus, OrderBy, CatalogID, Keyword), true);

		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			Util.LogD("订阅课程列表:" + jsonResult);
			try {
				JSONObject json = new JSONObject(jsonResult);

				JSONArray jArr = json.getJSONArray("data");
				GlobalData.listSubscribeCourse.clear();

				Gson gson = new Gson();

				for (int i = 0; i < jArr.length(); i++) {
					EntityCourseNew item = gson.fromJson(jArr.getString(i),
							EntityCourseNew.class);

					GlobalData.listSubscribeCourse.add(item);
				}
				System.gc();

				rlt = "success";
			} catch (Exception e) {
				e.printStackTrace();
				rlt = "fail";
			}

		}
		return rlt;

	}

	/**
	 * Loads the user's course list into GlobalData.listMyCourse. With isRefresh true the list is
	 * emptied first; with false the new courses are appended, so two calls with false and the same
	 * reply hold each course twice.
	 */
	public static String GetMyCourseList(Context context, boolean isRefresh) {
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetCourseListMyMethod(), true);

		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			Util.LogD("我的课程列表:" + jsonResult);
			try {
				JSONObject json = new JSONObject(jsonResult);

				JSONArray jArr = json.getJSONArray("data");

				if (isRefresh)
					GlobalData.listMyCourse.clear();

				Gson gson = new Gson();

				for (int i = 0; i < jArr.length(); i++) {
					EntityCourseNew item = gson.fromJson(jArr.getString(i),
							EntityCourseNew.class);

					GlobalData.listMyCourse.add(item);
				}
				System.gc();

				rlt = "success";
			} catch (Exception e) {
				rlt = "fail";
			}

		}
		return rlt;

	}

	/**
	 * Short form that passes empty TagName, PassStatus and RelationCourseList and picks the plain
	 * list request by passing isGangWeiJiFen as false.
	 */
	public static String GetCourseList(Context context,
			Integer LearningStatus, Integer OrderBy, String CatalogID,
			boolean isRefresh, String Keyword) {

		return GetCourseList(context, LearningStatus, OrderBy, CatalogID,
				isRefresh, Keyword, "", "", "", false);
	}

	/**
	 * isGangWeiJiFen chooses the request: true uses the factory's ByMic list method, false the
	 * plain one, both with the same filters. The parsed courses go into GlobalData.listCourse,
	 * which is cleared first only when isRefresh is true, and each course is upserted into the
	 * course table keyed by CourseID.
	 */
	public static String GetCourseList(Context context,
			Integer LearningStatus, Integer OrderBy, String CatalogID,
			boolean isRefresh, String Keyword, String TagName, String PassStatus,
			String RelationCourseList,boolean isGangWeiJiFen) {
		String jsonResult = "";
		if (isGangWeiJiFen) {
			jsonResult  = WebServiceCaller.CallWebservice(context,
					WebserviceMethodFactory.GetCourseListMethodByMic(
							LearningStatus, OrderBy, CatalogID, Keyword,
							TagName, PassStatus, RelationCourseList), true);
		} else {
			jsonResult  = WebServiceCaller.CallWebservice(context,
					WebserviceMethodFactory.GetCourseListMethod(
							LearningStatus, OrderBy, CatalogID, Keyword,
							TagName, PassStatus, RelationCourseList), true);
		}
		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			Util.LogD("课程列表:" + jsonResult);
			CommonDAO dao = CommonDAO.getInstance(context);
			dao.openWrite();
			try {
				JSONObject json = new JSONObject(jsonResult);

				JSONArray jArr = json.getJSONArray("data");

				if (isRefresh)
					GlobalData.listCourse.clear();

				Gson gson = new Gson();

				for (int i = 0; i < jArr.length(); i++) {

					EntityCourseNew item = gson.fromJson(jArr.getString(i),
							EntityCourseNew.class);

					GlobalData.listCourse.add(item);

					try {
						HashMap<String, Object> mapItem = new HashMap<String, Object>();
						// Only these list-level columns are passed to insert or update;
						// GetCourseInfo writes detail columns such as Description to the same
						// course row.
						mapItem.put("AddTime", item.getAddTime());
						mapItem.put("CommentAvgScore",
								item.getCommentAvgScore() + "");
						mapItem.put("CourseID", item.getCourseID());
						mapItem.put("CourseName", item.getCourseName());
						mapItem.put("CoursePicture", item.getCoursePicture());
						mapItem.put("IsLastest", item.getIsLastest() + "");
						mapItem.put("IsRecommend", item.getIsRecommend() + "");
						mapItem.put("Progress", item.getProgress() + "");
						mapItem.put("StudyCount", item.getStudyCount() + "");
						mapItem.put("SupportMobile", item.isSupportMobile() ? "1"
								: "0");

						Cursor cs = dao.get("course",
								new String[] { "CourseID" }, " CourseID=? ",
								new String[] { mapItem.get("CourseID")
										.toString() }, "", "", "");
						// A count of 0 inserts a new row; otherwise every row with this CourseID
						// is updated and the boolean the DAO returns is logged.
						int count = cs.getCount();
						cs.close();

						String[] keys = mapItem.keySet().toArray(
								new String[mapItem.keySet().size()]);
						String[] values = mapItem.values().toArray(
								new String[mapItem.keySet().size()]);

						if (count == 0) {
							dao.insert("course", keys, values);
						} else {
							boolean result = dao.update("course", keys, values,
									" CourseID=? ",
									new String[] { mapItem.get("CourseID")
											.toString() });

							Util.LogD("更新:" + result);
						}

					} catch (Exception e) {
						e.printStackTrace();
						Util.LogD(e.getMessage());
					}

				}
				System.gc();

				rlt = "success";
			} catch (Exception e) {
				rlt = "fail";
			} finally {
				dao.close();
			}

		}
		return rlt;

	}
	
	/**
	 * Short form of the search variant, with the same empty filters and plain request as the short
	 * GetCourseList.
	 */
	public static String GetCourseListSearch(Context context,
			Integer LearningStatus, Integer OrderBy, String CatalogID,
			boolean isRefresh, String Keyword) {
		return GetCourseListSearch(context, LearningStatus, OrderBy, CatalogID,
				isRefresh, Keyword, "", "", "", false);
	}
	
	/**
	 * Matches the full GetCourseList in request choice and database writes, but collects the
	 * courses in GlobalData.listCourseSearch, so search results leave listCourse as it was.
	 */
	public static String GetCourseListSearch(Context context,
			Integer LearningStatus, Integer OrderBy, String CatalogID,
			boolean isRefresh, String Keyword, String TagName, String PassStatus,
			String RelationCourseList,boolean isGangWeiJiFen) {
		String jsonResult = "";
		if (isGangWeiJiFen) {
			jsonResult  = WebServiceCaller.CallWebservice(context,
					WebserviceMethodFactory.GetCourseListMethodByMic(
							LearningStatus, OrderBy, CatalogID, Keyword,
							TagName, PassStatus, RelationCourseList), true);
		} else {
			jsonResult  = WebServiceCaller.CallWebservice(context,
					WebserviceMethodFactory.GetCourseListMethod(
							LearningStatus, OrderBy, CatalogID, Keyword,
							TagName, PassStatus, RelationCourseList), true);
		}
		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			Util.LogD("课程列表:" + jsonResult);
			CommonDAO dao = CommonDAO.getInstance(context);
			dao.openWrite();
			try {
				JSONObject json = new JSONObject(jsonResult);

				JSONArray jArr = json.getJSONArray("data");

				if (isRefresh)
					GlobalData.listCourseSearch.clear();

				Gson gson = new Gson();

				for (int i = 0; i < jArr.length(); i++) {

					EntityCourseNew item = gson.fromJson(jArr.getString(i),
							EntityCourseNew.class);

					GlobalData.listCourseSearch.add(item);

					try {
						HashMap<String, Object> mapItem = new HashMap<String, Object>();
						mapItem.put("AddTime", item.getAddTime());
						mapItem.put("CommentAvgScore",
								item.getCommentAvgScore() + "");
						mapItem.put("CourseID", item.getCourseID());
						mapItem.put("CourseName", item.getCourseName());
						mapItem.put("CoursePicture", item.getCoursePicture());
						mapItem.put("IsLastest", item.getIsLastest() + "");
						mapItem.put("IsRecommend", item.getIsRecommend() + "");
						mapItem.put("Progress", item.getProgress() + "");
						mapItem.put("StudyCount", item.getStudyCount() + "");
						mapItem.put("SupportMobile", item.isSupportMobile() ? "1"
								: "0");

						Cursor cs = dao.get("course",
								new String[] { "CourseID" }, " CourseID=? ",
								new String[] { mapItem.get("CourseID")
										.toString() }, "", "", "");
						int count = cs.getCount();
						cs.close();

						String[] keys = mapItem.keySet().toArray(
								new String[mapItem.keySet().size()]);
						String[] values = mapItem.values().toArray(
								new String[mapItem.keySet().size()]);

						if (count == 0) {
							dao.insert("course", keys, values);
						} else {
							boolean result = dao.update("course", keys, values,
									" CourseID=? ",
									new String[] { mapItem.get("CourseID")
											.toString() });

							Util.LogD("更新:" + result);
						}

					} catch (Exception e) {
						e.printStackTrace();
						Util.LogD(e.getMessage());
					}

				}
				System.gc();

				rlt = "success";
			} catch (Exception e) {
				rlt = "fail";
			} finally {
				dao.close();
			}

		}
		return rlt;

	}

	/**
	 * Re-fetches one page of courses and refreshes entries already in GlobalData.listCourse
	 * instead of appending. Only the ByMic request takes CurrentPageIndex; the other branch sends
	 * the same request as GetCourseList.
	 */
	public static String GetCourseListRefreshCurrentPage(Context context,
			Integer LearningStatus, Integer OrderBy, String CatalogID,
			boolean isRefresh, String Keyword, String TagName, String PassStatus, String RelationCourseList, boolean isGangWeiJiFen, 
			int CurrentPageIndex) {
		String jsonResult = "";
		if (isGangWeiJiFen) {
			jsonResult  = WebServiceCaller.CallWebservice(context,
					WebserviceMethodFactory.GetCourseListMethodByMicRefreshCurrentPage(
							LearningStatus, OrderBy, CatalogID, Keyword,
							TagName, PassStatus, RelationCourseList,CurrentPageIndex), true);
		} else {
			jsonResult  = WebServiceCaller.CallWebservice(context,
					WebserviceMethodFactory.GetCourseListMethod(
							LearningStatus, OrderBy, CatalogID, Keyword,
							TagName, PassStatus, RelationCourseList), true);
		}
		
		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			Util.LogD("课程列表:" + jsonResult);
			CommonDAO dao = CommonDAO.getInstance(context);
			dao.openWrite();
			try {
				JSONObject json = new JSONObject(jsonResult);

				JSONArray jArr = json.getJSONArray("data");

				Gson gson = new Gson();

				for (int i = 0; i < jArr.length(); i++) {

					EntityCourseNew item = gson.fromJson(jArr.getString(i),
							EntityCourseNew.class);

					// 替换当前列表中同一课程的旧数据
					for (int j = 0; j < GlobalData.listCourse.size(); j++) {
						// Every position whose CourseID matches is swapped in place by remove then
						// add at the same index, so order and size stay the same, and courses not
						// already listed are not added. For example, a list [A, B, C] and a reply
						// holding B' and D gives [A, B', C].
						if(item.getCourseID().equals(GlobalData.listCourse.get(j).getCourseID())) {
							GlobalData.listCourse.remove(j);
							GlobalData.listCourse.add(j, item);
						}
					}

					// The database upsert runs for every course in the reply, including those that
					// are not in listCourse.
					try {
						HashMap<String, Object> mapItem = new HashMap<String, Object>();
						mapItem.put("AddTime", item.getAddTime());
						mapItem.put("CommentAvgScore",
								item.getCommentAvgScore() + "");
						mapItem.put("CourseID", item.getCourseID());
						mapItem.put("CourseName", item.getCourseName());
						mapItem.put("CoursePicture", item.getCoursePicture());
						mapItem.put("IsLastest", item.getIsLastest() + "");
						mapItem.put("IsRecommend", item.getIsRecommend() + "");
						mapItem.put("Progress", item.getProgress() + "");
						mapItem.put("StudyCount", item.getStudyCount() + "");
						mapItem.put("SupportMobile", item.isSupportMobile() ? "1"
								: "0");

						Cursor cs = dao.get("course",
								new String[] { "CourseID" }, " CourseID=? ",
								new String[] { mapItem.get("CourseID")
										.toString() }, "", "", "");
						int count = cs.getCount();
						cs.close();

						String[] keys = mapItem.keySet().toArray(
								new String[mapItem.keySet().size()]);
						String[] values = mapItem.values().toArray(
								new String[mapItem.keySet().size()]);

						if (count == 0) {
							dao.insert("course", keys, values);
						} else {
							boolean result = dao.update("course", keys, values,
									" CourseID=? ",
									new String[] { mapItem.get("CourseID")
											.toString() });

							Util.LogD("更新:" + result);
						}

					} catch (Exception e) {
						e.printStackTrace();
						Util.LogD(e.getMessage());
					}

				}
				System.gc();

				rlt = "success";
			} catch (Exception e) {
				e.printStackTrace();
				rlt = "fail";
			} finally {
				dao.close();
			}

		}
		return rlt;

	}
	
	
	/**
	 * CourseCatalogType 1 uses the access-authority catalog request and fills
	 * GlobalData.listCourseCatalog; any other value uses the recommend-catalog request and fills
	 * listCourseCatalogZhuanqu. clearListCatalog decides whether the chosen list is emptied, and
	 * that happens before parsing, so a bad reply leaves it empty.
	 */
	public static String GetCourseCatlog(Context context, int CourseCatalogType, boolean clearListCatalog) {
		String jsonResult = "";
		if(CourseCatalogType == 1)
			jsonResult = WebServiceCaller.CallWebservice(context, 
					WebserviceMethodFactory.GetCourseCatalogListByAccessAuthorityMethod(CourseCatalogType), true);
		else	//专区分类
			jsonResult = WebServiceCaller.CallWebservice(context, 
					WebserviceMethodFactory.GetRecommendCatalogListByAccessAuthority(), true);
		
		String rlt = "";
		
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			
			if(clearListCatalog) {
				if(CourseCatalogType == 1)
					GlobalData.listCourseCatalog.clear();
				else	//专区分类
					GlobalData.listCourseCatalogZhuanqu.clear();
			}
			
			// CourseCatalogLevel is reset to 1 and then raised to the highest LevelID seen:
			// catalogs at levels 1, 2 and 3 leave it at 3, and an empty or unparseable reply
			// leaves it at 1. It is static, so the most recent call of either type decides its
			// value.
			WebserviceMethodFactory.CourseCatalogLevel = 1;
			
			CommonDAO dao = CommonDAO.getInstance(context);
			dao.openWrite();
			try {
				JSONObject json = new JSONObject(jsonResult);
				JSONArray jArr = json.getJSONArray("data");
				Gson gson = new Gson();
				for (int i = 0; i < jArr.length(); i++) {
					EntityCourseCatalog item = gson.fromJson(jArr.getString(i),
							EntityCourseCatalog.class);
					if(CourseCatalogType == 1)
						GlobalData.listCourseCatalog.add(item);
					else
						GlobalData.listCourseCatalogZhuanqu.add(item);
					
					if(item.getLevelID() > WebserviceMethodFactory.CourseCatalogLevel)
						WebserviceMethodFactory.CourseCatalogLevel=item.getLevelID();
				}
				
				System.gc();

				rlt = "success";
			} catch (Exception e) {
				rlt = "fail";
			} finally {
				dao.close();
			}
		}
		return rlt;
	}

	/**
	 * 增加课程学习人数
	 * @param context
	 * @param CourseID
	 * @return
	 */
	public static String AddCourseStudyCount(Context context,
			String CourseID) {
		// Success requires the reply's data object to carry Success true, the same check used by
		// SectionCommit and AddCourseComment.
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory
						.GetCourseAddStudyCountMethod(CourseID), true);
		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			try {
				Util.LogD("更新在线课程学习人数:" + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				JSONObject jObj = json.getJSONObject("data");
				boolean success = jObj.optBoolean("Success", false);
				if (success) {
					rlt = "success";
				} else {
					rlt = "fail";
				}
			} catch (Exception e) {
				rlt = "fail";
			}
		}
		return rlt;
	}

	/**
	 * Parses the data object twice: once into GlobalData.curCourseInfoComment, then its
	 * Comment_Info string into listCommentInfo with a TypeToken so that Gson builds
	 * EntityCourseCommentInfo elements. The first assignment comes before the second parse, so a
	 * later failure can leave curCourseInfoComment set while the method returns fail.
	 */
	public static String GetCourseComment(Context context, String courseID) {
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetCourseCommentMethod(courseID), true);

		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			try {
				Util.LogD("课程评论:" + jsonResult);
				JSONObject json = new JSONObject(jsonResult);

				Gson gson = new Gson();

				EntityCourseComment item = gson.fromJson(
						json.optString("data", ""), EntityCourseComment.class);

				GlobalData.curCourseInfoComment = item;
				Type myType = new TypeToken<ArrayList<EntityCourseCommentInfo>>() {
				}.getType();
				gson = new Gson();

				try {
					// If Comment_Info is missing, optString gives an empty string, Gson returns
					// null and the size() call below throws; that is not a JsonSyntaxException, so
					// the outer catch turns it into fail. Only malformed comment JSON is caught
					// here, and it still yields success.
					GlobalData.curCourseInfoComment.listCommentInfo = gson.fromJson(json.getJSONObject("data")
							.optString("Comment_Info", ""), myType);
					
					
					for(int i= 0 ; i < GlobalData.curCourseInfoComment.listCommentInfo.size() ;i++) {
						Util.LogD(GlobalData.curCourseInfoComment.listCommentInfo.get(i).Comment);
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					Util.LogD("异常:" + e.getMessage());
				}
				rlt = "success";
			} catch (Exception e) {
				rlt = "fail";
			}

		}
		return rlt;

	}

	public static String AddCourseComment(Context context,
			String CourseID, String Comment, int Score) {
		// The comment text and score go into the request built by the factory; the result is
		// success only when data.Success is true.
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetAddCourseCommentMethod(
						CourseID, Comment, Score), true);
		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			try {
				Util.LogD("添加课程评论:" + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				JSONObject jObj = json.getJSONObject("data");
				boolean success = jObj.optBoolean("Success", false);
				if (success) {
					rlt = "success";
				} else {
					rlt = "fail";
				}
			} catch (Exception e) {
				rlt = "fail";
			}
		}
		return rlt;
	}
	
	/**
	 * 获取岗位积分情况-独学学员
	 * @param context
	 * @return
	 */
	public static String GetPositionCourseScoreForDXXY(Context context){
		String rltCode = "";
		// courseScore is assigned only after Gson returns, so on any parse failure the previous
		// value is kept and fail is returned.
		String jsonResult = WebServiceCaller.CallWebservice(context,WebserviceMethodFactory.GetPositionCourseScoreForDXXY(),true);
		if (jsonResult.contains("error_msg")) {
			rltCode = "fail";
		}else{
			try {
				JSONObject json = new JSONObject(jsonResult);
				// No Success flag is checked, so any parseable "data" replaces courseScore.
				GlobalData.courseScore = new Gson().fromJson(json.getString("data"), EntityCourseScore.class);
				rltCode = "success";
			} catch (Exception e) {
				rltCode = "fail";
			}
		}
		return rltCode;
	}
	
	
	/**
	 * Reads subscriptions, with the factory request called with 0, into
	 * GlobalData.listMySubscribe. The old list object is cleared first and the field is then
	 * pointed at a new list built by Gson, so other holders of the old list see it empty; a
	 * failure after the clear leaves the field holding that emptied list.
	 */
	public static String GetMySubscribe(Context context) {
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetMySubscribe(0), true);
		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			try {
				GlobalData.listMySubscribe.clear();
				Util.LogD("我的订阅:" + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				Type myType = new TypeToken<ArrayList<EntitySubscribe>>() {
				}.getType();
				Gson gson = new Gson();
				GlobalData.listMySubscribe = gson
						.fromJson(json.getJSONArray("data").toString(), myType);

				rlt = "success";
			} catch (Exception e) {
				e.printStackTrace();
				rlt = "fail";
			}

		}
		return rlt;

	}
	
	
	public static String SubmitMySubscribe(Context context, String CatalogIDList, HashMap<String, String> params) {
		
		// Posts params to the subscribe or cancel request built from CatalogIDList; the raw reply
		// is logged before the error check, and success again needs data.Success true.
		String jsonResult = WebServiceCaller.CallWebservicePost(context,
				WebserviceMethodFactory.SubmitCancelSubscribe(CatalogIDList), params);
		String rlt = "";
		
		Util.LogD("提交/取消 订阅的课程目录:" + jsonResult);
		
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			try {
				JSONObject json = new JSONObject(jsonResult);
				JSONObject jObj = json.getJSONObject("data");
				boolean success = jObj.optBoolean("Success", false);
				if (success) {
					rlt = "success";
				} else {
					rlt = "fail";
				}
			} catch (Exception e) {
				rlt = "fail";
			}
		}
		return rlt;
	}
	
	/**
	 * Fills GlobalData.listIndexCatalog with the recommended catalogs for the home page, keeping
	 * at most the first six. The list is cleared before the request is sent, so any failure leaves
	 * it empty.
	 */
	public static String GetIndexCourseCatalog(Context context) {
		GlobalData.listIndexCatalog.clear();
		String jsonResult = WebServiceCaller.CallWebservice(context,
				WebserviceMethodFactory.GetRecommendCatalogListByAccessAuthority(), true);
		String rlt = "";
		if (jsonResult.contains("error_msg")) {
			rlt = "fail";
		} else {
			try {
				Util.LogD("首页推荐分类:" + jsonResult);
				JSONObject json = new JSONObject(jsonResult);
				Type myType = new TypeToken<ArrayList<EntityCourseCatalog>>() {
				}.getType();
				Gson gson = new Gson();
				try {
					// A missing "data" gives null from Gson. addAll then throws into the outer
					// catch, which leaves listIndexCatalog empty and returns "fail".
					GlobalData.listIndexCatalog.addAll(gson
							.fromJson(json.optString("data", ""), myType));
					
					// 首页最多保留前 6 个分类
					if(GlobalData.listIndexCatalog.size()>6) {
						// Items from index 6 onward are gathered and then removed with removeAll:
						// with 9 catalogs, indices 6, 7 and 8 are removed and 6 remain.
						ArrayList<EntityCourseCatalog> tempList = new ArrayList<EntityCourseCatalog>();
						for (int i = 0; i < GlobalData.listIndexCatalog.size(); i++) {
							if(i >= 6)
								tempList.add(GlobalData.listIndexCatalog.get(i));
						}
						
						GlobalData.listIndexCatalog.removeAll(tempList);
					}
					
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					Util.LogD("异常:" + e.getMessage());
				}
				rlt = "success";
			} catch (Exception e) {
				e.printStackTrace();
				rlt = "fail";
			}

		}
		return rlt;

	}
	
}
