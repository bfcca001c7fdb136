/*
 * Stand-in for the OpenVPN client core's core.OpenVPNService (ics-openvpn style VpnService that
 * runs the native openvpn process over a tun device; the core is absent from the source tree).
 * The tunnel is a device, so none is made here, and no TLS is spoken. On a start it reports through
 * EventCallback what a tunnel that opens reports: connecting while it opens a TCP connection to the
 * profile's server and port (the app's relay port), connected once that connection stands, and not
 * connected when the connection cannot be made or mManagement.stopVPN ends it. networkChange
 * reports reconnecting, then connected again.
 */
package com.selvemex.smarthome.openvpnclient.core;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.selvemex.smarthome.openvpnclient.EventCallback;
import com.selvemex.smarthome.openvpnclient.common.VPNVlient;
import com.selvemex.smarthome.openvpnclient.impl.VpnProfile;

import java.net.InetSocketAddress;
import java.net.Socket;

public class OpenVPNService extends VpnService {

    private static final String TAG = OpenVPNService.class.getSimpleName();

    public static OpenVPNManagement mManagement;

    private static Socket server;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final VpnProfile profile = intent == null ? null : (VpnProfile) intent.getSerializableExtra("vpnProfile");
        Log.i(TAG, "onStartCommand(): profile = " + profile);
        if (profile == null) {
            EventCallback.processEvent("LEVEL_NOTCONNECTED", "NOPROCESS", VPNVlient.tun_open_error);
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        new Thread("openvpn") {
            @Override
            public void run() {
                EventCallback.processEvent("LEVEL_CONNECTING_NO_SERVER_REPLY_YET", "TCP_CONNECT", "connecting to " + profile.mServerName);
                try {
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(profile.mServerName, Integer.parseInt(profile.mServerPort)), 5000);
                    synchronized (OpenVPNService.class) {
                        closeServer();
                        server = s;
                        mManagement = new Management(OpenVPNService.this, startId);
                    }
                    EventCallback.processEvent("LEVEL_CONNECTED", "CONNECTED", "connected to " + profile.mServerName);
                } catch (Exception e) {
                    Log.i(TAG, "run(): no server: " + e);
                    EventCallback.processEvent("LEVEL_NOTCONNECTED", "NOPROCESS", VPNVlient.tun_open_error);
                    stopSelf(startId);
                }
            }
        }.start();
        return START_NOT_STICKY;
    }

    private static void closeServer() {
        if (server != null) {
            try {
                server.close();
            } catch (Exception e) {
            }
            server = null;
        }
    }

    /** the control of the running tunnel */
    private static class Management implements OpenVPNManagement {
        private final OpenVPNService service;
        private final int startId;

        Management(OpenVPNService service, int startId) {
            this.service = service;
            this.startId = startId;
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            synchronized (OpenVPNService.class) {
                closeServer();
                if (mManagement == this) {
                    mManagement = null;
                }
            }
            EventCallback.processEvent("LEVEL_NOTCONNECTED", "NOPROCESS", "stopped");
            service.stopSelf(startId);
            return true;
        }

        @Override
        public void networkChange(boolean sameNetwork) {
            EventCallback.processEvent("LEVEL_CONNECTING_NO_SERVER_REPLY_YET", "RECONNECTING", "network change");
            EventCallback.processEvent("LEVEL_CONNECTED", "CONNECTED", "reconnected");
        }
    }
}
