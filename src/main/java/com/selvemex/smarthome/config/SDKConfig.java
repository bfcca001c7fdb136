package com.selvemex.smarthome.config;

import android.app.Activity;
import android.content.Context;

/**
 * The app's settings and the state it shares between its parts.
 * The addresses point at the cloud, gateway discovery and client ids of this machine's stand-in hosts.
 */
public class SDKConfig {
	/** the account cloud, scheme://host[:port] without a trailing slash */
	public static String eurl = "http://127.0.0.1:18080";
	/** the device-app, scene and market cloud */
	public static String hwurl = "http://127.0.0.1:18080";
	public static String clientID = "smarthome-app";
	public static String clientSecret = "smarthome-app-secret";
	public static String hwCloudID = "smarthome-hw";
	public static String hwCloudSecret = "smarthome-hw-secret";
	/** where the gateway discovery message is sent, and its UDP port */
	public static String multicastHost = "127.0.0.1";
	public static int multicastPort = 18600;
	/** where the requests to the JD open platform (the code's https://smartopen.jd.com) are sent */
	public static String jdurl = "http://127.0.0.1:18100";

	/** a JD open-platform url as it is sent: its address replaced by jdurl */
	public static String toJD(String url) {
		String jd = com.jd.smartcloudmobilesdk.utils.Constant.SERVER_ADDRESS;
		return url != null && url.startsWith(jd) ? jdurl + url.substring(jd.length()) : url;
	}

	public static Context context;
	public static Activity mainActivity;

	/** the bound gateway's REST address and platform service base url */
	public static String host;
	public static int port;
	public static String psurl;
	/** the gateway that last answered the discovery, bound or not */
	public static String gw_host;
	public static int gw_port;
	public static String gw_psurl;

	public static String phoneNumber;
	public static String nick;
	public static String accessToken;
	public static String refreshToken;
	public static long expiredTime;
	public static String hwCloudToken;
	public static long hwCloudTokenExpiredTime;
	public static String vpnusername;
	public static String vpnpassword;
	public static String cacert;
	public static String sn;
	public static String new_sn;
}
