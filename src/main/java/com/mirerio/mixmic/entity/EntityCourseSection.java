/*
 * Holds one course chapter with a getter and setter per field, and builds a JSONObject of its
 * fields in getJsonData. The fields follow course_chapter_new, but that table's CourseID, RunTime,
 * IsComplete and Updatedate have no field here. Location matches the column that
 * CommonDAO.updateSectionLocationAndRunTime writes.
 */
package com.mirerio.mixmic.entity;

import org.json.JSONException;
import org.json.JSONObject;

/** 课程章节 */
public class EntityCourseSection {

	public String SectionID = "";
	public String ScoTitle = "";
	public String ScoHref = "";
	public String Zipfile = "";
	public String md5FileName = "";
	/**
	 * RunStatus is the value getJsonData tests to derive IsComplete.
	 */
	public String RunStatus = "";
	public int ScoNumber = 0;
	public int SectionType = 0;
	public int SecLength = 0;
	public int Location = 0;
	public int Progress = 0;
	public int Score = 0;
	public boolean CanTest = false;
	public boolean IsPass = false;

	public String getSectionID() {
		return SectionID;
	}
	public String getScoTitle() {
		return ScoTitle;
	}
	public String getScoHref() {
		return ScoHref;
	}
	public String getZipfile() {
		return Zipfile;
	}
	public String getMd5FileName() {
		return md5FileName;
	}
	public String getRunStatus() {
		return RunStatus;
	}
	public int getScoNumber() {
		return ScoNumber;
	}
	public int getSectionType() {
		return SectionType;
	}
	public int getSecLength() {
		return SecLength;
	}
	public int getLocation() {
		return Location;
	}
	public int getProgress() {
		return Progress;
	}
	public int getScore() {
		return Score;
	}
	public boolean isCanTest() {
		return CanTest;
	}
	public boolean isIsPass() {
		return IsPass;
	}
	public void setSectionID(String sectionID) {
		SectionID = sectionID;
	}
	public void setScoTitle(String scoTitle) {
		ScoTitle = scoTitle;
	}
	public void setScoHref(String scoHref) {
		ScoHref = scoHref;
	}
	public void setZipfile(String zipfile) {
		Zipfile = zipfile;
	}
	public void setMd5FileName(String md5FileName) {
		this.md5FileName = md5FileName;
	}
	public void setRunStatus(String runStatus) {
		RunStatus = runStatus;
	}
	public void setScoNumber(int scoNumber) {
		ScoNumber = scoNumber;
	}
	public void setSectionType(int sectionType) {
		SectionType = sectionType;
	}
	public void setSecLength(int secLength) {
		SecLength = secLength;
	}
	public void setLocation(int location) {
		Location = location;
	}
	public void setProgress(int progress) {
		Progress = progress;
	}
	public void setScore(int score) {
		Score = score;
	}
	public void setCanTest(boolean canTest) {
		CanTest = canTest;
	}
	public void setIsPass(boolean isPass) {
		IsPass = isPass;
	}

	/**
	 * Zipfile, md5FileName and CanTest are left out of the JSON. IsComplete is true only when
	 * RunStatus equals "completed" exactly, case-sensitively: "completed" gives true, while
	 * "Completed" or "" give false.
	 */
	public JSONObject getJsonData() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("SectionID", SectionID);
			obj.put("ScoTitle", ScoTitle);
			obj.put("ScoHref", ScoHref);
			obj.put("ScoNumber", ScoNumber);
			obj.put("SectionType", SectionType);
			obj.put("SecLength", SecLength);
			obj.put("Location", Location);
			obj.put("RunStatus", RunStatus);
			obj.put("Progress", Progress);
			obj.put("Score", Score);
			obj.put("IsPass", IsPass);
			obj.put("IsComplete", "completed".equals(RunStatus));
		} catch (JSONException e) {
		}
		return obj;
	}
}
