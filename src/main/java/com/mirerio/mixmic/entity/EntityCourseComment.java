/*
 * Holds a course's comment summary: whether any comments exist, the average score, and an entry
 * list that starts empty rather than null.
 */
package com.mirerio.mixmic.entity;

import java.util.ArrayList;

/** 课程评论汇总 */
public class EntityCourseComment {

	public boolean HasComment = false;
	public double CommentAvgScore = 0;
	public ArrayList<EntityCourseCommentInfo> listCommentInfo = new ArrayList<EntityCourseCommentInfo>();

}
