/*
 * Wraps a list of Market products with the inherited response fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品列表
 */
public class MarketList extends ResponseData{

	/**
	 * Starts empty, not null.
	 */
	public List<Market> lst = new ArrayList<Market>();


	@Override
	public String toString() {
		return "MarketList [lst=" + lst + ", code=" + code + ", errorCode="
				+ errorCode + ", message=" + message + "]";
	}


}
