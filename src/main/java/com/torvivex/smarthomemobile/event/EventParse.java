/*
 * Opens a floating notification window for a parsed event and passes the event's message and time
 * through unchanged. Alarm and offline types are raised to the serious level, and every other type
 * stays normal. If type, time or msg is missing, the error is logged and no window opens.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;

import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.window.NotifyWindow;

import org.json.JSONObject;

public class EventParse extends UIEvent {
	
	public static void handleEvent(Context ctx, String detail) {
    	try {
			JSONObject json = new JSONObject(detail);

			String type = json.getString("type");
			String time = json.getString("time");
			String msg = json.getString("msg");

			// 告警消息等级：重要
			String level = BroadcastEvent.EVENT_LEVEL_NORMAL;
			if (type.equals(BroadcastEvent.EVENT_ALARM) || type.equals(BroadcastEvent.EVENT_OFFLINE)) {
				level = BroadcastEvent.EVENT_LEVEL_SERIOUS;
			}
			NotifyWindow.getIntance().open(ctx.getApplicationContext(), msg, time, level);

		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_PARSE): ", "detail = " + detail, e);
		}
    }

}
