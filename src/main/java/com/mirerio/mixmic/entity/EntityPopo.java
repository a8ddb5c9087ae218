package com.mirerio.mixmic.entity;

/** 气泡提醒 */
public class EntityPopo {

	public String Type = "";
	public String BubbleID = "";
	public String Content = "";
	public String BatchID = "";
	public String Creator = "";
	public String Icon = "";
	public String ButtonText = "";
	public String Title = "";
	public String Summary = "";
	public String BulletinTitle = "";
	public String Source = "";
	public String AddTime = "";

}
