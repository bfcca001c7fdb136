/*
 * Wraps a list of JDDevice entries with the inherited response fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class JDDeviceList extends ResponseData {
    /**
     * Starts empty rather than null.
     */
    public List<JDDevice> lst = new ArrayList<JDDevice>();

    @Override
    public String toString() {
        return "JDDeviceList [lst=" + lst + ", code=" + code + ", errorCode=" + errorCode + ", message=" + message
                + "]";
    }
}
