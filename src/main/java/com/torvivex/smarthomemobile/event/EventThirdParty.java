/*
 * Parses a third-party service notification and tests for a tokenInvalid action from the provider
 * named jd; both comparisons ignore case. The time, sn, descption, action and name keys must all
 * be present, or the failure is logged with the raw detail.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;

import com.selvemex.smarthome.log.Logger;

import org.json.JSONObject;

public class EventThirdParty extends UIEvent {
	
	public static void handleEvent(Context ctx, String detail) {
    	try {
    		
			// 第三方服务过期
			
			JSONObject json = new JSONObject(detail);
			
			final String time = json.getString("time");
			final String sn = json.getString("sn");
			final String description = json.getString("descption");
			final String action = json.getString("action");
			String tpName = json.getString("name");
			
			if (action.equalsIgnoreCase("tokenInvalid")) {
				if (tpName.equalsIgnoreCase("jd")) {
					// 京东智能家居
					
				}
			}
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_THIRDPARTY): ", "detail = " + detail, e);
		}
    }

}
