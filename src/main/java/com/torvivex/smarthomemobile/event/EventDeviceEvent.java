/*
 * Applies a device status change to the device page. It parses the "attributes" field, which holds
 * JSON as a string, for href, rt and the first recognized state field. It then calls
 * DeviceUtil.updateStatus, but only when the selected tab's page is a DevicePage. The context must
 * be the MainActivity; any other context fails the cast, and the event is logged.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;

import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.page.DevicePage;
import com.selvemex.smarthome.page.device.util.DeviceUtil;
import com.torvivex.smarthomemobile.MainActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventDeviceEvent extends UIEvent {
	
	public static void handleEvent(Context context, String detail) {		
		try {
			JSONObject jo = new JSONObject(detail);						
			jo.getString("time");
			jo.getString("descption");
			jo.getString("name");
			jo.getString("location");
			String deviceId = jo.getString("deviceId");
			jo.getJSONArray("deviceType").toString();
			jo.getJSONArray("resourceType").toString();
			JSONObject jo2 = new JSONObject(jo.getString("attributes"));
			String href = jo2.getString("href");
			JSONArray rt = jo2.getJSONArray("rt");
			Object value = null;
			// The first key found in this order wins. value, lockState, openState and status give
			// a Boolean; openLevel and brightness give an Integer. For example, lockState
			// "UNLOCKED" gives true and "Locked" gives false. Attributes with none of these keys
			// end handling with no update.
			if (jo2.has("value")){
				value = jo2.getBoolean("value");
			} else if (jo2.has("lockState")){
				value = jo2.getString("lockState").equalsIgnoreCase("Unlocked");
			} else if (jo2.has("openState")){
				value = jo2.getString("openState").equalsIgnoreCase("Open");
			} else if (jo2.has("status")){
				value = jo2.getBoolean("status");
			} else if (jo2.has("openLevel")){
				value = jo2.getInt("openLevel");
			} else if (jo2.has("brightness")){
				value = jo2.getInt("brightness");
			} else {
				return;
			}
			// Copies the rt entries into a String array in their original order.
			String rtArray[] = new String[rt.length()];
			for(int i=0; i<rt.length(); i++){
				rtArray[i] = rt.getString(i);
			}
			AbstractPage parentPage = (AbstractPage) ((Map<String, Object>)(((MainActivity) context).currentSelectedButton.getTag())).get("page");
			if (parentPage instanceof DevicePage){
				DeviceUtil.updateStatus(deviceId, rtArray, href, value);
			}
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_DEVICE_EVENT): ", "detail = " + detail, e);
		}
	}
}
