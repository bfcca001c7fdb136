/*
 * Stand-in for com.jd.smartcloudmobilesdk.gateway.GatewayScanDevice (JD smart-cloud SDK): a
 * sub-device found by a gateway scan. Two of them are equal when their MACs are.
 */
package com.jd.smartcloudmobilesdk.gateway;

public class GatewayScanDevice {

    private String mac;
    private String feedid;
    private String productuuid;

    public String getMac() {
        return mac;
    }

    public String getFeedid() {
        return feedid;
    }

    public String getProductuuid() {
        return productuuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayScanDevice)) {
            return false;
        }
        String other = ((GatewayScanDevice) o).mac;
        return mac == null ? other == null : mac.equals(other);
    }

    @Override
    public int hashCode() {
        return mac == null ? 0 : mac.hashCode();
    }
}
