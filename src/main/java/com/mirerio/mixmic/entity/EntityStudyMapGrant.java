package com.mirerio.mixmic.entity;

/** 授权及自定义任务 */
public class EntityStudyMapGrant {

	public String TaskID = "";
	public String TaskName = "";
	public String Creator = "";
	public String BeginDate = "";
	public String EndDate = "";
	public int Status = 0;
	public int DetailType = 0;
	public int StudyType = 0;

}
