/*
 * Stand-in for com.jd.smartcloudmobilesdk.confignet.WiFiConfigItem (JD smart-cloud SDK): what a
 * Wi-Fi setup sends to the device: the network's SSID and password and the product's UUID. The
 * app passes null for the last argument.
 */
package com.jd.smartcloudmobilesdk.confignet;

public class WiFiConfigItem {

    final String ssid;
    final String password;
    final String productUuid;
    final Object extra;

    public WiFiConfigItem(String ssid, String password, String productUuid, Object extra) {
        this.ssid = ssid;
        this.password = password;
        this.productUuid = productUuid;
        this.extra = extra;
    }
}
