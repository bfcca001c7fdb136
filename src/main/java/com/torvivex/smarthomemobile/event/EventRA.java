/*
 * Turns remote-access connect and disconnect events into inbox messages that name the user. All
 * six keys must parse before anything happens; a missing key or invalid JSON is logged both to the
 * Android log and to the app Logger.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.FamilyCache;

import org.json.JSONObject;

public class EventRA extends UIEvent {
	
	public static void handleEvent(Context ctx, String detail) {
		try {
			JSONObject json = new JSONObject(detail);
			
			String time = json.getString("time");
			String sn = json.getString("sn");
			String descption = json.getString("descption");
			String action = json.getString("action");
			String user = json.getString("user");
			String transactionId = json.getString("transactionId");
			
			// The nickname comes from FamilyCache, not from the event; an empty result falls back
			// to the raw user value.
			String userNick = FamilyCache.getNick(user);
			if (TextUtils.isEmpty(userNick)) {
				userNick = user;
			}

			String msg = "";
			// Matching ignores case, so "disconnect" and "disConnect" both match; any other action
			// leaves msg empty and adds no inbox entry.
			if (action.equalsIgnoreCase("connect")) {
				msg = String.format(ctx.getString(R.string.fmt_ra_connect), userNick);
			} else if (action.equalsIgnoreCase("disConnect")) {
				msg = String.format(ctx.getString(R.string.fmt_ra_disconnect), userNick);
			}
			
			if (!TextUtils.isEmpty(msg)) {
				receiveNewMsg(ctx, msg, time, "", "", BroadcastEvent.EVENT_LEVEL_NORMAL);
			}
		} catch (Exception e) {
			Log.e(TAG, "onReceive(): e = ", e);
			Logger.getInstance().e(TAG, "onReceive(EVENT_RA): ", "detail = " + detail, e);
		}
	}

}
