/*
 * Holds the result of a token check, which toString prints: an active flag, expiry, user name,
 * client id, authority and scope arrays, and the inherited response fields.
 */
package com.selvemex.smarthome.bean;

import java.util.Arrays;

/**
 * Token信息
 */
public class CheckToken extends ResponseData {

    //是否可用
    public boolean active;
    public long exp;
    public String user_name;
    /**
     * Arrays.toString prints a null array as "null", so toString does not throw when these are
     * unset.
     */
    public String[] authorities;
    public String client_id;
    public String[] scope;

    public CheckToken() {
    }

    @Override
    public String toString() {
        return "CheckToken{" +
                "active=" + active +
                ", exp=" + exp +
                ", user_name='" + user_name + '\'' +
                ", authorities=" + Arrays.toString(authorities) +
                ", client_id='" + client_id + '\'' +
                ", scope=" + Arrays.toString(scope) +
                ", code=" + code +
                ", errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                ", obj=" + obj +
                '}';
    }
}
