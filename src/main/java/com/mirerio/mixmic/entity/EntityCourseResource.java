/*
 * Holds one downloadable course resource, with a getter and setter for each field. The fields
 * follow the course_resource columns except CourseID. ResourceSize is an int and CanDownload a
 * boolean, where the table keeps both as TEXT.
 */
package com.mirerio.mixmic.entity;

/** 课程资料 */
public class EntityCourseResource {

	public String ResourceID = "";
	public String ResourceName = "";
	public String Extension = "";
	public String FileUrl = "";
	public int ResourceSize = 0;
	public boolean CanDownload = false;

	/**
	 * Boolean getters use the "is" prefix, so the getter for CanDownload is isCanDownload.
	 */
	public boolean isCanDownload() {
		return CanDownload;
	}
	public String getExtension() {
		return Extension;
	}
	public String getFileUrl() {
		return FileUrl;
	}
	public String getResourceID() {
		return ResourceID;
	}
	public String getResourceName() {
		return ResourceName;
	}
	public int getResourceSize() {
		return ResourceSize;
	}
	public void setCanDownload(boolean canDownload) {
		CanDownload = canDownload;
	}
	public void setExtension(String extension) {
		Extension = extension;
	}
	public void setFileUrl(String fileUrl) {
		FileUrl = fileUrl;
	}
	public void setResourceID(String resourceID) {
		ResourceID = resourceID;
	}
	public void setResourceName(String resourceName) {
		ResourceName = resourceName;
	}
	public void setResourceSize(int resourceSize) {
		ResourceSize = resourceSize;
	}
}
