/*
 * Refreshes a local cache when the server reports changed user data: "devices" updates
 * DeviceCache, "scenes" updates SceneCache, and other object values are ignored. The object name
 * itself is what gets passed to updateList.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;

import com.selvemex.smarthome.log.Logger;
import com.torvivex.smarthomemobile.cache.DeviceCache;
import com.torvivex.smarthomemobile.cache.SceneCache;

import org.json.JSONObject;

public class EventUserDataUpdate extends UIEvent {
	
	public static void handleEvent(Context ctx, String detail) {
    	try {
			JSONObject json = new JSONObject(detail);
			
			String object = json.getString("object");

			if (object.equals("devices")) {
				DeviceCache.getInstance().updateList(object);
			} else if (object.equals("scenes")) {
				SceneCache.getInstance().updateList(object);
			}
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_USERDATA_UPDATE): ", "detail = " + detail, e);
		}
    }

}
