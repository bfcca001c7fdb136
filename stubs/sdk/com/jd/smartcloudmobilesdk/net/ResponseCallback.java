/*
 * Stand-in for com.jd.smartcloudmobilesdk.net.ResponseCallback (JD smart-cloud SDK): the outcome
 * of one JD cloud request, answered on the main thread as onStart, then onSuccess or onFailure,
 * then onFinish.
 */
package com.jd.smartcloudmobilesdk.net;

public abstract class ResponseCallback {

    public void onStart() {
    }

    public abstract void onSuccess(String response);

    public abstract void onFailure(String response);

    public void onFinish() {
    }
}
