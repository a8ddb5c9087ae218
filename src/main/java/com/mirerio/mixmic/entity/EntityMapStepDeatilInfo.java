package com.mirerio.mixmic.entity;

/** 学习地图任务 */
public class EntityMapStepDeatilInfo {

	public String TaskID = "";
	public String TaskName = "";
	public String BeginDate = "";
	public String EndDate = "";
	public int Status = 0;
	public int DetailType = 0;
	public int StudyType = 0;
	public int Score = 0;

}
