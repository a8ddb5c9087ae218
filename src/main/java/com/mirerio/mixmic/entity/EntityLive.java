package com.mirerio.mixmic.entity;

/** 直播 */
public class EntityLive {

	public String VCID = "";
	public String VCName = "";
	public String StartDate = "";
	public String EndDate = "";
	public int VCStatus = 0;

}
