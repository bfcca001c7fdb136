/*
 * Stand-in for com.jd.smartcloudmobilesdk.gateway.GatewayBindError (JD smart-cloud SDK): the JD
 * cloud's error reply to a sub-device bind.
 */
package com.jd.smartcloudmobilesdk.gateway;

public class GatewayBindError {

    private String error_code;
    private String error_info;

    public String getError_code() {
        return error_code;
    }

    public String getError_info() {
        return error_info;
    }
}
