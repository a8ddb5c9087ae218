package com.mirerio.mixmic.entity;

/** 版本信息 */
public class EntityVersionInfo {

	public boolean IsForceUpdate = false;
	public boolean IsLatest = false;
	public String LatestVersion = "";
	public String UpdateInfo = "";
	public String DownloadUrl = "";

}
