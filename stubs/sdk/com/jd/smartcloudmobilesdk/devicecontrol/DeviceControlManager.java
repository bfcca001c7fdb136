/*
 * Stand-in for com.jd.smartcloudmobilesdk.devicecontrol.DeviceControlManager (JD smart-cloud SDK):
 * the JD account's devices (list, details, unbind), asked of the JD cloud with the registered
 * access token (see NetManager). Answers come on the main thread.
 */
package com.jd.smartcloudmobilesdk.devicecontrol;

import android.app.Activity;

import com.google.gson.Gson;
import com.jd.smartcloudmobilesdk.devicecontrol.model.Result;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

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
        NetManager.call("/sdk/device/list", new HashMap<String, Object>(), callback);
    }

    public static void unbindDevice(String feedId, String force, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("feed_id", feedId);
        params.put("force", force);
        NetManager.call("/sdk/device/unbind", params, callback);
    }

    public void getDeviceInfo(String feedId, boolean fromCache, final OnDeviceDataLoadListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("feed_id", feedId);
        NetManager.call("/sdk/device/info", params, new ResponseCallback() {
            @Override
            public void onStart() {
                listener.onStart();
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    if (CommonUtil.isSuccess(response)) {
                        listener.onDetailLoad(new Gson().fromJson(reply.getJSONObject("result").toString(), Result.class));
                    } else {
                        listener.onFailure(reply.getJSONObject("error").optString("errorInfo"));
                    }
                } catch (Exception e) {
                    listener.onFailure(String.valueOf(e));
                }
            }

            @Override
            public void onFailure(String response) {
                listener.onFailure(response);
            }

            @Override
            public void onFinish() {
                listener.onFinish();
            }
        });
    }
}
