/*
 * Stand-in for com.jd.smartcloudmobilesdk.utils.Constant (JD smart-cloud SDK): the SDK's
 * constants. The app only uses SERVER_ADDRESS, as part of the key it stores the JD access token
 * under; the address is the JD open-platform host the app's own token URLs name.
 */
package com.jd.smartcloudmobilesdk.utils;

public class Constant {

    public static final String SERVER_ADDRESS = "https://smartopen.jd.com";
}
