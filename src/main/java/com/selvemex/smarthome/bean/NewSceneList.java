/*
 * Carries one page of scene entries with page number, page size, page count and total count,
 * alongside the inherited status fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class NewSceneList extends ResponseData {
	public int pageNo;
	public int pageSize;
	public int totalPage;
	public int total;
	/**
	 * Starts as an empty list, so a response with no scenes still yields a usable list.
	 */
	public List<NewScene> lst = new ArrayList<NewScene>();
	
	@Override
	public String toString() {
		return "ScenesList [pageNo=" + pageNo + ", pageSize=" + pageSize + ", totalPage=" + totalPage + ", total="
				+ total + ", lst=" + lst + ", code=" + code + ", errorCode=" + errorCode + ", message=" + message + "]";
	}
	
}
