/*
 * Holds one exam in many public fields, each defaulting to "", 0 or false. Its papers are kept in
 * listPaper as inner PaperInfo objects. Getters exist only for some fields and setters for most.
 * BeginDate, EndDate, BeginTime, EndTime, Week, MinScore, MaxScore, ScoreFrom, PaperCount,
 * AvailableTimes and IsFixed can be set but are read only as fields. CanExam and CatalogID have
 * getters but no setters.
 */
package com.mirerio.mixmic.entity;

import java.util.ArrayList;

/** 考试 */
public class EntityExam {

	/**
	 * ExamNo and TestingID are separate string fields, each with its own getter and setter.
	 */
	public String ExamNo = "";
	public String TestingID = "";
	public String TestingName = "";
	public String CatalogID = "";
	public String CatalogName = "";
	public String BeginDate = "";
	public String EndDate = "";
	public String BeginTime = "";
	public String EndTime = "";
	public String Week = "";
	public String SubmitDate = "";
	public String Description = "";
	public String Password = "";
	public String ExamUrl = "";
	public String RelationCourseList = "";
	/**
	 * PassStatus and ExamStatus are plain ints, and this class gives their values no meaning.
	 */
	public int PassStatus = 0;
	public int ExamStatus = 0;
	public int ExamScore = 0;
	public int Score = 0;
	public int PassScore = 0;
	public int TimeLimit = 0;
	public int MinScore = 0;
	public int MaxScore = 0;
	public int ScoreFrom = 0;
	public int PaperCount = 0;
	public int AvailableTimes = 0;
	public int ReExamineTimes = 0;
	public int AllowReExamTimes = 0;
	public int ExamTimeLimitType = 0;
	public int ReExamInterval = 0;
	/**
	 * CanExam has no setter, so it changes only through direct field assignment.
	 */
	public boolean CanExam = false;
	public boolean IsFixed = false;
	public boolean CanReExam = false;
	public boolean CanMobile = false;
	public boolean CanViewPaper = false;
	public long LastExamIntervalTime = 0;
	/**
	 * Starts as an empty list and has no setter. getListPaper returns this same list object, so
	 * papers are added to it in place.
	 */
	public ArrayList<PaperInfo> listPaper = new ArrayList<PaperInfo>();

