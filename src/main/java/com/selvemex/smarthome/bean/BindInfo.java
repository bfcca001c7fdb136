/*
 * Holds two flags, bindFlag and syncCloudFlag, both false by default and printed by toString.
 */
package com.selvemex.smarthome.bean;

public class BindInfo {
	public boolean bindFlag = false;
	public boolean syncCloudFlag = false;
	@Override
	public String toString() {
		return "BindInfo [bindFlag=" + bindFlag + ", syncCloudFlag="
				+ syncCloudFlag + "]";
	}



}
