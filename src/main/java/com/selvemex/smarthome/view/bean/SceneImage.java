package com.selvemex.smarthome.view.bean;

/**
 * One snapshot of a scene event: its gateway path and the time it was taken.
 */
public class SceneImage {

    public String url;
    public String time;
}
