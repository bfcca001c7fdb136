package com.selvemex.smarthome.view.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene event shown by SceneWindow. The lists start empty and keep the event's order.
 */
public class SceneEvent {

    public String time;
    public String sceneId;
    public String name;
    public String descption;
    public String messageId;
    public List<SceneDevice> devices = new ArrayList<SceneDevice>();
    public List<SceneImage> images = new ArrayList<SceneImage>();
}
