/*
 * Stand-in for com.jd.smartcloudmobilesdk.gateway.GatewaySubDevice (JD smart-cloud SDK): a kind of
 * sub-device a JD gateway supports, filled by Gson from "sub_device_types".
 */
package com.jd.smartcloudmobilesdk.gateway;

public class GatewaySubDevice {

    public String product_uuid;
    public String product_id;
    public String product_name;
    public String img_url;
    public int sub_add_type;
    public int protocol;

    public String getProduct_uuid() {
        return product_uuid;
    }

    public void setProduct_uuid(String product_uuid) {
        this.product_uuid = product_uuid;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_name() {
        return product_name;
    }

    public String getImg_url() {
        return img_url;
    }

    public int getSub_add_type() {
        return sub_add_type;
    }

    public void setSub_add_type(int sub_add_type) {
        this.sub_add_type = sub_add_type;
    }

    public int getProtocol() {
        return protocol;
    }
}
