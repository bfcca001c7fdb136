/*
 * Parses a boot event and only requires that time, sn, descption and action exist; nothing is
 * shown or stored, and bad JSON or a missing key is logged to both Log and Logger.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;
import android.util.Log;

import com.selvemex.smarthome.log.Logger;

import org.json.JSONObject;

public class EventBoot extends UIEvent {
	
	public static void handleEvent(Context context, String detail) {		
		try {
			JSONObject jo = new JSONObject(detail);						
			jo.getString("time");
			jo.getString("sn");
			jo.getString("descption");
			jo.getString("action");
		} catch (Exception e) {
			Log.e(TAG, "handleEvent(): e = ", e);
			Logger.getInstance().e(TAG, "handleEvent(EVENT_RA): ", "detail = " + detail, e);
		}
	}
}
