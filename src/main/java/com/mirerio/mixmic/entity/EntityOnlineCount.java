package com.mirerio.mixmic.entity;

/** 在线人数 */
public class EntityOnlineCount {

	public boolean IsReached = false;

}
