/*
 * Holds one document, read through getters only. There are no setters, so fields are assigned
 * directly. The names follow the course_document columns, with DownloadTimes and FileSize as ints
 * where the table uses TEXT.
 */
package com.mirerio.mixmic.entity;

/** 文档 */
public class EntityDocument {

	public String FileID = "";
	public String Subject = "";
	public String Description = "";
	public String FileType = "";
	public String FileUrl = "";
	public String PreviewImage = "";
	public String AddTime = "";
	public int DownloadTimes = 0;
	public int FileSize = 0;

	public String getAddTime() {
		return AddTime;
	}
	public int getDownloadTimes() {
		return DownloadTimes;
	}
	public String getFileID() {
		return FileID;
	}
	public int getFileSize() {
		return FileSize;
	}
	public String getFileType() {
		return FileType;
	}
	public String getFileUrl() {
		return FileUrl;
	}
	public String getPreviewImage() {
		return PreviewImage;
	}
	public String getSubject() {
		return Subject;
	}
	public String getDescription() {
		return Description;
	}
}
