/*
 * Describes an upgrade with a flag, the new version, an MD5 string, a download URL and a
 * description, plus the response status fields.
 */
package com.selvemex.smarthome.bean;

/**
 * 升级信息
 * 
 */
public class UpgradeInfo extends ResponseData {
	public boolean flag = false;
	public String newVersion ;
	public String md5;
	public String downloadURL;
	public String description;
	@Override
	public String toString() {
		return "UpgradeInfo [flag=" + flag + ", newVersion=" + newVersion + ", md5=" + md5
				+ ", downloadURL=" + downloadURL + ", description=" + description + ", code=" + code + ", errorCode="
				+ errorCode + ", message=" + message + "]";
	}
	
}
