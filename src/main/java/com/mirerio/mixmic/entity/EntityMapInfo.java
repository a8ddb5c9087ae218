/*
 * Holds a study plan's details in public fields; strings start empty, Progress starts at 0 and
 * both flags start false.
 */
package com.mirerio.mixmic.entity;

/**
 * Map Info
 * 
 */
public class EntityMapInfo {	
	
	public String Creator = "";//创建者        
	public String PlanID = "";
	public String BatchID = "";
	public String PlanName = "";
	public String Description = "";
	public String TargetGroup = "";
    public String Target = "";
	public String BeginDate = "";
	public String EndDate = "";
	public int Progress = 0;//进度百分比    
	public boolean IsAllow = false;
	public boolean CanContinue = false;	
}
