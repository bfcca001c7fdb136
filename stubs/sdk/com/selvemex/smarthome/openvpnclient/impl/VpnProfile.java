/*
 * Stand-in for the OpenVPN client core's impl.VpnProfile (an ics-openvpn style profile; the core
 * is absent from the source tree): the settings of one VPN connection, handed to OpenVPNService in
 * the start intent's extra "vpnProfile".
 */
package com.selvemex.smarthome.openvpnclient.impl;

import android.content.Context;
import android.content.Intent;

import com.selvemex.smarthome.openvpnclient.common.VPNVlient;
import com.selvemex.smarthome.openvpnclient.core.OpenVPNService;

import java.io.Serializable;

public class VpnProfile implements Serializable {

    private static final long serialVersionUID = 1L;

    public String mName;
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public String mUsername;
    public String mPassword;
    public boolean mUseDefaultRoute;
    public boolean mUseDefaultRoutev6;
    public boolean mCheckRemoteCN;
    public int mAuthenticationType;
    public String mCaFilename;

    public VpnProfile(String name, String serverName, String serverPort, boolean useUdp) {
        mName = name;
        mServerName = serverName;
        mServerPort = serverPort;
        mUseUdp = useUdp;
    }

    /**
     * Returns VPNVlient.no_error_found when the profile can be started.
     */
    public String checkProfile() {
        return VPNVlient.no_error_found;
    }

    public Intent prepareStartService(Context context) {
        return new Intent(context, OpenVPNService.class);
    }

    @Override
    public String toString() {
        return mName;
    }
}
