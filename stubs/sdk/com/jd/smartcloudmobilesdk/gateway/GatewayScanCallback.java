/*
 * Stand-in for com.jd.smartcloudmobilesdk.gateway.GatewayScanCallback (JD smart-cloud SDK): the
 * progress of a gateway's sub-device scan: the countdown, ending with millisUntilFinished 0, and
 * the devices found.
 */
package com.jd.smartcloudmobilesdk.gateway;

import java.util.List;

public interface GatewayScanCallback {

    void onTimerTick(long millisInFuture, long millisUntilFinished);

    void onScanResult(List<GatewayScanDevice> deviceList);
}
