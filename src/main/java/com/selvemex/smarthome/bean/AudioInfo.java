/*
 * Describes one audio device: ids, owner, name, control flag, manufacturer, model, home page and a
 * list of device types, plus inherited response fields.
 */
package com.selvemex.smarthome.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioInfo extends ResponseData {


    public String id;
    public String openUid;
    public String user;
    //名称
    public String name;
    //是否可控
    public boolean controlFlag;
    //厂商
    public String manufacturer;
    //设备模型
    public String model;
    //主页
    public String indexURL;
    //设备类型
    public List<Map> deviceTypes = new ArrayList<Map>();

    /**
     * Prints every own field, with strings in single quotes, then the inherited code, errorCode,
     * message and obj; deviceTypes prints through the List's and each raw Map's own toString.
     */
    @Override
    public String toString() {
        return "AudioInfo{" +
                "id='" + id + '\'' +
                ", openUid='" + openUid + '\'' +
                ", user='" + user + '\'' +
                ", name='" + name + '\'' +
                ", controlFlag=" + controlFlag +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", indexURL='" + indexURL + '\'' +
                ", deviceTypes=" + deviceTypes +
                ", code=" + code +
                ", errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                ", obj=" + obj +
                '}';
    }
}
