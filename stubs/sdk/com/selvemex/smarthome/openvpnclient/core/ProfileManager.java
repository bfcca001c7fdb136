/*
 * Stand-in for the OpenVPN client core's core.ProfileManager (ics-openvpn style; the core is
 * absent from the source tree): keeps which profile is connected. No tunnel is ever made on this
 * device (see OpenVPNService), so no profile is ever connected and there is nothing to mark.
 */
package com.selvemex.smarthome.openvpnclient.core;

import android.content.Context;

public class ProfileManager {

    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
