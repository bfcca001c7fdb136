/*
 * Stand-in for com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice (JD smart-cloud SDK): a
 * device found during Wi-Fi setup. Two of them are equal when their MACs are.
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

public class WiFiScanDevice {

    public String mac;
    public String productuuid;

    public String getMac() {
        return mac;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WiFiScanDevice)) {
            return false;
        }
        String other = ((WiFiScanDevice) o).mac;
        return mac == null ? other == null : mac.equals(other);
    }

    @Override
    public int hashCode() {
        return mac == null ? 0 : mac.hashCode();
    }
}
