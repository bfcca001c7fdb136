/*
 * Holds one scene's id, name, short and long descriptions, icon and service URLs and version, all
 * as strings, plus the inherited status fields. Its text form includes code, errorCode and message
 * but not obj.
 */
package com.selvemex.smarthome.bean;

public class Scene extends ResponseData {

	public String id;
	public String name;
	public String shortDescription;
	public String longDescription;
	public String iconURL;
	public String serviceURL;
	public String version;
	
	@Override
	public String toString() {
		return "Scene [id=" + id + ", name=" + name + ", shortDescription=" + shortDescription + ", longDescription="
				+ longDescription + ", iconURL=" + iconURL + ", serviceURL=" + serviceURL + ", version=" + version
				+ ", code=" + code + ", errorCode=" + errorCode + ", message=" + message + "]";
	}

}
