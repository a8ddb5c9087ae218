package com.mirerio.mixmic.entity;

/** 学习地图阶段条件 */
public class EntityMapStepInfoCondition {

	public String Name = "";
	public int IsCompleted = 0;

}
