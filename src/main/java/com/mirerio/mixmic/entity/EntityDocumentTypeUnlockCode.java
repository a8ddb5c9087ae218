/*
 * Pairs a member ID with an unlocked type ID, the same two columns as document_unlockcode_record.
 */
package com.mirerio.mixmic.entity;

/** 已解锁的文档分类 */
public class EntityDocumentTypeUnlockCode {

	public String MemberID = "";
	public String TypeID = "";

	public void setMemberID(String memberID) {
		MemberID = memberID;
	}
	public void setTypeID(String typeID) {
		TypeID = typeID;
	}
}
