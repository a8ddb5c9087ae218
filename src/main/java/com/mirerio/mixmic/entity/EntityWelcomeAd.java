package com.mirerio.mixmic.entity;

/** 欢迎页广告 */
public class EntityWelcomeAd {

	public String Picture = "";
	public String Url = "";

}
