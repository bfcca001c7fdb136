/*
 * Builds a SceneEvent from a scene-trigger notification and opens the scene window with it. The
 * detail is read in order: the header fields, each device entry, each image entry, then messageId.
 * A missing key anywhere, even in a single array element, drops the whole event and leaves only a
 * log entry.
 */
package com.torvivex.smarthomemobile.event;

import android.content.Context;

import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.view.bean.SceneDevice;
import com.selvemex.smarthome.view.bean.SceneEvent;
import com.selvemex.smarthome.view.bean.SceneImage;
import com.selvemex.smarthome.window.SceneWindow;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventSceneEvent extends UIEvent {
	
	public static void handleEvent(Context ctx, String detail) {
    	try {
            // Devices and images are appended to lists that are not created here, so a new
            // SceneEvent must already hold them.
            SceneEvent event = new SceneEvent();
            JSONObject json = new JSONObject(detail);
            event.time = json.getString("time");
            event.sceneId = json.getString("sceneId");
            event.name = json.getString("name");
            event.descption = json.getString("descption");
            
            JSONArray jsonArray = json.getJSONArray("devices");
            // An empty array is allowed and gives an event with no devices; the "devices" key
            // itself must still be present. The same holds for "images" below.
            for (int i = 0; i < jsonArray.length(); i++) {
                SceneDevice device = new SceneDevice();
                device.deviceId = jsonArray.getJSONObject(i).getString("deviceId");
                device.name = jsonArray.getJSONObject(i).getString("name");
                device.location = jsonArray.getJSONObject(i).getString("location");
                device.message = jsonArray.getJSONObject(i).getString("message");
                event.devices.add(device);
            }
            
            JSONArray jsonArray2 = json.getJSONArray("images");
            for (int j = 0; j < jsonArray2.length(); j++) {
                SceneImage image = new SceneImage();
                image.url = jsonArray2.getJSONObject(j).getString("url");
                image.time = jsonArray2.getJSONObject(j).getString("time");
                event.images.add(image);
            }
            
            // messageId is read last, so if it is missing, the failure shows only after both
            // arrays are parsed, and the window still does not open.
            event.messageId = json.getString("messageId");
            
            SceneWindow.getIntance().open(ctx.getApplicationContext(), event);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "", "handleEvent(EVENT_SCENE_EVENT): e = ", e);
        }
    }

}
