/*
 * Adds three back_ strings (error code, error message, function) to the common response fields;
 * the backhaul and work-mode types build on it.
 */
package com.selvemex.smarthome.bean;

/**
 * wifi 内部配网
 */
public class WifiResponse extends ResponseData {

    public String back_errorCode;
    public String back_errorMsg;
    public String back_function;
    @Override
    public String toString() {
        return "WifiResponse{" +
                "back_errorCode='" + back_errorCode + '\'' +
                ", back_errorMsg='" + back_errorMsg + '\'' +
                ", back_function='" + back_function + '\'' +
                '}';
    }
}
