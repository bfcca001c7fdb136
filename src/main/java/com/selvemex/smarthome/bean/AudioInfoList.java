/*
 * Wraps a list of AudioInfo items with the inherited response fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;

public class AudioInfoList extends ResponseData {

    /**
     * Initialised to an empty ArrayList, so a new instance reports zero items instead of null.
     */
    public List<AudioInfo> lst = new ArrayList<AudioInfo>();


    @Override
    public String toString() {
        return "AudioInfoList{" +
                "lst=" + lst +
                ", code=" + code +
                ", errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                ", obj=" + obj +
                '}';
    }
}
