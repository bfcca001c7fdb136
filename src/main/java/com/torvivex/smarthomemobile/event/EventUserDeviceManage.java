/*
 * Parses a user device-management notification and reads its room, region and deviceId. If any of
 * these keys is missing or the JSON is invalid, the error is logged together with the raw detail.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;

import com.selvemex.smarthome.log.Logger;

import org.json.JSONObject;

public class EventUserDeviceManage extends UIEvent {
	
	public static void handleEvent(Context ctx, String detail) {
    	try {
			JSONObject json = new JSONObject(detail);
			
			String room = json.getString("room");
			String region = json.getString("region");
			String deviceId = json.getString("deviceId");
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_USER_DEVICE_MANAGE): ", "detail = " + detail, e);
		}
    }

}
