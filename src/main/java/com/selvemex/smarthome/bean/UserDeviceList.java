/*
 * Wraps a list of UserDevice entries, which starts empty, with the inherited status fields; its
 * text form also prints obj.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class UserDeviceList extends ResponseData {
	
	public List<UserDevice> lst = new ArrayList<UserDevice>();

	@Override
	public String toString() {
		return "UserDeviceList [lst=" + lst + ", code=" + code + ", errorCode=" + errorCode + ", message=" + message
				+ ", obj=" + obj + "]";
	}


}
