/*
 * Stand-in for com.jd.smartcloudmobilesdk.gateway.GatewayBindCallback (JD smart-cloud SDK): the
 * outcome of binding one scanned sub-device.
 */
package com.jd.smartcloudmobilesdk.gateway;

public interface GatewayBindCallback {

    void onSuccess(GatewayScanDevice device);

    void onError(GatewayScanDevice device, GatewayBindError error);

    void onFailure(String response);
}
