/*
 * Wraps the list of Wi-Fi entries, which starts empty, with the inherited code, errorCode, message
 * and obj; its text form prints all of these.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * WiFi 配网
 */
public class WiFiList extends ResponseData {
    public List<WiFiInfo> lst = new ArrayList<WiFiInfo>();

    @Override
    public String toString() {
        return "WiFiList{" +
                "lst=" + lst +
                ", code=" + code +
                ", errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                ", obj=" + obj +
                '}';
    }
}
