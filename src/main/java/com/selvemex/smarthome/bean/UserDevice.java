/*
 * Groups one device's id, location, region and a list of contained Device entries, which starts
 * empty. Unlike most types here it carries no status fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class UserDevice {
	public String id;
	public String location;
	public String region;
	public boolean type;//当前设备是不是网关
	public List<Device> innerDevices = new ArrayList<Device>();
	
	@Override
	public String toString() {
		return "UserDevice [id=" + id + ", location=" + location + ", region=" + region + ", type=" + type
				+ ", innerDevices=" + innerDevices + "]";
	}
	
}
