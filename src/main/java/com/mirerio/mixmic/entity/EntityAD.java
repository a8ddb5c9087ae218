/*
 * Holds one home-page ad in public fields that default to "" or 0, with a getter and setter for
 * most fields. The field names follow the mix_ad columns. That table stores every field as TEXT,
 * while Type and OrderNum are ints here.
 */
package com.mirerio.mixmic.entity;

/** 首页广告 */
public class EntityAD {

	public String ADID = "";
	public String Title = "";
	public String Content = "";
	public String Source = "";
	public String AddTime = "";
	public String Picture = "";
	public int Type = 0;
	public int OrderNum = 0;
	/**
	 * BatchID has a setter but no getter, and the mix_ad table has no BatchID column.
	 */
	public String BatchID = "";

	public String getADID() {
		return ADID;
	}
	public String getAddTime() {
		return AddTime;
	}
	public String getContent() {
		return Content;
	}
	public int getOrderNum() {
		return OrderNum;
	}
	public String getPicture() {
		return Picture;
	}
	public String getSource() {
		return Source;
	}
	public String getTitle() {
		return Title;
	}
	public int getType() {
		return Type;
	}
	public void setADID(String aDID) {
		ADID = aDID;
	}
	public void setAddTime(String addTime) {
		AddTime = addTime;
	}
	public void setContent(String content) {
		Content = content;
	}
	public void setOrderNum(int orderNum) {
		OrderNum = orderNum;
	}
	public void setPicture(String picture) {
		Picture = picture;
	}
	public void setSource(String source) {
		Source = source;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public void setType(int type) {
		Type = type;
	}
	public void setBatchID(String batchID) {
		BatchID = batchID;
	}
}
