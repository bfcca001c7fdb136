/*
 * Stand-in for com.jd.smartcloudmobilesdk.authorize.AuthorizeManager (JD smart-cloud SDK): JD
 * account authorisation. authorize() opens the JD login screen (AuthorizeActivity) for the app's
 * key and redirect address; when the person has signed in there, the JD cloud redirects to that
 * address with the code and state, which go to the callback on the main thread. Leaving the
 * screen answers nothing (the callback has no failure path). registerAccessToken keeps the token
 * in AppManager.
 */
package com.jd.smartcloudmobilesdk.authorize;

import android.content.Context;
import android.content.Intent;

import com.jd.smartcloudmobilesdk.init.AppManager;

public class AuthorizeManager {

    private static AuthorizeManager instance;

    /** the callback of the authorisation in progress */
    AuthorizeCallback pending;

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
        pending = callback;
        Context context = AppManager.getInstance().getContext();
        Intent intent = new Intent(context, AuthorizeActivity.class);
        intent.putExtra("client_id", appKey);
        intent.putExtra("redirect_uri", redirectUri);
        intent.putExtra("state", Long.toHexString(System.nanoTime()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
