/*
 * Stand-in for com.jd.smartcloudmobilesdk.confignet.ConfigNetManager (JD smart-cloud SDK): Wi-Fi
 * setup of JD devices and the product lookup. There is no radio here: the setup's network name,
 * password and product go to the JD cloud stand-in, which stands for the devices in the home that
 * hear it; the devices of that product that joined the network come back as the scan result
 * (soft AP first reports whether the phone reached the access point of a device of the product). A setup stopped
 * before its answer reports nothing. Answers come on the main thread.
 */
package com.jd.smartcloudmobilesdk.confignet;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiConfigCallback;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigNetManager {

    /** counts the setups started; a stop makes the answer of the running one stale */
    private int mRun;

    public static void getProductByProductUuid(String productUuid, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("product_uuid", productUuid);
        NetManager.call("/sdk/product", params, callback);
    }

    public void startSmartConfig(WiFiConfigItem item, WiFiConfigCallback callback) {
        config(item, false, callback);
    }

    public void startSoftApConfig(WiFiConfigItem item, WiFiConfigCallback callback) {
        config(item, true, callback);
    }

    public void startOneStepConfig(WiFiConfigItem item, WiFiConfigCallback callback) {
        config(item, false, callback);
    }

    public void stopSmartConfig() {
        mRun++;
    }

    public void stopSoftApConfig() {
        mRun++;
    }

    public void stopOneStepConfig() {
        mRun++;
    }

    private void config(final WiFiConfigItem item, final boolean softAp, final WiFiConfigCallback callback) {
        final int run = ++mRun;
        Map<String, Object> params = new HashMap<>();
        params.put("ssid", item.ssid);
        params.put("pwd", item.password);
        params.put("product_uuid", item.productUuid);
        NetManager.call("/sdk/config", params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (run != mRun) {
                    return;
                }
                if (!CommonUtil.isSuccess(response)) {
                    callback.onConfigFailed(response);
                    return;
                }
                try {
                    JSONObject result = new JSONObject(response).getJSONObject("result");
                    List<WiFiScanDevice> found = new Gson().fromJson(result.getJSONArray("devices").toString(),
                            new TypeToken<List<WiFiScanDevice>>() {
                            }.getType());
                    if (softAp) {
                        callback.onConnectAp(result.getBoolean("ap"), item.ssid);
                    }
                    callback.onScanResult(found);
                } catch (Exception e) {
                    callback.onConfigFailed(String.valueOf(e));
                }
            }

            @Override
            public void onFailure(String response) {
                if (run == mRun) {
                    callback.onConfigFailed(response);
                }
            }
        });
    }
}
