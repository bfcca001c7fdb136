/*
 * A named pattern with a description, and its param map starts empty.
 */
package com.selvemex.smarthome.page.device.bean;

import java.util.HashMap;
import java.util.Map;

public class PattenItem {

	public String name;
	
	public String desc;
	
	public Map<String, String> param;
	
	public PattenItem() {
		param = new HashMap();
	}

}
