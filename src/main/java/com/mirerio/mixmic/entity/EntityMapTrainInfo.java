package com.mirerio.mixmic.entity;

import java.util.ArrayList;

/** 培训计划详情 */
public class EntityMapTrainInfo {

	public String PlanName = "";
	public String Description = "";
	public String EndDate = "";
	public int Progress = 0;
	public ArrayList<EntityMapStepDeatilInfo> listDetail = new ArrayList<EntityMapStepDeatilInfo>();

}
