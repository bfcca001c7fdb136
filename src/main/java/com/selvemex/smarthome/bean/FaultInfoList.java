/*
 * Holds one page of FaultInfo records along with paging counters and the inherited response
 * fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class FaultInfoList extends ResponseData{

	public int pageNo;
	public int pageSize;
	public int totalPage;
	public int total;
	public List<FaultInfo> fInfos = new ArrayList<FaultInfo>();
	/**
	 * No-argument constructor; the paging ints start at 0 and fInfos starts as an empty list.
	 */
	public FaultInfoList() {}

	@Override
	public String toString() {
		return "FaultInfoList{" +
				"pageNo=" + pageNo +
				", pageSize=" + pageSize +
				", totalPage=" + totalPage +
				", total=" + total +
				", fInfos=" + fInfos +
				", code=" + code +
				", errorCode='" + errorCode + '\'' +
				", message='" + message + '\'' +
				", obj=" + obj +
				'}';
	}
}
