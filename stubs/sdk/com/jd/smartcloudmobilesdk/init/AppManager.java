/*
 * Stand-in for com.jd.smartcloudmobilesdk.init.AppManager (JD smart-cloud SDK): the SDK's session,
 * holding the JD access token the app registers. No JD account ever signs in here (the JD cloud is
 * not reachable), so there is no user name.
 */
package com.jd.smartcloudmobilesdk.init;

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
}
