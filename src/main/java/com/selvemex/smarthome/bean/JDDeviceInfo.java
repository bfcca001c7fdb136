/*
 * Holds a nickname, user id, device id, MAC address, connection flag and shared-user phone, plus
 * inherited response fields.
 */
package com.selvemex.smarthome.bean;

public class JDDeviceInfo extends ResponseData {


    public String jdNick;
    public String jdUserId;
    public String jdDeviceId;
    public String mac;
    public boolean jdConnectStatus;
    //被分享的用户(手机)
    public String shareUser;
    /**
     * No-argument constructor; jdConnectStatus starts false and every string starts null.
     */
    public JDDeviceInfo() {
    }

    @Override
    public String toString() {
        // Prints every own and inherited field, with strings in single quotes.
        return "JDDeviceInfo{" +
                "jdNick='" + jdNick + '\'' +
                ", jdUserId='" + jdUserId + '\'' +
                ", jdDeviceId='" + jdDeviceId + '\'' +
                ", mac='" + mac + '\'' +
                ", jdConnectStatus=" + jdConnectStatus +
                ", shareUser='" + shareUser + '\'' +
                ", code=" + code +
                ", errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                ", obj=" + obj +
                '}';
    }
}
