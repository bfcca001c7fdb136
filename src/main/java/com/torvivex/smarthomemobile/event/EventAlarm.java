/*
 * Turns an arm or disarm event's JSON into a normal-level message naming who did it. The
 * "descption" and "sn" reads only require those keys to exist; a missing key throws, and the event
 * is logged instead of shown. A nickname from FamilyCache replaces the raw user when one is found.
 * Actions other than "enable" and "disable" produce no message.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;
import android.text.TextUtils;

import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.FamilyCache;

import org.json.JSONObject;

public class EventAlarm extends UIEvent {
	
	public static void handleEvent(Context context, String detail) {		
		try {
			JSONObject jo = new JSONObject(detail);						
			String time = jo.getString("time");
			jo.getString("descption");
			jo.getString("sn");
			String action = jo.getString("action");
			String user = jo.getString("user");
			String msg = "";
			String nickName = FamilyCache.getNick(user);
			if (TextUtils.isEmpty(nickName)){
				nickName = user;
			}
			if (action.equals("enable")){
				msg = String.format(context.getString(R.string.fmt_armed), nickName);
			} else if (action.equals("disable")){
				msg = String.format(context.getString(R.string.fmt_disarm), nickName);
			}
			if (!TextUtils.isEmpty(msg)){
				receiveNewMsg(context, msg, time, "", "", BroadcastEvent.EVENT_LEVEL_NORMAL);
			}
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_ALARM): ", "detail = " + detail, e);
		}
	}
}
