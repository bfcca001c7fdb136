/*
 * Adds a single WorkMode string to the back_ fields inherited from WifiResponse; its text form
 * prints those four values and none of the base status fields.
 */
package com.selvemex.smarthome.bean;

/**
 * WiFi 工作模式设置（AP /STA）
 */
public class WifiWorkMode extends WifiResponse {

    public String WorkMode;

    @Override
    public String toString() {
        return "WifiWorkMode{" +
                "WorkMode='" + WorkMode + '\'' +
                ", back_errorCode='" + back_errorCode + '\'' +
                ", back_errorMsg='" + back_errorMsg + '\'' +
                ", back_function='" + back_function + '\'' +
                '}';
    }
}
