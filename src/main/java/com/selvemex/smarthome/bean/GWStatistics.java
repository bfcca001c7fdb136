/*
 * Holds gateway device counts as online and total pairs for virtual, Wi-Fi, Zigbee and Bluetooth
 * devices, plus inherited response fields.
 */
package com.selvemex.smarthome.bean;

/**
 * 网关统计信息
 */
public class GWStatistics extends ResponseData {
	//已在线虚拟设备数量
	public int onlineVpn;
	//虚拟设备总数量
	public int totalVpn;
	//已在线wifi设备数量
	public int onlineWifi;
	//wifi设备总数量
	public int totalWifi;
	//已在线zigbee设备数量
	public int onlineZigbee;
	//zigbeee设备总数量
	public int totalZigbee;
	//已在线蓝牙设备数量
	public int onlineBluetooth;
	//蓝牙设备总数量
	public int totalBluetooth;
	
	
	@Override
	public String toString() {
		// Prints all eight counts and all inherited fields, obj included; no sums or ratios are
		// derived.
		return "GWStatistics [onlineVpn=" + onlineVpn + ", totalVpn="
				+ totalVpn + ", onlineWifi=" + onlineWifi + ", totalWifi="
				+ totalWifi + ", onlineZigbee=" + onlineZigbee + ", totalZigbee="
				+ totalZigbee + ", onlineBluetooth=" + onlineBluetooth 
				+ ", totalBluetooth=" + totalBluetooth + ", code=" + code
				+ ", errorCode=" + errorCode + ", message=" + message
				+ ", obj=" + obj + "]";
	}
	
	
}
