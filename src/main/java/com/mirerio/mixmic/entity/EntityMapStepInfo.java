package com.mirerio.mixmic.entity;

import java.util.ArrayList;

/** 学习地图阶段 */
public class EntityMapStepInfo {

	public String StepName = "";
	public String EndDate = "";
	public int IsOpen = 0;
	public boolean IsCurrentStep = false;
	public ArrayList<EntityMapStepDeatilInfo> listDetail = new ArrayList<EntityMapStepDeatilInfo>();
	public ArrayList<EntityMapStepInfoCondition> listOpenCondition = new ArrayList<EntityMapStepInfoCondition>();
	public ArrayList<EntityMapStepInfoCondition> listCompletedCondition = new ArrayList<EntityMapStepInfoCondition>();

}
