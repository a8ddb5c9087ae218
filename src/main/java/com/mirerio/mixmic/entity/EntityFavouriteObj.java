package com.mirerio.mixmic.entity;

/** 收藏 */
public class EntityFavouriteObj {

	public String FavoriteID = "";
	public String KeyID = "";
	public String Title = "";
	public String Picture = "";
	public String CreateDate = "";
	public int FavoriteType = 0;
	public CourseInfo courseInfo = null;

	public String getKeyID() {
		return KeyID;
	}
	public String getFavoriteID() {
		return FavoriteID;
	}
	public CourseInfo getCourseInfo() {
		return courseInfo;
	}
	public String getTitle() {
		return Title;
	}
	public String getPicture() {
		return Picture;
	}
	public void setCourseInfo(CourseInfo courseInfo) {
		this.courseInfo = courseInfo;
	}
	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}
	public void setFavoriteID(String favoriteID) {
		FavoriteID = favoriteID;
	}
	public void setFavoriteType(int favoriteType) {
		FavoriteType = favoriteType;
	}
	public void setKeyID(String keyID) {
		KeyID = keyID;
	}
	public void setPicture(String picture) {
		Picture = picture;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public CourseInfo getCourseInfoInstance() {
		return new CourseInfo();
	}

	/** 收藏的课程信息 */
	public class CourseInfo {

		public String AddTime = "";
		public double CommentAvgScore = 0;
		public int IsLastest = 0;
		public int IsRecommend = 0;
		public int Progress = 0;
		public int StudyCount = 0;
		public boolean SupportMobile = false;

		public String getAddTime() {
			return AddTime;
		}
		public double getCommentAvgScore() {
			return CommentAvgScore;
		}
		public int getIsLastest() {
			return IsLastest;
		}
		public int getIsRecommend() {
			return IsRecommend;
		}
		public int getProgress() {
			return Progress;
		}
		public int getStudyCount() {
			return StudyCount;
		}
		public void setAddTime(String addTime) {
			AddTime = addTime;
		}
		public void setCommentAvgScore(double commentAvgScore) {
			CommentAvgScore = commentAvgScore;
		}
		public void setIsLastest(int isLastest) {
			IsLastest = isLastest;
		}
		public void setIsRecommend(int isRecommend) {
			IsRecommend = isRecommend;
		}
		public void setProgress(int progress) {
			Progress = progress;
		}
		public void setStudyCount(int studyCount) {
			StudyCount = studyCount;
		}
		public void setSupportMobile(boolean supportMobile) {
			SupportMobile = supportMobile;
		}
	}
}
