/*
 * Stand-in for com.jd.smartcloudmobilesdk.init.AppManager (JD smart-cloud SDK): the SDK's session,
 * holding the JD access token the app registers. The user name is not kept here: the JD cloud
 * knows the user by the token.
 */
package com.jd.smartcloudmobilesdk.init;

import android.content.Context;

public class AppManager {

    private static AppManager instance;

    private String mAccessToken;

    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public synchronized String getAccessToken() {
        return mAccessToken;
    }

    public String getUserName() {
        return null;
    }

    /** the app's context, where the SDK opens its screens (a stand-in helper) */
    public Context getContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
