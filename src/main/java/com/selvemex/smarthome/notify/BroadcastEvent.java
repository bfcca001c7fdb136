/*
 * Defines the string keys and values used in status broadcasts, plus two helpers that send them.
 * Each broadcast is an Intent with action ACTION, a TYPE extra naming a category (network,
 * gateway, connect, upgrade, userconfig) and a DETAIL extra holding one of the matching values.
 * The four-argument form adds one more string extra, such as EXTRA_SN or EXTRA_VALUE.
 * SDKConfig.context must be set before either helper is called, and delivery is limited to that
 * context's package. The fields are public static and not final, so senders and receivers see
 * whatever value is current.
 */
package com.selvemex.smarthome.notify;

import android.content.Intent;

import com.selvemex.smarthome.config.SDKConfig;

/**
 * Broadcast事件发送
 */
public class BroadcastEvent 
{
	/**
	 * The action receivers must filter on to get these broadcasts.
	 */
	public static String ACTION = "com.selvemex.smarthome.notify";
	
	public static String TYPE = "type";
	
	public static String DETAIL = "detail";
	
	/**
	 * TYPE value for network-state events; the DETAIL value is one of the NETWORK_* strings.
	 */
	public static String NETWORK_TYPE = "network";
	
	/**家庭有流量并且注册成功*/
	public static String NETWORK_HOME_REGISTER = "home_register";
	
	/**家庭有流量但注册失败*/
	public static String NETWORK_HOME_MAYBE_NO_REGISTER = "home_maybe_no_register";
	
	/**只有普通流量并且注册成功*/
	public static String NETWORK_INTERT_REGISTER = "internet_register";
	
	/**只有普通流量但注册失败*/
	public static String NETWORK_INTERT_MAYBE_NO_REGISTER = "internet_maybe_no_register";
	
	/**没有流量*/
	public static String NETWORK_INTERT_BAD = "internet_bad";
	
	/**
	 * TYPE value for gateway events, detailed by GATEWAY_NORMAL or GATEWAY_ILLEGAL.
	 */
	public static String GATEWAY_TYPE = "gateway";
	
	/**网关服务正常*/
	public static String GATEWAY_NORMAL = "normal";
	
	 /**网关服务正非法*/
	public static String GATEWAY_ILLEGAL = "illegal";
	
	/**
	 * Keys intended for the extra pair in the four-argument sendEvent.
	 */
	public static String EXTRA_SN = "sn";
	
	public static String EXTRA_VALUE = "value";
	
	
	/**
	 * TYPE value for connection events; the DETAIL value is one of the CONNECT_* strings.
	 */
	public static String CONNECT_TYPE = "connect";
	
	public static String CONNECT_MQ_STATUS = "mqstatus";
	
	public static String CONNECT_VPN_FAILED = "vpnfailed";
	
	public static String CONNECT_VPN_CLOSED = "vpnclosed";
	
	public static String CONNECT_VPN_RECONNECTING = "vpnreconnecting";
	
	public static String CONNECT_SUCCESS = "success";
	
	public static String CONNECT_GATEWAY_FAILED = "gateway_no_started";
	
    /**
     * Event category names, with severity levels in EVENT_LEVEL_*.
     */
    public static String EVENT_PARSE = "EVENT_PARSE";
	
	public static String EVENT_DEVICE_ALARM = "DEVICE_ALARM";
	
	public static String EVENT_FAMILY = "FAMILY";
	
	public static String EVENT_OFFLINE = "OFFLINE";

	public static String EVENT_ALARM = "ALARM";
	
	public static String EVENT_THIRDPARTY = "THIRDPARTY";
	
	public static String EVENT_BOOT = "BOOT";
	
	public static String EVENT_RA = "RA";
	
	public static String EVENT_BAIDU = "BAIDU";
	
	public static String EVENT_DEVICE = "DEVICE";
	
		//设备事件
	public static String EVENT_DEVICE_EVENT = "DEVICE_EVENT";
	
	public static String EVENT_BUNDLE = "BUNDLE";
	
	public static String EVENT_DEVICE_MANAGE = "DEVICE_MANAGE";
	
	public static String EVENT_SCENE = "SCENE";
	
	public static String EVENT_SCENE_EVENT = "SCENE_EVENT";
	
	public static String EVENT_USERDATA_UPDATE = "USERDATA_UPDATE";
	
	public static String EVENT_USER_DEVICE_MANAGE = "USER_DEVICE_MANAGE";
	
	public static String EVENT_LEVEL_NORMAL = "NORMAL";
	
	public static String EVENT_LEVEL_SERIOUS = "SERIOUS";
	
	/**
	 * TYPE value for upgrade events.
	 */
	public static String UPGRADE_TYPE = "upgrade";
	
	/**
	 * TYPE value for user-configuration events; the DETAIL value is one of the USER_CONFIG_*
	 * strings.
	 */
	public static String USER_CONFIG_TYPE = "userconfig";
	
	public static String USER_CONFIG_NOT_LOGIN = "notlogin";
	
	public static String USER_CONFIG_LOGIN_SUCESS = "loginok";
	
	public static String USER_CONFIG_LOGIN_FAILED = "loginfailed";
	
	public static String USER_CONFIG_SN_CHANGE = "sn_change";
	
	public static String USER_CONFIG_SYNC_CLOUD = "sync_cloud";
	
	public static String USER_CONFIG_INVALID_TOKEN = "invalid_token";
	
	
	public static void sendEvent(String type, String detail)
	{
		Intent status = new Intent();
		status.setAction(ACTION);
		status.putExtra(TYPE, type);
		status.putExtra(DETAIL, detail);
		// Restricts delivery to receivers inside the host app's own package.
		status.setPackage(SDKConfig.context.getPackageName());
		SDKConfig.context.sendBroadcast(status);
	}

	public static void sendEvent(String type, String detail, String extraKey, String extraValue)
	{
		Intent status = new Intent();
		status.setAction(ACTION);
		status.putExtra(TYPE, type);
		status.putExtra(DETAIL, detail);
		// Because putExtra replaces an existing key, an extraKey equal to TYPE or DETAIL would
		// overwrite that value.
		status.putExtra(extraKey, extraValue);
		status.setPackage(SDKConfig.context.getPackageName());
		SDKConfig.context.sendBroadcast(status);
	}
}
