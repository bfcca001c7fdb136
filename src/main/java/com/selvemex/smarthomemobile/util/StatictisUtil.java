/*
 * Reports a statistics event of the given type through SmartHomeClient on a new thread for each
 * call, so callers never wait on the request; the response and any exception are only logged.
 */
package com.selvemex.smarthomemobile.util;

import android.util.Log;

import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.ResponseData;

public class StatictisUtil {
	public static final String TYPE_GH="gh";
	public static final String TYPE_JD="jd";
	
	public static void submitStatistics(final String type){
		new Thread() {
			@Override
			public void run() {
				try {
					Log.i("StatictisUtil", "submitStatistics(): type = " + type);
					ResponseData resData = SmartHomeClient.submitStatistics(type);
					Log.i("StatictisUtil", "submitStatistics(): responseData = " + resData);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("StatictisUtil", "submitStatistics(): e = ", e);
				}
			}
		}.start();
	}
}
