/*
 * A response carrying a list of changed strings and a list of device index maps.
 */
package com.selvemex.smarthome.page.device.bean;

import com.selvemex.smarthome.bean.ResponseData;

import java.util.List;
import java.util.Map;

public class DeviceIndexList extends ResponseData{

	public List<String> changedList;
	
	public List<Map> deviceIndexList;
	
}
