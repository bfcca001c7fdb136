/*
 * Wraps a list of AlarmInfo items with the inherited response fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class AlarmInfoList extends ResponseData {

    /**
     * Starts as an empty ArrayList, so a fresh instance has no items rather than a null list.
     */
    public List<AlarmInfo> lst = new ArrayList<AlarmInfo>();

    @Override
    public String toString() {
        return "AlarmInfoList{" +
                "lst=" + lst +
                ", code=" + code +
                ", errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                ", obj=" + obj +
                '}';
    }
}
