package com.mirerio.mixmic.entity;

/** 学习地图 */
public class EntityStudyMap {
}
