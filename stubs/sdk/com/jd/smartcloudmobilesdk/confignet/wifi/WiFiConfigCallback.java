/*
 * Stand-in for com.jd.smartcloudmobilesdk.confignet.wifi.WiFiConfigCallback (JD smart-cloud SDK):
 * the progress of a Wi-Fi setup started by ConfigNetManager.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

import java.util.List;

public interface WiFiConfigCallback {

    void onScanResult(List<WiFiScanDevice> deviceList);

    void onConnectAp(boolean success, String ssid);

    void onConfigFailed(String error);

    void onConfigBind(String feedId, String deviceId, int bindStatus);
}
