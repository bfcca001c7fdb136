/*
 * Stand-in for com.jd.smartcloudmobilesdk.activate.BindCallback (JD smart-cloud SDK): the outcome
 * of activating and binding one scanned device.
 */
package com.jd.smartcloudmobilesdk.activate;

import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;

public interface BindCallback {

    void onSuccess(WiFiScanDevice device, BindResult bindResult);

    void onError(WiFiScanDevice device, String error);

    void onFailure(WiFiScanDevice device, String response);
}
