/*
 * Routes device management events. A NewDevicePage that is currently showing gets the action with
 * code 0. If the selected tab's page is a DevicePage, "online" sends the deviceId with code 2 and
 * "offline" with code 3. deviceId is read only for those two actions, so other actions need no
 * such key.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;

import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.NewDevicePage;
import com.torvivex.smarthomemobile.MainActivity;

import java.util.Map;

import org.json.JSONObject;

public class EventDeviceManage extends UIEvent {
	
	public static void handleEvent(Context context, String detail) {		
		try {
			JSONObject jo = new JSONObject(detail);						
			jo.getString("time");
			jo.getString("sn");
			jo.getString("descption");
			String action = jo.getString("action");
			AbstractPage currentPage = AbstractPage.getCurrentPage();
			if (currentPage instanceof NewDevicePage){
				currentPage.onReceive(0, action);
			}			
			// The cast needs the context to be the MainActivity; a failure here is logged, but
			// only after any NewDevicePage has already been notified.
			AbstractPage parentPage = (AbstractPage) ((Map<String, Object>)(((MainActivity) context).currentSelectedButton.getTag())).get("page");  
			
			if (action.equals("online") && (parentPage instanceof DevicePage)){
				String deviceId = jo.getString("deviceId");	
				parentPage.onReceive(2, deviceId);
			} else if (action.equals("offline") && (parentPage instanceof DevicePage)){		
				String deviceId = jo.getString("deviceId");					
				parentPage.onReceive(3, deviceId);
			}
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_DEVICE_MANAGE): ", "detail = " + detail, e);
		}
	}
}
