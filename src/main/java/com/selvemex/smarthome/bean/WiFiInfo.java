/*
 * Holds one Wi-Fi network entry with its SSID, password, two boolean flags and two type strings.
 * It carries no response status fields.
 */
package com.selvemex.smarthome.bean;

/**
 * WiFi 配网详情
 */
public class WiFiInfo {
    public String ssid;
    public String password;
    public boolean status;
    public String type;
    public String wifiType;
    public boolean showEnable;

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null field prints as 'null'.
        return "WiFiInfo{" +
                "ssid='" + ssid + '\'' +
                ", password='" + password + '\'' +
                ", status=" + status +
                ", type='" + type + '\'' +
                ", wifiType='" + wifiType + '\'' +
                ", showEnable=" + showEnable +
                '}';
    }
}
