/*
 * Holds a bound account record: account id, type and type value, linked account, owner number and
 * creation time, plus inherited response fields.
 */
package com.selvemex.smarthome.bean;

/**
 * 绑定账号信息
 */
public class GHAccount extends ResponseData {

	// 账号ID
	public String accountid;
	// 账号类型
	public String type;
	// 类型值
	public String typeval;
	// 关联账号
	public String accId;
	// 业主编号
	public String custCode;
	// 创建时间
	public String createtime;
	
	
	@Override
	public String toString() {
		// Prints the inherited code, errorCode and message but not obj.
		return "GHAccount [accountid=" + accountid + ", type=" + type
				+ ", typeval=" + typeval + ", accId=" + accId + ", custCode="
				+ custCode + ", createtime=" + createtime + ", code=" + code
				+ ", errorCode=" + errorCode + ", message=" + message + "]";
	}
	
}
