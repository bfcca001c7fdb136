/*
 * Holds one fault report: a numeric id, name, phone number, description, int status, serial
 * number, and creation and update times kept as strings.
 */
package com.selvemex.smarthome.bean;

public class FaultInfo extends ResponseData {

    public int faultId;
    public String name;
    public String phonenum;
    public String faultdes;
    public int status;
    public String sn;
    public String createtime;
    public String updatetime;

    public FaultInfo() {}

    /**
     * Prints only this class's own fields; the inherited code, errorCode, message and obj are left
     * out.
     */
    @Override
    public String toString() {
        return "FaultInfo{" +
                "faultId=" + faultId +
                ", name='" + name + '\'' +
                ", phonenum='" + phonenum + '\'' +
                ", faultdes='" + faultdes + '\'' +
                ", status=" + status +
                ", sn='" + sn + '\'' +
                ", createtime='" + createtime + '\'' +
                ", updatetime='" + updatetime + '\'' +
                '}';
    }
}
