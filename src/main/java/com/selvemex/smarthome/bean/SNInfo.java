/*
 * Adds a single serial-number string to the response fields; unlike the base text form, its text
 * form includes obj.
 */
package com.selvemex.smarthome.bean;

public class SNInfo extends ResponseData {

    public String sn;

    @Override
    public String toString() {
        return "SNInfo [sn=" + sn + ", code=" + code + ", errorCode=" + errorCode + ", message=" + message + ", obj="
                + obj + "]";
    }


}
