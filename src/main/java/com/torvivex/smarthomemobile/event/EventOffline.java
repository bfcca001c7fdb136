/*
 * Turns a gateway-offline notification into a normal-level inbox message, using the fixed offline
 * text and the event's time. The time, descption and sn keys must all exist; if one is missing or
 * the JSON is invalid, the error is logged and no message is saved.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;

import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.torvivex.smarthomemobile.R;

import org.json.JSONObject;

public class EventOffline extends UIEvent {
	
	public static void handleEvent(Context ctx, String detail) {
    	try {
			JSONObject json = new JSONObject(detail);
			
			String time = json.getString("time");
			String descption = json.getString("descption");
			String sn = json.getString("sn");
			
			String msg = ctx.getString(R.string.msg_gateway_offline);
			receiveNewMsg(ctx, msg, time, "", "", BroadcastEvent.EVENT_LEVEL_NORMAL);
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_OFFLINE): ", "detail = " + detail, e);
		}
    }

}
