/*
 * Holds a gateway's serial number, name, int status, manufacturer and model, plus inherited
 * response fields, all printed by toString.
 */
package com.selvemex.smarthome.bean;

/**
 * 网关信息
 */

public class GateWayInfo extends ResponseData{
	//sn
	public String sn;
	//网关名字
	public String name;
	//状态
	public int status;
	//厂商名称
	public String manufacturer;
	//模型号
	public String model;



	@Override
	public String toString() {
		return "GateWayInfo [sn=" + sn + ", name=" + name + ", status="
				+ status + ", manufacturer=" + manufacturer + ", model=" + model
				+ ", code=" + code + ", errorCode=" + errorCode + ", message="
				+ message + ", obj=" + obj + "]";
	}
	
	

}
