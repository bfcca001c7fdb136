/*
 * Stand-in for com.jd.smartcloudmobilesdk.devicecontrol.DeviceControlManager (JD smart-cloud SDK):
 * the JD account's devices (list, details, unbind), all requests to the JD cloud, which is not
 * reachable here: each is answered on the main thread with onStart, onFailure and onFinish.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.app.Activity;

import com.jd.smartcloudmobilesdk.devicecontrol.model.Result;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;

public class DeviceControlManager {

    public interface OnDeviceDataLoadListener {

        void onStart();

        void onDetailLoad(Result result);

        void onFailure(String errorMsg);

        void onFinish();
    }

    public DeviceControlManager(Activity activity, String userName) {
    }

    public static void getDeviceList(ResponseCallback callback) {
        NetManager.answerNotReachable(callback);
    }

    public static void unbindDevice(String feedId, String force, ResponseCallback callback) {
        NetManager.answerNotReachable(callback);
    }

    public void getDeviceInfo(String feedId, boolean fromCache, final OnDeviceDataLoadListener listener) {
        NetManager.runOnMain(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onFailure(NetManager.NOT_REACHABLE);
                listener.onFinish();
            }
        });
    }
}
