/*
 * Holds a process-wide map from phone number to nickname. cacheFamilys fills it on a new
 * background thread from SmartHomeClient.getAccounts, and getNick reads it, returning null for
 * unknown numbers. Entries are only added or overwritten, never removed.
 */
package com.torvivex.smarthomemobile.cache;

import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.Account;
import com.selvemex.smarthome.bean.AccountList;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyCache {
	private static final String TAG = FamilyCache.class.getSimpleName();
	private static Map<String,String> familys = Collections.synchronizedMap(new HashMap<String,String>());
	
	public static String getNick(String mobile) {
		return familys.get(mobile);
	}
	
	/**
	 * Returns false in every case. An exception stops the loop but keeps the entries already put.
	 */
	public static boolean updateCache(List<Account> accounts) {
		try {
			for(int i = 0;i < accounts.size();i++) {
				familys.put(accounts.get(i).phoneNumber, accounts.get(i).nickname);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static void cacheFamilys() {
		new Thread(){
			public void run() {
				try {
					AccountList responseData = SmartHomeClient.getAccounts();
					if(responseData != null) {
						if(responseData.code == 0) {
							if(responseData.accounts != null) {
								updateCache(responseData.accounts);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}
}
