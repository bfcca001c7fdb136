/*
 * Holds a gateway IP, a port, a user name and a password alongside the inherited status fields;
 * its text form prints only these four values.
 */
package com.selvemex.smarthome.bean;

/**
 * 配网结果查询
 */
public class SystemInfo extends ResponseData {

    public String gatewayIp;
    public int port;
    public String usrname;
    public String password;

    @Override
    public String toString() {
        return "SystemInfo [gatewayIp=" + gatewayIp + ", port=" + port + ", usrname=" + usrname + ", password="
                + password + "]";
    }
}
