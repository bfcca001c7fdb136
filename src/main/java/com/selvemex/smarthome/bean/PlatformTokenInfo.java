/*
 * Holds the access and refresh tokens for one platform and user id, with two long time values and
 * the inherited status fields.
 */
package com.selvemex.smarthome.bean;

public class PlatformTokenInfo extends ResponseData {
	public String platform;
	public String accessToken;
	public String userid;
	public String refreshToken;
	public long time;
	public long expiresTime;
	
	@Override
	public String toString() {
		// Omits the inherited status fields.
		return "PlatformTokenInfo [platform=" + platform + ", accessToken=" + accessToken + ", userid=" + userid
				+ ", refreshToken=" + refreshToken + ", time=" + time + ", expiresTime=" + expiresTime + "]";
	}
	
}
