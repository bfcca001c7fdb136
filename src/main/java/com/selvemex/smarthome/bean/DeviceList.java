/*
 * Wraps a list of Device entries with the inherited code, errorCode and message, which toString
 * prints; obj is not printed.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class DeviceList extends ResponseData{
	public List<Device> lst = new ArrayList<Device>();

	@Override
	public String toString() {
		return "DeviceList [lst=" + lst + ", code=" + code + ", errorCode="
				+ errorCode + ", message=" + message + "]";
	}
	
	
}
