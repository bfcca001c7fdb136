/*
 * A resource entry with a name, a type (rt) and a pattern name, and its param map starts empty.
 */
package com.selvemex.smarthome.page.device.bean;

import java.util.HashMap;
import java.util.Map;

public class ResItem {

	public String name;
	
	public String rt;
	
	public Map<String, String> param;
	
	public String patten;
	
	public ResItem() {
		param = new HashMap();
	}
}
