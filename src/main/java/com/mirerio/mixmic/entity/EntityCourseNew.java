/*
 * Holds one course in public fields with getters. HasFavorite is the only field with a setter, so
 * every other field is filled by assigning it directly. Most names follow the course table, which
 * keeps everything as TEXT. Here counts and flags are int or boolean.
 */
package com.mirerio.mixmic.entity;

/** 课程 */
public class EntityCourseNew {

	public String CourseID = "";
	public String CourseName = "";
	public String CoursePicture = "";
	public String CatalogName = "";
	public String Description = "";
	public String Content = "";
	public String AddTime = "";
	public String SerialNumber = "";
	public String LastStudySectionID = "";
	public String ZipFile = "";
	/**
	 * ToWeiXin and Content have getters but no matching column in the course table.
	 */
	public String ToWeiXin = "";
	public String StudyNumber = "";
	public int CourseType = 0;
	public int TotalPlayLength = 0;
	public int CourseSize = 0;
	public int Score = 0;
	public int Progress = 0;
	public int StudyCount = 0;
	public int IsLastest = 0;
	public int IsRecommend = 0;
	/**
	 * IsTop, ExamPremise and SharingState are ints with no column in the course table.
	 */
	public int IsTop = 0;
	public int ExamPremise = 0;
	public int SharingState = 0;
	public double CommentAvgScore = 0;
	public boolean CanDownload = false;
	public boolean CanPlay = false;
	/**
	 * The field is spelled HasFavorite, while the course table column is HasFavourite.
	 */
	public boolean HasFavorite = false;
	public boolean SupportMobile = false;
	public boolean IsPass = false;

	public String getCourseID() {
		return CourseID;
	}
	public String getCourseName() {
		return CourseName;
	}
	public String getCoursePicture() {
		return CoursePicture;
	}
	public String getCatalogName() {
		return CatalogName;
	}
	public String getDescription() {
		return Description;
	}
	public String getContent() {
		return Content;
	}
	public String getAddTime() {
		return AddTime;
	}
	public String getSerialNumber() {
		return SerialNumber;
	}
	public String getLastStudySectionID() {
		return LastStudySectionID;
	}
	public String getZipFile() {
		return ZipFile;
	}
	public String getToWeiXin() {
		return ToWeiXin;
	}
	public String getStudyNumber() {
		return StudyNumber;
	}
	public int getCourseType() {
		return CourseType;
	}
	public int getTotalPlayLength() {
		return TotalPlayLength;
	}
	public int getCourseSize() {
		return CourseSize;
	}
	public int getScore() {
		return Score;
	}
	public int getProgress() {
		return Progress;
	}
	public int getStudyCount() {
		return StudyCount;
	}
	public int getIsLastest() {
		return IsLastest;
	}
	public int getIsRecommend() {
		return IsRecommend;
	}
	/**
	 * Despite the "is" prefix, this returns the int IsTop and not a boolean.
	 */
	public int isIsTop() {
		return IsTop;
	}
	public int getExamPremise() {
		return ExamPremise;
	}
	public int getSharingState() {
		return SharingState;
	}
	public double getCommentAvgScore() {
		return CommentAvgScore;
	}
	public boolean isCanDownload() {
		return CanDownload;
	}
	public boolean isCanPlay() {
		return CanPlay;
	}
	public boolean isHasFavorite() {
		return HasFavorite;
	}
	public boolean isSupportMobile() {
		return SupportMobile;
	}
	public boolean isIsPass() {
		return IsPass;
	}
	/**
	 * The only setter, so the favourite flag can be toggled through a method call.
	 */
	public void setHasFavorite(boolean hasFavorite) {
		HasFavorite = hasFavorite;
	}
}
