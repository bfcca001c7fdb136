/*
 * Stand-in for com.jd.smartcloudmobilesdk.authorize.AuthorizeCallback (JD smart-cloud SDK): gets
 * the code and state of a finished JD authorisation.
 */
package com.jd.smartcloudmobilesdk.authorize;

public interface AuthorizeCallback {

    void onResponse(String code, String state);
}
