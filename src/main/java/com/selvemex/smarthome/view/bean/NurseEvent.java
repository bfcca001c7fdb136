package com.selvemex.smarthome.view.bean;

/**
 * One screenshot message of a care event shown by NurseWindow. A message has totalNum
 * screenshots that arrive one at a time: screenShot is the file of number currentNum (1 to
 * totalNum), and the window gathers them in screenShotFiles.
 */
public class NurseEvent {

    public String messageId;
    public String screenShot;
    public String[] screenShotFiles;
    public int currentNum;
    public int totalNum;
}
