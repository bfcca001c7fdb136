/*
 * Stand-in for com.jd.smartcloudmobilesdk.authorize.AuthorizeManager (JD smart-cloud SDK): JD
 * account authorisation. authorize() would open the JD login page, which is not reachable here;
 * its callback has no failure path, so it is only logged and never answered. registerAccessToken
 * keeps the token in AppManager.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.util.Log;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.NetManager;

public class AuthorizeManager {

    private static final String TAG = "AuthorizeManager";

    private static AuthorizeManager instance;

    public static synchronized AuthorizeManager getInstance() {
        if (instance == null) {
            instance = new AuthorizeManager();
        }
        return instance;
    }

    public static void registerAccessToken(String accessToken) {
        AppManager.getInstance().setAccessToken(accessToken);
    }

    public void authorize(String appKey, String redirectUri, String appSecret, AuthorizeCallback callback) {
        Log.w(TAG, "authorize(): " + NetManager.NOT_REACHABLE + ", redirectUri = " + redirectUri);
    }
}
