/*
 * Returns one identifier string for the device. getDeviceUuid tries the telephony device ID first,
 * then the Android ID from secure settings, and then Build.SERIAL, moving on whenever the previous
 * value is null or empty. Each lookup logs its exception and keeps its default, so the result may
 * be empty but is never an exception.
 */
package com.selvemex.smarthome.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

public class GetDeviceId {
	private static final String TAG = GetDeviceId.class.getSimpleName();

	/**
	 * 返回设备识别码（IMEI）
	 */
	private static String getIMEIStatus(Context context){
		String deviceId="";
		try{
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
			deviceId = tm.getDeviceId();
			// getImei is only logged; if it throws after getDeviceId succeeded, the deviceId
			// already read is still returned.
			Log.i(TAG, "getIMEIStatus(): getImei = " + tm.getImei());  
		}catch(Exception e){
			Log.e(TAG, "getIMEIStatus(): e = ", e);  
		}
		return deviceId;
 	}
	
 	/**
 	 * Android设备唯一ID
 	 */
 	public static String getAndroidId(Context context){
 		String ANDROID_ID = "";
 		try{
 			// Any exception leaves the result as "", which getDeviceUuid treats as missing.
 			ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
 		}catch(Exception e){
 			Log.e(TAG, "getAndroidId(): e = ", e);
 		}
 		return ANDROID_ID;
 	}
 	
 	/**
 	 * 母版序列号ID
 	 */
 	public static String getSerialNumber(Context context){
 		String SerialNumber = Build.SERIAL;
 		return SerialNumber;
 	}
 	
 	/**
 	 * 获取唯一的设备识别码
 	 * 1--IMEI不为空，则返回IMEI，
 	 * 2--IMEI为空，则返回Android ID,
 	 * 3--Android ID为空，则返回SerialNumber
 	 */
 	public static String getDeviceUuid(Context context){
 		String uuid = "";
 		try{
 			//1--IMEI不为空，则返回IMEI
	 		uuid = getIMEIStatus(context);
	 		Log.i(TAG, "getDeviceUuid(): getIMEIStatus = " + uuid);  
	 		// TextUtils.isEmpty treats null and "" the same, so a null device ID also falls
	 		// through to the Android ID.
	 		if(TextUtils.isEmpty(uuid))
	 		{
	 		    //2--IMEI为空，则返回Android ID
		 		uuid = getAndroidId(context);
		 		Log.i(TAG, "getDeviceUuid(): getAndroidId = " + uuid);  
		         if(TextUtils.isEmpty(uuid))
		         {
		        	 //3--Android ID为空，则返回SerialNumber
		        	 uuid = getSerialNumber(context);
		        	 Log.i(TAG, "getDeviceUuid(): getSerialNumber = " + uuid);
		         }
	 		}
        }catch(Exception e){
        	Log.e(TAG, "getDeviceUuid(): e = ", e);  
        
        }
 		Log.i(TAG, "getDeviceUuid(): uuid = " + uuid);  
 		return uuid;
 	}
}
