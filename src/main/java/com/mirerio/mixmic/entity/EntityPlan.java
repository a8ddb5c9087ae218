package com.mirerio.mixmic.entity;

/** 计划 */
public class EntityPlan {
}
