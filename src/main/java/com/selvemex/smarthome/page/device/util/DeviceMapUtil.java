/*
 * Holds string keys for control patterns and a helper that looks up a named value across a list of
 * JSON objects.
 */
package com.selvemex.smarthome.page.device.util;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceMapUtil {
	private static final String TAG = DeviceMapUtil.class.getSimpleName();
	public static final String PATTEN_NAME_RONUMBER = "ronumber";
	public static final String PATTEN_NAME_RONUMBER2 = "ronumber2";
	public static final String PATTEN_NAME_ROMODE = "romode";
	public static final String PATTEN_NAME_RWNUMBER = "rwnumber";
	public static final String PATTEN_NAME_RWMODE = "rwmode";
	public static final String PATTEN_NAME_RWONOFFNUMBER = "rwonoffnumber";
	public static final String PATTEN_NAME_ROONOFF = "roonoff";
	public static final String PATTEN_NAME_RWONOFF = "rwonoff";
	public static final String PATTEN_NAME_RWSWITCHFAULT = "rwswitchfault";
	public static final String PATTEN_NAME_MEDIA1 = "media1"; // 媒体控制模式1
	public static final String PATTEN_NAME_MEDIA2 = "media2"; // 媒体控制模式2


	/**
	 * Scans the array from index 0 and returns the string of the first object that has the key, so
	 * earlier entries take priority: for [{a:"1"},{a:"2"}] and name a it returns "1". An empty
	 * array or no match gives an empty string.
	 */
	private String getPropertyByPriority( String name, JSONArray jsonArray) throws Exception {

		for( int i = 0; i < jsonArray.length(); i++) {
			JSONObject obj = jsonArray.getJSONObject(i);
			if( obj.has(name)) {
				return obj.getString(name);
			}
		}
		return "";
	}


}
