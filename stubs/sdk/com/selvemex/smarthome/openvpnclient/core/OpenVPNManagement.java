/*
 * Stand-in for the OpenVPN client core's core.OpenVPNManagement (ics-openvpn style; the core is
 * absent from the source tree): the control interface of a running OpenVPN process.
 */
package com.selvemex.smarthome.openvpnclient.core;

public interface OpenVPNManagement {

    boolean stopVPN(boolean replaceConnection);

    void networkChange(boolean sameNetwork);
}
