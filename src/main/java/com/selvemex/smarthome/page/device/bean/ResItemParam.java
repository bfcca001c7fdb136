/*
 * A resource parameter with a name, a pattern and a property, and its string map starts empty.
 */
package com.selvemex.smarthome.page.device.bean;

import java.util.HashMap;
import java.util.Map;

public class ResItemParam {

	public String name;
	
	public String patten;
	
	public String property;
	
	public Map<String, String> param;
	
	public ResItemParam() {
		param = new HashMap();
	}
}
