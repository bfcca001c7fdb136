/*
 * Stand-in for com.jd.smartcloudmobilesdk.gateway.GatewayManager (JD smart-cloud SDK): a JD
 * gateway's sub-devices (supported kinds, scan, bind), all through the JD cloud, which is not
 * reachable here. getSubDevices and addSubDevice answer onFailure; a scan finds nothing and ends
 * at once with its final tick (millisUntilFinished 0). Answers come on the main thread.
 */
package com.jd.smartcloudmobilesdk.gateway;

import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

public class GatewayManager {

    public static void getSubDevices(String feedId, ResponseCallback callback) {
        NetManager.answerNotReachable(callback);
    }

    public void addSubDevice(GatewayDevice gatewayDevice, final GatewayScanDevice device,
                             final GatewayBindCallback callback) {
        NetManager.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(NetManager.NOT_REACHABLE);
            }
        });
    }

    public void startScan(GatewayDevice gatewayDevice, final GatewayScanCallback callback) {
        NetManager.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onTimerTick(0, 0);
            }
        });
    }

    public void stopScan() {
    }
}
