/*
 * Stand-in for com.jd.smartcloudmobilesdk.gateway.GatewayDevice (JD smart-cloud SDK): the JD
 * gateway a sub-device scan runs on, with the kind of sub-device to add.
 */
package com.jd.smartcloudmobilesdk.gateway;

public class GatewayDevice {

    private String product_uuid;
    private String feed_id;
    private String device_id;
    private String device_name;
    private GatewaySubDevice subDevice;

    public String getProduct_uuid() {
        return product_uuid;
    }

    public void setProduct_uuid(String product_uuid) {
        this.product_uuid = product_uuid;
    }

    public String getFeed_id() {
        return feed_id;
    }

    public void setFeed_id(String feed_id) {
        this.feed_id = feed_id;
    }

    public String getDevice_id() {
        return device_id;
    }

    public void setDevice_id(String device_id) {
        this.device_id = device_id;
    }

    public String getDevice_name() {
        return device_name;
    }

    public void setDevice_name(String device_name) {
        this.device_name = device_name;
    }

    public GatewaySubDevice getSubDevice() {
        return subDevice;
    }

    public void setSubDevice(GatewaySubDevice subDevice) {
        this.subDevice = subDevice;
    }
}
