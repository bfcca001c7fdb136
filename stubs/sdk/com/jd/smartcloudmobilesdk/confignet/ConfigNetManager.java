/*
 * Stand-in for com.jd.smartcloudmobilesdk.confignet.ConfigNetManager (JD smart-cloud SDK): Wi-Fi
 * setup of JD devices (smart config, soft AP, one-step), each ending in a bind through the JD
 * cloud, and the product lookup. The JD cloud is not reachable here: the lookup answers onFailure
 * and each setup answers onConfigFailed, on the main thread. The stop calls have nothing to stop.
 */
package com.jd.smartcloudmobilesdk.confignet;

import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiConfigCallback;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

public class ConfigNetManager {

    public static void getProductByProductUuid(String productUuid, ResponseCallback callback) {
        NetManager.answerNotReachable(callback);
    }

    public void startSmartConfig(WiFiConfigItem item, WiFiConfigCallback callback) {
        configFailed(callback);
    }

    public void startSoftApConfig(WiFiConfigItem item, WiFiConfigCallback callback) {
        configFailed(callback);
    }

    public void startOneStepConfig(WiFiConfigItem item, WiFiConfigCallback callback) {
        configFailed(callback);
    }

    public void stopSmartConfig() {
    }

    public void stopSoftApConfig() {
    }

    public void stopOneStepConfig() {
    }

    private static void configFailed(final WiFiConfigCallback callback) {
        NetManager.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onConfigFailed(NetManager.NOT_REACHABLE);
            }
        });
    }
}
