/*
 * Carries one page of device entries with its paging counters and the inherited status fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class NewDeviceList extends ResponseData {
	public int pageNo;
	public int pageSize;
	public int totalPage;
	public int total;
	/**
	 * Starts empty rather than null, so callers can iterate or add without a null check.
	 */
	public List<NewDevice> lst = new ArrayList<NewDevice>();
	
	@Override
	public String toString() {
		return "DeviceAppsList [pageNo=" + pageNo + ", pageSize=" + pageSize + ", totalPage=" + totalPage + ", total="
				+ total + ", lst=" + lst + ", code=" + code + ", errorCode=" + errorCode + ", message=" + message + "]";
	}
	
}
