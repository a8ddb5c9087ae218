/*
 * Holds one document category node, linked to its parent by ParentDocumentID and placed by
 * LevelID. Every field has a setter, but only LevelID has a getter, so the other fields are read
 * directly.
 */
package com.mirerio.mixmic.entity;

/** 文档分类 */
public class EntityDocumentCatalog {

	public String DocumentID = "";
	public String ParentDocumentID = "";
	public String Subject = "";
	public String AccessCode = "";
	public int LevelID = 0;

	public int getLevelID() {
		return LevelID;
	}
	public void setAccessCode(String accessCode) {
		AccessCode = accessCode;
	}
	public void setDocumentID(String documentID) {
		DocumentID = documentID;
	}
	public void setLevelID(int levelID) {
		LevelID = levelID;
	}
	public void setParentDocumentID(String parentDocumentID) {
		ParentDocumentID = parentDocumentID;
	}
	public void setSubject(String subject) {
		Subject = subject;
	}
}
