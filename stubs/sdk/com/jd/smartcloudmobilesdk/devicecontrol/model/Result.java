/*
 * Stand-in for com.jd.smartcloudmobilesdk.devicecontrol.model.Result (JD smart-cloud SDK): a JD
 * device's details, with its device record and its product record.
 */
package com.jd.smartcloudmobilesdk.devicecontrol.model;

public class Result {

    private Device device;
    private Product product;

    public Device getDevice() {
        return device;
    }

    public Product getProduct() {
        return product;
    }

    public static class Device {

        public String device_id;
        public String feed_id;
        public String device_name;
        public int main_sub_type;

        public String getDevice_id() {
            return device_id;
        }

        public String getFeed_id() {
            return feed_id;
        }

        public String getDevice_name() {
            return device_name;
        }

        public int getMain_sub_type() {
            return main_sub_type;
        }
    }

    public static class Product {

        public String product_uuid;

        public String getProduct_uuid() {
            return product_uuid;
        }
    }
}
