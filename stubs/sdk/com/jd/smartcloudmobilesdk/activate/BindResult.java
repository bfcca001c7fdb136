/*
 * Stand-in for com.jd.smartcloudmobilesdk.activate.BindResult (JD smart-cloud SDK): the outcome of
 * binding one device to the JD account. Two results are equal when their feed ids are.
 */
package com.jd.smartcloudmobilesdk.activate;

public class BindResult {

    private int bindStatus;
    private String feedId;
    private String deviceMac;
    private String deviceName;

    public BindResult(int bindStatus, String feedId, String deviceMac, String deviceName) {
        this.bindStatus = bindStatus;
        this.feedId = feedId;
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
    }

    public int getBindStatus() {
        return bindStatus;
    }

    public String getFeedId() {
        return feedId;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BindResult)) {
            return false;
        }
        String other = ((BindResult) o).feedId;
        return feedId == null ? other == null : feedId.equals(other);
    }

    @Override
    public int hashCode() {
        return feedId == null ? 0 : feedId.hashCode();
    }

    @Override
    public String toString() {
        return "BindResult{bindStatus=" + bindStatus + ", feedId=" + feedId + ", deviceMac=" + deviceMac
                + ", deviceName=" + deviceName + "}";
    }
}
