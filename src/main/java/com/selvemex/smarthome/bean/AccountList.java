/*
 * Carries a list of Account entries alongside the code, errorCode and message fields inherited
 * from ResponseData.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class AccountList extends ResponseData{
	public List<Account> accounts = new ArrayList<Account>();
	

	@Override
	public String toString() {
		return "AccountList [accounts=" + accounts + ", code=" + code
				+ ", errorCode=" + errorCode + ", message=" + message + "]";
	}

	
	
}
