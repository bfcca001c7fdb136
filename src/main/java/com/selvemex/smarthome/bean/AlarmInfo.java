/*
 * Holds one alarm's time, title and content as strings, plus the code, errorCode, message and obj
 * fields inherited from ResponseData; toString prints all of them.
 */
package com.selvemex.smarthome.bean;

public class AlarmInfo extends ResponseData {

    public String time;
    public String title;
    public String content;


    @Override
    public String toString() {
        return "AlarmInfo{" +
                "time='" + time + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", code=" + code +
                ", errorCode='" + errorCode + '\'' +
                ", message='" + message + '\'' +
                ", obj=" + obj +
                '}';
    }
}
