/*
 * Holds app-wide constants: service credentials, endpoint and page addresses, a market server host
 * and port, and storage paths. It also holds two non-final static flags that any class can read
 * and set.
 */
package com.selvemex.smarthomemobile.util;

import android.os.Build;

public class Config {
    public static final String appKey = "YOUR_JD_APP_KEY";
    public static final String appSecret = "YOUR_JD_APP_SECRET";
    public static final String SERVER_URL = "https://smartopen.jd.com/routerjson";
    public static final String METHOD = "jingdong.smart.api.datapush.user";
    /**
     * A format template with one %s, which String.format fills with the authorization code. The
     * other query values are already written into the string.
     */
    public static final String JD_URL = "https://smartopen.jd.com/oauth/token?grant_type=authorization_code&client_id=YOUR_JD_APP_KEY&redirect_uri=https://127.0.0.1:8989/selvemex_smarthome_test&code=%s&state=YOUR_JD_APP_SECRET&client_secret=YOUR_JD_APP_SECRET";
    public static final String redirectUri = "https://127.0.0.1:8989/selvemex_smarthome_test";
    /**
     * Takes four %s values in this order: sign, timestamp, access token and feed id.
     */
    public static final String JD_USER_DATAPUSH_URL = "https://smartopen.jd.com/routerjson?app_key=YOUR_JD_APP_KEY&sign=%s&timestamp=%s&v=2.0&method=jingdong.smart.api.datapush.user&access_token=%s&feed_id=%s";

    public static final String SERVER_MARKET = "market.smarthome.example:443";
    public static final String FileProvider = ".fileprovider";
    public static final String URL_PROTOCAL = "http://www.vendor-site.example/SmartHomeAPP/protocal.html";
    public static final String URL_PRIVATE = "http://www.vendor-site.example/SmartHomeAPP/privacy.html";
    /**
     * Not final, so it is shared mutable state. The same holds for isLogining below.
     */
    public static boolean isFromCloud = true;

    public static final String downloadImageFilePath =  "/sdcard/Download";
    /**
     * Chosen once, when the class loads. A case-insensitive manufacturer match selects the first
     * path and any other device gets the second. recDir below follows the same rule.
     */
    public static final String downloadVideoFilePath = Build.MANUFACTURER.equalsIgnoreCase("Meizu") ? "/sdcard/DCIM/Video" : "/sdcard/Download";
    public static final String recDir = Build.MANUFACTURER.equalsIgnoreCase("Meizu") ? "/sdcard/DCIM/Video" : "/sdcard/ghshrecorder/playrec";
    public static final String recThumbDir = "/sdcard/ghshrecorder/playrec";
    public static boolean isLogining = false;
    public static final String port = "8090";
}
