/*
 * Holds one course catalog entry: its ID, name, parent ID, order number, level and picture URL, as
 * public fields that also have getters and setters. Until they are assigned, the strings hold
 * empty text and the ints hold 0, so no field starts out null.
 */
package com.mirerio.mixmic.entity;

public class EntityCourseCatalog {

	public String CatalogID = "";
	public String CatalogName= "";
	public String ParentID= "";
	public int OrderNum= 0;
	public int LevelID= 0;
	public String PictureUrl= "";
	
	public String getPictureUrl() {
		return PictureUrl;
	}
	public void setPictureUrl(String pictureUrl) {
		PictureUrl = pictureUrl;
	}
	public String getCatalogID() {
		return CatalogID;
	}
	public void setCatalogID(String catalogID) {
		CatalogID = catalogID;
	}
	public String getCatalogName() {
		return CatalogName;
	}
	public void setCatalogName(String catalogName) {
		CatalogName = catalogName;
	}
	public String getParentID() {
		return ParentID;
	}
	public void setParentID(String parentID) {
		ParentID = parentID;
	}
	public int getOrderNum() {
		return OrderNum;
	}
	public void setOrderNum(int orderNum) {
		OrderNum = orderNum;
	}
	public int getLevelID() {
		return LevelID;
	}
	public void setLevelID(int levelID) {
		LevelID = levelID;
	}
	 
}
