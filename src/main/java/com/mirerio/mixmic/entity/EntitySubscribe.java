package com.mirerio.mixmic.entity;

/** 订阅分类 */
public class EntitySubscribe {

	public String CatalogID = "";
	public String CatalogName = "";
	public String ParentID = "";
	public int OrderNum = 0;
	public int LevelID = 0;
	public int Type = 0;

}
