/*
 * Describes one device by user, id, name, icon URL, manufacturer, model, type and an OCF support
 * flag, plus inherited response fields.
 */
package com.selvemex.smarthome.bean;

public class JDDevice extends ResponseData {
    public String user;
    public String id;
    public String name;
    public String iconURL;
    /**
     * 制造商
     */
    public String manufacturer;
    /**
     * 设备型号
     */
    public String deviceModel;
    /**
     * 设备类型
     */
    public String deviceType;

    /**
     * 是否支持OCF
     */
    public boolean ocfFlag;

    /**
     * No-argument constructor; ocfFlag starts false and every string starts null.
     */
    public JDDevice() {
    }

    @Override
    public String toString() {
        // Prints code, errorCode and message but not obj.
        return "JDDevice [user=" + user + ", id=" + id + ", name=" + name + ", iconURL=" + iconURL + ", manufacturer="
                + manufacturer + ", deviceModel=" + deviceModel + ", deviceType=" + deviceType + ", ocfFlag=" + ocfFlag
                + ", code=" + code + ", errorCode=" + errorCode + ", message=" + message + "]";
    }

}
