/*
 * Holds one device entry with its app, category, manufacturer, icon and app-file details, plus the
 * status fields inherited from ResponseData. All fields are public and mutable with no validation.
 * Numeric ids and status are ints that read 0 when unset, and the three timestamps are kept as
 * unparsed strings.
 */
package com.selvemex.smarthome.bean;

public class NewDevice extends ResponseData {
	public String appId;
	public String name;
	public String description;
	public String guideURL;
	public String serviceURL;
	public String provider;
	public int categoryId;
	public String categoryName;
	public int manufacturerId;
	public String manufacturer;
	public String accessType;
	public String deviceModle;
	public String deviceType;
	public int iconFileId;
	public String iconURL;
	public int appFileId;
	public String appFileUrl;
	public String appVersion;
	public String appVersionDesc;
	public int status;
	public String reviewTime;
	public String createTime;
	public String updateTime;
	
	@Override
	public String toString() {
		// The text covers every field declared here plus the inherited code, errorCode and
		// message, but leaves out obj.
		return "NewDevice [appId=" + appId + ", name=" + name + ", description=" + description + ", guideURL="
				+ guideURL + ", serviceURL=" + serviceURL + ", provider=" + provider + ", categoryId=" + categoryId
				+ ", categoryName=" + categoryName + ", manufacturerId=" + manufacturerId + ", manufacturer=" + manufacturer
				+ ", accessType=" + accessType + ", deviceModle=" + deviceModle + ", deviceType=" + deviceType
				+ ", iconFileId=" + iconFileId + ", iconURL=" + iconURL + ", appFileId=" + appFileId + ", appFileUrl="
				+ appFileUrl + ", appVersion=" + appVersion + ", appVersionDesc=" + appVersionDesc + ", status=" + status
				+ ", reviewTime=" + reviewTime + ", createTime=" + createTime + ", updateTime=" + updateTime + ", code="
				+ code + ", errorCode=" + errorCode + ", message=" + message + "]";
	}
	
}
