package com.selvemex.smarthome.view.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * One screenshot message of a scene event shown by Scene2Window. A message has totalNum
 * screenshots that arrive one at a time: screenShot is the file of number currentNum (1 to
 * totalNum), and the window gathers them in screenShotFiles. The lists start empty.
 */
public class SceneEvent2 {

    public String name;
    public String messageId;
    public String screenShot;
    public String[] screenShotFiles;
    public int currentNum;
    public int totalNum;
    public List<SceneDevice> devices = new ArrayList<SceneDevice>();
    public List<PlayInfo> playInfos = new ArrayList<PlayInfo>();

    /**
     * A video of the event; the window plays the first one's url.
     */
    public static class PlayInfo {
        public String url;
    }
}
