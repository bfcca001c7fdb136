/*
 * A pattern parameter with a name, a type string and an array of enum values.
 */
package com.selvemex.smarthome.page.device.bean;

public class PattenItemParam {

	public String name;
	
	public String type;
	
	public String[] enumArray;
}
