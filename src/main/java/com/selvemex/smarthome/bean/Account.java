/*
 * Holds one account's phone number, nickname, icon URL, remote status and isSelf flag; toString
 * prints all five.
 */
package com.selvemex.smarthome.bean;

public class Account{
	public String phoneNumber;
	public String nickname;
	public String iconURL;
	public int  remoteStatus;
	public boolean isSelf = false;

	@Override
	public String toString() {
		return "Account [phoneNumber=" + phoneNumber + ", nickname=" + nickname
				+ ", iconURL=" + iconURL + ", remoteStatus=" + remoteStatus
				+ ", isSelf=" + isSelf + "]";
	}
	
	
	
}
