/*
 * Opens the alarm window for device alarms, then wakes the screen and lifts the keyguard. Any
 * level other than NORMAL raises an alarm. A NORMAL event raises one only for a contact or motion
 * resource on a sensor device, or an alert resource on a smart lock. The lock held in kl is
 * shared: wakeUpAndUnlock disables the keyguard with it, and reenableKeyguard restores it.
 */
package com.torvivex.smarthomemobile.event;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.window.AlarmWindow;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventDeviceAlarm extends UIEvent {

	/**
	 * Created once and reused, so the lock that disabled the keyguard is the same one that
	 * re-enables it.
	 */
	private static KeyguardManager.KeyguardLock kl;
	
	public static void handleEvent(Context context, String detail) {		
		try {
			JSONObject jo = new JSONObject(detail);						
			String time = jo.getString("time");
			jo.getString("descption");
			String name = jo.getString("name");
			String location = jo.getString("location");
			String msg = jo.getString("message");
			String level = jo.getString("level");	
			String deviceType = jo.getJSONArray("deviceType").toString();
			String resourceType = jo.getJSONArray("resourceType").toString();
			// An empty level falls through to the else branch, where both NORMAL tests fail, so it
			// raises nothing.
			if (!TextUtils.isEmpty(level) && !level.equalsIgnoreCase("NORMAL")){
				handleMessage(context, name, location, time, msg, deviceType, resourceType);
			} else {
				// The tests are substring checks on the arrays' JSON text, e.g.
				// "[\"oic.d.sensor\"]" contains "oic.d.sensor", so any entry containing the string
				// matches.
				if (level.equalsIgnoreCase("NORMAL") && deviceType.contains("oic.d.sensor") && (resourceType.contains("oic.r.sensor.contact") || resourceType.contains("oic.r.sensor.motion"))){
					handleMessage(context, name, location, time, msg, deviceType, resourceType);
				} else if (level.equalsIgnoreCase("NORMAL") && deviceType.contains("oic.d.smartlock") && resourceType.contains("oic.r.alert")){
					handleMessage(context, name, location, time, msg, deviceType, resourceType);			
				} 
			}
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "onReceive(EVENT_DEVICE_ALARM): ", "detail = " + detail, e);
		}
	}
		
	public static void handleMessage(Context context, String name, String location, String time, String msg, String deviceType, String resourceType){
		Log.i(TAG, "handleMessage():  - name = " + name + ", location = " + location + ", time = " + time + ", msg = " + msg + ", deviceType = " + deviceType + ", resourceType = " + resourceType);
		try {   
			Map<String, String> info = new HashMap<String, String>();
			info.put("name", name);
			info.put("location", location);
			info.put("time", time);
			info.put("msg", msg);
			info.put("deviceType", deviceType);
			info.put("resourceType", resourceType);
			// The map hands the event fields to AlarmWindow by key; the screen is woken only after
			// the window open call returns without throwing.
			AlarmWindow.getIntance().open(context, info);	
			wakeUpAndUnlock(context);
		} catch (Exception e) {
			Logger.getInstance().e(TAG, "", "handleMessage(): e = ", e);
		}
	}	
	
	private static void wakeUpAndUnlock(Context context){
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean screenOn = pm.isScreenOn();
		Log.i(TAG, "wakeUpAndUnlock(): screenOn = " + screenOn);
		// Only when the screen is off does it take a wake lock that turns the screen on bright;
		// the lock releases itself after 10000 ms.
		if (!screenOn) {
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "bright");
			wl.acquire(10000); 
		}
		KeyguardManager km= (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (kl == null) {
			kl = km.newKeyguardLock("unLock");
		}
		// Re-enabling first means each alarm disables the keyguard starting from the enabled
		// state, whatever an earlier alarm left.
		kl.reenableKeyguard();
		kl.disableKeyguard();
	}

	/** AlarmWindow calls this as the alarm closes, so the lock screen comes back. */
	public static void reenableKeyguard() {
		// Does nothing until some alarm has created the lock.
		if (kl != null) {
			kl.reenableKeyguard();
		}
	}
}
