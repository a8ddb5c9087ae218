/*
 * Holds one comment: its score, text, author name, time and header image URL, all defaulting to 0
 * or "".
 */
package com.mirerio.mixmic.entity;

/** 课程评论条目 */
public class EntityCourseCommentInfo {

	public int Score = 0;
	public String Comment = "";
	public String RealName = "";
	public String AddTime = "";
	public String HeaderUrl = "";

}
