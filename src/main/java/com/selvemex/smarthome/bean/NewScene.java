/*
 * Holds one scene entry with its names, descriptions, icon, app file and size, video file, index
 * and version, plus a review status and timestamps kept as strings.
 */
package com.selvemex.smarthome.bean;

public class NewScene extends ResponseData {
	public String sceneId;
	public String sceneName;
	public String sceneShortDescription;
	public String sceneLongDescription;
	public int iconFileId;
	public String sceneIndex;
	public String sceneVersion;
	public String iconUrl;
	public int appFileId;
	public String appFileUrl;
	public int appFileSize;
	public int videoFileId;
	public String videoFileUrl;
	public int status;
	public String reviewTime;
	public String createTime;
	public String updateTime;
	
	@Override
	public String toString() {
		// Unlike most response types here, this text prints none of the inherited fields (code,
		// errorCode, message, obj).
		return "Scenes [sceneId=" + sceneId + ", sceneName=" + sceneName + ", sceneShortDescription="
				+ sceneShortDescription + ", sceneLongDescription=" + sceneLongDescription + ", iconFileId=" + iconFileId
				+ ", sceneIndex=" + sceneIndex + ", sceneVersion=" + sceneVersion + ", iconUrl=" + iconUrl
				+ ", appFileId=" + appFileId + ", appFileUrl=" + appFileUrl + ", appFileSize=" + appFileSize
				+ ", videoFileId=" + videoFileId + ", videoFileUrl=" + videoFileUrl + ", status=" + status
				+ ", reviewTime=" + reviewTime + ", createTime=" + createTime + ", updateTime=" + updateTime + "]";
	}
	
}