	public String getTestingID() {
		return TestingID;
	}
	public String getExamNo() {
		return ExamNo;
	}
	public String getTestingName() {
		return TestingName;
	}
	public int getPassStatus() {
		return PassStatus;
	}
	public boolean isCanExam() {
		return CanExam;
	}
	public String getPassword() {
		return Password;
	}
	public String getExamUrl() {
		return ExamUrl;
	}
	public int getExamStatus() {
		return ExamStatus;
	}
	public boolean isCanViewPaper() {
		return CanViewPaper;
	}
	public boolean isCanReExam() {
		return CanReExam;
	}
	public boolean isCanMobile() {
		return CanMobile;
	}
	public String getRelationCourseList() {
		return RelationCourseList;
	}
	public String getDescription() {
		return Description;
	}
	public String getCatalogName() {
		return CatalogName;
	}
	public String getCatalogID() {
		return CatalogID;
	}
	public int getExamTimeLimitType() {
		return ExamTimeLimitType;
	}
	public int getScore() {
		return Score;
	}
	public int getPassScore() {
		return PassScore;
	}
	public int getTimeLimit() {
		return TimeLimit;
	}
	public int getExamScore() {
		return ExamScore;
	}
	public int getReExamineTimes() {
		return ReExamineTimes;
	}
	public int getAllowReExamTimes() {
		return AllowReExamTimes;
	}
	/**
	 * LastExamIntervalTime is the only long field; ReExamInterval next to it is an int.
	 */
	public long getLastExamIntervalTime() {
		return LastExamIntervalTime;
	}
	public int getReExamInterval() {
		return ReExamInterval;
	}
	public String getSubmitDate() {
		return SubmitDate;
	}
	public ArrayList<PaperInfo> getListPaper() {
		return listPaper;
	}
	/**
	 * The setters below only assign their argument, with no checking of range or format.
	 */
	public void setExamNo(String examNo) {
		ExamNo = examNo;
	}
	public void setTestingID(String testingID) {
		TestingID = testingID;
	}
	public void setTestingName(String testingName) {
		TestingName = testingName;
	}
	public void setCatalogName(String catalogName) {
		CatalogName = catalogName;
	}
	public void setBeginDate(String beginDate) {
		BeginDate = beginDate;
	}
	public void setEndDate(String endDate) {
		EndDate = endDate;
	}
	public void setBeginTime(String beginTime) {
		BeginTime = beginTime;
	}
	public void setEndTime(String endTime) {
		EndTime = endTime;
	}
	public void setWeek(String week) {
		Week = week;
	}
	public void setSubmitDate(String submitDate) {
		SubmitDate = submitDate;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public void setPassword(String password) {
		Password = password;
	}
	public void setExamUrl(String examUrl) {
		ExamUrl = examUrl;
	}
	public void setRelationCourseList(String relationCourseList) {
		RelationCourseList = relationCourseList;
	}
	public void setPassStatus(int passStatus) {
		PassStatus = passStatus;
	}
	public void setExamStatus(int examStatus) {
		ExamStatus = examStatus;
	}
	public void setExamScore(int examScore) {
		ExamScore = examScore;
	}
	public void setScore(int score) {
		Score = score;
	}
	public void setPassScore(int passScore) {
		PassScore = passScore;
	}
	public void setTimeLimit(int timeLimit) {
		TimeLimit = timeLimit;
	}
	public void setMinScore(int minScore) {
		MinScore = minScore;
	}
	public void setMaxScore(int maxScore) {
		MaxScore = maxScore;
	}
	public void setScoreFrom(int scoreFrom) {
		ScoreFrom = scoreFrom;
	}
	public void setPaperCount(int paperCount) {
		PaperCount = paperCount;
	}
	public void setAvailableTimes(int availableTimes) {
		AvailableTimes = availableTimes;
	}
	public void setReExamineTimes(int reExamineTimes) {
		ReExamineTimes = reExamineTimes;
	}
	public void setAllowReExamTimes(int allowReExamTimes) {
		AllowReExamTimes = allowReExamTimes;
	}
	public void setExamTimeLimitType(int examTimeLimitType) {
		ExamTimeLimitType = examTimeLimitType;
	}
	public void setReExamInterval(int reExamInterval) {
		ReExamInterval = reExamInterval;
	}
	public void setIsFixed(boolean isFixed) {
		IsFixed = isFixed;
	}
	public void setCanReExam(boolean canReExam) {
		CanReExam = canReExam;
	}
	public void setCanMobile(boolean canMobile) {
		CanMobile = canMobile;
	}
	public void setCanViewPaper(boolean canViewPaper) {
		CanViewPaper = canViewPaper;
	}
	public void setLastExamIntervalTime(long lastExamIntervalTime) {
		LastExamIntervalTime = lastExamIntervalTime;
	}
	/**
	 * PaperInfo is a non-static inner class, so each instance needs an enclosing EntityExam.
	 * Calling exam.getPaperInfoInstance() gives one without writing exam.new PaperInfo().
	 */
	public PaperInfo getPaperInfoInstance() {
		return new PaperInfo();
	}

	/** 试卷 */
	public class PaperInfo {

		/**
		 * PaperInfo has its own SubmitDate, Score and TimeLimit, separate from the exam fields of
		 * the same names.
		 */
		public String PaperID = "";
		public String PaperName = "";
		public String SubmitDate = "";
		public int OrderNum = 0;
		public int PaperScore = 0;
		public int PaperStatus = 0;
		public int Score = 0;
		public int TestingTimes = 0;
		public int TimeLimit = 0;

		public String getPaperName() {
			return PaperName;
		}
		public int getTimeLimit() {
			return TimeLimit;
		}
		public int getTestingTimes() {
			return TestingTimes;
		}
		public int getPaperStatus() {
			return PaperStatus;
		}
		public int getPaperScore() {
			return PaperScore;
		}
		public int getScore() {
			return Score;
		}
		public String getSubmitDate() {
			return SubmitDate;
		}
		public String getPaperID() {
			return PaperID;
		}
		/**
		 * OrderNum has a setter but no getter, so it is read as a field.
		 */
		public void setOrderNum(int orderNum) {
			OrderNum = orderNum;
		}
		public void setPaperID(String paperID) {
			PaperID = paperID;
		}
		public void setPaperName(String paperName) {
			PaperName = paperName;
		}
		public void setPaperScore(int paperScore) {
			PaperScore = paperScore;
		}
		public void setPaperStatus(int paperStatus) {
			PaperStatus = paperStatus;
		}
		public void setScore(int score) {
			Score = score;
		}
		public void setSubmitDate(String submitDate) {
			SubmitDate = submitDate;
		}
		public void setTestingTimes(int testingTimes) {
			TestingTimes = testingTimes;
		}
		public void setTimeLimit(int timeLimit) {
			TimeLimit = timeLimit;
		}
	}
}
