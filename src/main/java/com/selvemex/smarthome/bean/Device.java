/*
 * Describes one device: its identity, location, online flag, service URL, type array, platform
 * details, network identifiers, attached access devices and resources. Unlike the list and info
 * beans, it does not extend ResponseData.
 */
package com.selvemex.smarthome.bean;

import java.util.Arrays;

public class Device{
	public String id;
	public String name;
	public String location;
	public String iconURL;
	public boolean online;
	public String version;
	public String serviceURL;
	/**
	 * C-style array declaration, the same as String[] type.
	 */
	public String type[];
	public String deviceType;
	public String appId;
	public String appVersion;
	public String accessType;
	public String platform_manufacturerName;
	public String platform_manufacturerURL;
	public String platform_modelNumber;
	public String platform_osVersion;
	public String platform_hardwareVersion;
	public String platform_firmwareVersion;
	public String platform_supportURL;
	public String platform_manufactureDate;
	public String platform_platformID;
	public String platform_systemTime;
	public String platform_platformVersion;
	public String region;
	public String sn;
	public String mac;
	public AccessDevice[] accessDevices;
	public String privateData;
	public DeviceResource resources[];
	/**
	 * Explicit no-argument constructor; all fields keep their defaults, so online is false and
	 * every array is null.
	 */
	public Device() {
	}
	
	@Override
	public String toString() {
		// Prints only platform_manufacturerName among the platform_ fields; the arrays go through
		// Arrays.toString, which renders a null array as "null".
		return "Device{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", location='" + location + '\'' +
				", iconURL='" + iconURL + '\'' +
				", online=" + online +
				", version='" + version + '\'' +
				", serviceURL='" + serviceURL + '\'' +
				", type=" + Arrays.toString(type) +
				", deviceType='" + deviceType + '\'' +
				", appId='" + appId + '\'' +
				", appVersion='" + appVersion + '\'' +
				", accessType='" + accessType + '\'' +
				", platform_manufacturerName='" + platform_manufacturerName + '\'' +
				", region='" + region + '\'' +
				", sn='" + sn + '\'' +
				", mac='" + mac + '\'' +
				", accessDevices=" + Arrays.toString(accessDevices) +
				", privateData='" + privateData + '\'' +
				", resources=" + Arrays.toString(resources) +
				'}';
	}
}
