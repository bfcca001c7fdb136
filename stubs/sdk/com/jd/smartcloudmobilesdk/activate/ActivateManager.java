/*
 * Stand-in for com.jd.smartcloudmobilesdk.activate.ActivateManager (JD smart-cloud SDK): activates
 * scanned devices and binds them to the JD account through the JD cloud, which is not reachable
 * here: each device is answered onFailure on the main thread.
 */
package com.jd.smartcloudmobilesdk.activate;

import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;
import com.jd.smartcloudmobilesdk.net.NetManager;

import java.util.List;

public class ActivateManager {

    public void activateBindDevice(List<WiFiScanDevice> deviceList, final BindCallback callback) {
        for (final WiFiScanDevice device : deviceList) {
            NetManager.runOnMain(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(device, NetManager.NOT_REACHABLE);
                }
            });
        }
    }
}
