/*
 * Pairs a phone number with its encrypted form, plus the inherited response fields.
 */
package com.selvemex.smarthome.bean;

/**
 * 加密手机号
 */
public class EncryptPhone extends ResponseData {
	//手机号
	public String phoneNum;
	//加密后手机号
	public String encryptStr;
	
	
	@Override
	public String toString() {
		// Labels its output Encrypt, not EncryptPhone.
		return "Encrypt [phoneNum=" + phoneNum + ", encryptStr=" + encryptStr
				+ ", code=" + code + ", errorCode=" + errorCode + ", message="
				+ message + "]";
	}
	

}
