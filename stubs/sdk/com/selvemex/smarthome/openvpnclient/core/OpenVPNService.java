/*
 * Stand-in for the OpenVPN client core's core.OpenVPNService (ics-openvpn style VpnService that
 * runs the native openvpn process over a tun device; the core is absent from the source tree).
 * This device has neither, so no tunnel is made: on each start the service reports, through
 * EventCallback, the state the real one reports when it gives up connecting (LEVEL_NOTCONNECTED)
 * and stops. No management connection exists, so mManagement stays null.
 */
package com.selvemex.smarthome.openvpnclient.core;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.selvemex.smarthome.openvpnclient.EventCallback;
import com.selvemex.smarthome.openvpnclient.common.VPNVlient;

public class OpenVPNService extends VpnService {

    private static final String TAG = OpenVPNService.class.getSimpleName();

    public static OpenVPNManagement mManagement;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand(): no tun device here, profile = "
                + (intent != null ? intent.getSerializableExtra("vpnProfile") : null));
        EventCallback.processEvent("LEVEL_NOTCONNECTED", "NOPROCESS", VPNVlient.tun_open_error);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
