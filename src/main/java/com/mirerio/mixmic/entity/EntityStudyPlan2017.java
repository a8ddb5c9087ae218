package com.mirerio.mixmic.entity;

/** 学习计划(2017) */
public class EntityStudyPlan2017 {

	public String PlanID = "";
	public String BatchID = "";
	public String PlanName = "";
	public String BeginDate = "";
	public String EndDate = "";
	public String CurrentStatus = "";
	public String CurrentStep = "";
	public int Progress = 0;
	public int InCompletedCount = 0;

}
