/*
 * Adds capitalised SSID, Password, Enable, AuthType and Status strings to the back_ result fields
 * of WifiResponse, which in turn carries the common status fields.
 */
package com.selvemex.smarthome.bean;

/**
 * Wifi 副AP 认证后台配网状态
 */
public class WifiBackhaul extends WifiResponse {
    public String SSID;
    public String Password;
    public String Enable;
    public String AuthType;
    public String Status;

    @Override
    public String toString() {
        // Prints its own fields and the three back_ fields, but none of code, errorCode, message
        // or obj.
        return "WifiBackhaul{" +
                "AuthType='" + AuthType + '\'' +
                ", Enable='" + Enable + '\'' +
                ", Password='" + Password + '\'' +
                ", SSID='" + SSID + '\'' +
                ", Status='" + Status + '\'' +
                ", back_errorCode='" + back_errorCode + '\'' +
                ", back_errorMsg='" + back_errorMsg + '\'' +
                ", back_function='" + back_function + '\'' +
                '}';
    }
}
