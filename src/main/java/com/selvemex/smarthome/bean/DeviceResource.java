/*
 * Describes one device resource by type, href, action, function description and ins.
 */
package com.selvemex.smarthome.bean;

public class DeviceResource{
	public String type;
	public String href;
	public String action;
	public String tagFuncDesc;
	/**
	 * Defaults to -1 rather than Java's int default of 0.
	 */
	public int ins = -1;

	@Override
	public String toString() {
		return "DeviceResource{" +
				"type='" + type + '\'' +
				", href='" + href + '\'' +
				", action='" + action + '\'' +
				", tagFuncDesc='" + tagFuncDesc + '\'' +
				", ins=" + ins +
				'}';
	}
}
