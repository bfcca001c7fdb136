/*
 * Passes a scene-change action to the scene page when that page is the one showing, and otherwise
 * does nothing. The time, sn, descption and action keys must all exist; if one is missing or the
 * JSON is invalid, the error is logged and the page is not told.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;

import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.page.NewScenePage;

import org.json.JSONObject;

/** 场景变更 */
public class EventScene extends UIEvent {
	
	public static void handleEvent(Context ctx, String detail) {
    	try {
			JSONObject json = new JSONObject(detail);
			
			String time = json.getString("time");
			String sn = json.getString("sn");
			String descption = json.getString("descption");
			String action = json.getString("action");
			
			if (AbstractPage.getCurrentPage() instanceof NewScenePage) {
				AbstractPage.getCurrentPage().onReceive(0, action);
			}
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_SCENE): ", "detail = " + detail, e);
		}
    }

}
