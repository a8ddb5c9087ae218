/*
 * Holds two score values as strings, not numbers. Both are "" by default.
 */
package com.mirerio.mixmic.entity;

/** 岗位积分 */
public class EntityCourseScore {

	public String ObtainScore = "";
	public String YearMaxScore = "";

}
