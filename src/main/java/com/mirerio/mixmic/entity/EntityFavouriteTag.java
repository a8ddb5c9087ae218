package com.mirerio.mixmic.entity;

/** 收藏标签 */
public class EntityFavouriteTag {

	public String TagID = "";
	public String TagName = "";

	public String getTagID() {
		return TagID;
	}
	public String getTagName() {
		return TagName;
	}
	public void setTagID(String tagID) {
		TagID = tagID;
	}
	public void setTagName(String tagName) {
		TagName = tagName;
	}
}
