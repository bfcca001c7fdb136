package com.selvemex.smarthome.view.bean;

/**
 * One device of a scene event, as the event's "devices" entries give it.
 */
public class SceneDevice {

    public String deviceId;
    public String name;
    public String location;
    public String message;
}
