package com.selvemex.android.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Moves the phone to a given Wi-Fi (e.g. a device's own access point during set-up) and tells
 * the web page which band the phone's Wi-Fi is on.
 */
public class WifiUtil {

    private static final String TAG = WifiUtil.class.getSimpleName();

    /** getWifiType: not on Wi-Fi */
    private static final int WIFI_TYPE_NONE = 0;
    /** getWifiType: a 2.4 GHz network */
    private static final int WIFI_TYPE_24G = 1;
    /** getWifiType: a 5 GHz network */
    private static final int WIFI_TYPE_5G = 2;

    private static WifiUtil instance = null;

    private WifiManager wifiManager;

    public static synchronized WifiUtil getIns() {
        if (instance == null) {
            instance = new WifiUtil();
        }
        return instance;
    }

    private WifiUtil() {
    }

    public void init(Context context) {
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Joins the network ssid: WPA with pwd, or open when pwd is empty. Wi-Fi is switched on first
     * if it is off.
     */
    public void changeToWifi(String ssid, String pwd) {
        try {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + ssid + "\"";
            if (TextUtils.isEmpty(pwd)) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + pwd + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            int netId = wifiManager.addNetwork(config);
            boolean rlt = wifiManager.enableNetwork(netId, true);
            Log.i(TAG, "changeToWifi(): ssid = " + ssid + ", netId = " + netId + ", rlt = " + rlt);
        } catch (Exception e) {
            Log.e(TAG, "changeToWifi(): ssid = " + ssid + ", e = ", e);
        }
    }

    /**
     * WIFI_TYPE_24G or WIFI_TYPE_5G for the connected Wi-Fi, WIFI_TYPE_NONE when there is none.
     */
    public int getWifiType() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getNetworkId() == -1) {
            return WIFI_TYPE_NONE;
        }
        int frequency = info.getFrequency();
        Log.i(TAG, "getWifiType(): ssid = " + info.getSSID() + ", frequency = " + frequency);
        if (frequency > 4900 && frequency < 5900) {
            return WIFI_TYPE_5G;
        }
        return WIFI_TYPE_24G;
    }
}
