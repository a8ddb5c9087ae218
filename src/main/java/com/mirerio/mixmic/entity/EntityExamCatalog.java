package com.mirerio.mixmic.entity;

/** 考试分类 */
public class EntityExamCatalog {

	public String CatalogID = "";
	public String CatalogName = "";
	public String ParentID = "";
	public int LevelID = 0;
	public int ExamCount = 0;

}
