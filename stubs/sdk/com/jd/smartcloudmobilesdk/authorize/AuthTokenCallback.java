/*
 * Stand-in for com.jd.smartcloudmobilesdk.authorize.AuthTokenCallback (JD smart-cloud SDK): the
 * outcome of a token request.
 */
package com.jd.smartcloudmobilesdk.authorize;

public interface AuthTokenCallback {

    void onSuccess(AuthToken authToken);

    void onFailure(String response);
}
