/*
 * Builds a normal-level message saying who operated a device or changed its info or icon. Every
 * getString and getJSONArray call requires its key, even where the value is discarded, so a
 * payload missing any of them is logged and dropped. The user's FamilyCache nickname is used when
 * non-empty, otherwise the raw user.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;
import android.text.TextUtils;

import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.FamilyCache;

import org.json.JSONObject;

public class EventDevice extends UIEvent {
	
	public static void handleEvent(Context context, String detail) {		
		try {
			JSONObject jo = new JSONObject(detail);						
			String time = jo.getString("time");
			jo.getString("descption");
			jo.getString("sn");
			String action = jo.getString("action");
			String user = jo.getString("user");
			jo.getString("deviceId");
			String name = jo.getString("name");
			String location = jo.getString("location");
			jo.getJSONArray("deviceType").toString();
			jo.getJSONArray("resourceType").toString();
			jo.getString("attributes");
			String msg="";
			String nickName = FamilyCache.getNick(user);
			if (TextUtils.isEmpty(nickName)){
				nickName = user;
			}
			// Each of the three actions uses the format with a location when one is given. For
			// example, "operation" with location "Kitchen" fills fmt_operation with nick,
			// "Kitchen" and name, while an empty location uses fmt_operation_nolocation with nick
			// and name only. Any other action leaves msg empty, and nothing is sent.
			if (action.equals("operation")){
				if (TextUtils.isEmpty(location)){
					msg = String.format(context.getString(R.string.fmt_operation_nolocation), nickName, name);
				} else {
					msg = String.format(context.getString(R.string.fmt_operation), nickName, location, name);
				}
			} else if (action.equals("modifyInfo")){
				if (TextUtils.isEmpty(location)){
					msg = String.format(context.getString(R.string.fmt_modifyinfo_nolocation), nickName, name);
				} else {
					msg = String.format(context.getString(R.string.fmt_modifyinfo), nickName, location, name);
				}
			} else if (action.equals("modifyIcon")){
				if (TextUtils.isEmpty(location)){
					msg = String.format(context.getString(R.string.fmt_modifyicon_nolocation), nickName, name);
				} else {
					msg = String.format(context.getString(R.string.fmt_modifyicon), nickName, location, name);
				}
			}	
			if (!TextUtils.isEmpty(msg)){
				receiveNewMsg(context, msg, time, "", "", BroadcastEvent.EVENT_LEVEL_NORMAL);
			}
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(DEVICE): ", "detail = " + detail, e);
		}
	}
}
