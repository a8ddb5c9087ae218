package com.mirerio.mixmic.entity;

/** 系统消息 */
public class EntitySystemMessage {

	public String Content = "";
	public String CreateDate = "";
	public String Creator = "";

	public String getContent() {
		return Content;
	}
	public String getCreateDate() {
		return CreateDate;
	}
	public String getCreator() {
		return Creator;
	}
}
