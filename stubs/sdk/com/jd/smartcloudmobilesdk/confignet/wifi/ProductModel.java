/*
 * Stand-in for com.jd.smartcloudmobilesdk.confignet.wifi.ProductModel (JD smart-cloud SDK): a JD
 * product record, filled by Gson from a product lookup's "result".
 */
package com.jd.smartcloudmobilesdk.confignet.wifi;

public class ProductModel {

    private String name;
    private String config_type;

    public String getName() {
        return name;
    }

    public String getConfig_type() {
        return config_type;
    }
}
