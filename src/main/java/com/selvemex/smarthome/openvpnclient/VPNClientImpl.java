/*
 * Configures and drives the VPN connection through one static profile. initVPN builds and
 * validates that profile from the server, credentials and CA certificate, then returns the system
 * consent intent. startVPN later hands the same profile to the VPN service, so it needs a
 * successful initVPN first. stopVPN and reConnectVPN act on the running service's management
 * interface when one exists.
 */
package com.selvemex.smarthome.openvpnclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.selvemex.smarthome.openvpnclient.common.VPNVlient;
import com.selvemex.smarthome.openvpnclient.core.OpenVPNService;
import com.selvemex.smarthome.openvpnclient.core.ProfileManager;
import com.selvemex.smarthome.openvpnclient.impl.VpnProfile;

public class VPNClientImpl {

    private static final String TAG = VPNClientImpl.class.getSimpleName();

    /**
     * initVPN replaces this on each call, and startVPN sends it to the service.
     */
    private static VpnProfile vpnInfo = null;

    /**
     * Throws with the profile's own error text when validation fails. The returned intent is null
     * when the app already holds VPN consent; otherwise the caller must show it and wait for
     * approval before calling startVPN.
     */
    public static Intent initVPN(Context context, String serverName,
                                 String portName, String userName, String password,
                                 String certificationDetails, boolean isUseUDPPrtocol)
            throws Exception {

        Log.i(TAG, "initVPN(): serverName = " + serverName + ", serverPort = "
                + portName + ", userName = " + userName + ", password = "
                + "******");

        Log.i(TAG, "initVPN(): useUDPPrtocol = " + isUseUDPPrtocol
                + ", caCert = " + certificationDetails);

        vpnInfo = new VpnProfile("vpnclient", serverName, portName,
                isUseUDPPrtocol);
        vpnInfo.mUsername = userName;
        vpnInfo.mPassword = password.trim();
        vpnInfo.mUseUdp = isUseUDPPrtocol;
        vpnInfo.mUseDefaultRoute = false;
        vpnInfo.mUseDefaultRoutev6 = false;
        vpnInfo.mCheckRemoteCN = false;
        vpnInfo.mAuthenticationType = 3;

        vpnInfo.mUseDefaultRoute = false;
        vpnInfo.mUseDefaultRoutev6 = false;

        // Wraps a bare base64 body in PEM markers; for example, "ABC" becomes the header, a
        // newline, "ABC", a newline and the footer.
        if (!certificationDetails.startsWith("-----BEGIN CERTIFICATE-----")) {
            certificationDetails = "-----BEGIN CERTIFICATE-----\n"
                    + certificationDetails;
            if (!certificationDetails.endsWith("\n")) {
                certificationDetails += "\n";
            }
            certificationDetails += "-----END CERTIFICATE-----";

        } else if (!certificationDetails
                .startsWith("-----BEGIN CERTIFICATE-----\n")) {
            certificationDetails = certificationDetails.replaceAll(
                            "-----BEGIN CERTIFICATE-----",
                            "-----BEGIN CERTIFICATE-----\n").replaceAll(
                            "-----END CERTIFICATE-----",
                            "\n-----END CERTIFICATE-----");
        }

        vpnInfo.mCaFilename = "[[NAME]]ca.crt[[INLINE]]" + certificationDetails;
        Log.e(TAG, "initVPN(): vpn = " + vpnInfo.toString());
        String vpnok = vpnInfo.checkProfile();
        Log.i(TAG, "initVPN(): vpnok = " + vpnok);

        // Any message from checkProfile other than no_error_found aborts setup.
        if (!vpnok.equals(VPNVlient.no_error_found)) {
            throw new Exception(vpnok);
        }

        Intent intent = VpnService.prepare(context);
        Log.i(TAG, "initVPN(): prepare intent = " + intent);

        return intent;
    }

    public static void startVPN(Activity activity) {
        Log.i(TAG, "startVPN = " + activity);
        try {
            // A null intent means nothing is started; exceptions here are only printed, so callers
            // get no failure signal.
            Intent intent = vpnInfo.prepareStartService(activity
                    .getApplicationContext());
            if (intent != null)
                intent.putExtra("vpnProfile", vpnInfo);

            Log.i(TAG, "startVPN = " + intent);
            if (intent != null)
                activity.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the result of the management stop call, or true when no management interface is
     * running.
     */
    public static boolean stopVPN(Context context) {
        Log.i(TAG, "stopVPN = " + context);

        if (context != null) {
            ProfileManager.setConntectedVpnProfileDisconnected(context);
        }

        if (OpenVPNService.mManagement != null) {
            return OpenVPNService.mManagement.stopVPN(false);
        } else {
            return true;
        }
    }

    public static void reConnectVPN(Context context) {
        Log.i(TAG, "reConnectVPN = " + context);

        // Without an active management interface this call does nothing.
        if (OpenVPNService.mManagement != null) {
            OpenVPNService.mManagement.networkChange(false);
        }
    }

}
