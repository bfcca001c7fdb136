/*
 * Holds an access device's id and name and prints both in toString.
 */
package com.selvemex.smarthome.bean;

public class AccessDevice {
	public String id;
	public String name;
	@Override
	public String toString() {
		return "AccessDevice [id=" + id + ", name=" + name + "]";
	}
}
