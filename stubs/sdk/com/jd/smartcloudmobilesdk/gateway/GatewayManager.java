/*
 * Stand-in for com.jd.smartcloudmobilesdk.gateway.GatewayManager (JD smart-cloud SDK): a JD
 * gateway's sub-devices (supported kinds, scan, bind), through the JD cloud with the registered
 * access token. A scan asks once for the sub-devices of the kind in pairing mode beside the
 * gateway, reports those found, then ends with its final tick (millisUntilFinished 0); a scan
 * stopped before its answer reports nothing. Answers come on the main thread.
 */
package com.jd.smartcloudmobilesdk.gateway;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayManager {

    private static final long SCAN_MILLIS = 60000;

    private int mScan;

    public static void getSubDevices(String feedId, ResponseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("feed_id", feedId);
        NetManager.call("/sdk/gateway/subdevices", params, callback);
    }

    public void addSubDevice(GatewayDevice gatewayDevice, final GatewayScanDevice device,
                             final GatewayBindCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("feed_id", gatewayDevice.getFeed_id());
        params.put("mac", device.getMac());
        NetManager.call("/sdk/gateway/add", params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    Gson gson = new Gson();
                    if (CommonUtil.isSuccess(response)) {
                        JSONObject r = reply.getJSONObject("result");
                        JSONObject bound = new JSONObject().put("mac", device.getMac()).put("feedid", r.getString("feed_id"))
                                .put("productuuid", device.getProductuuid());
                        callback.onSuccess(gson.fromJson(bound.toString(), GatewayScanDevice.class));
                    } else {
                        callback.onError(device, gson.fromJson(reply.getJSONObject("error").toString(), GatewayBindError.class));
                    }
                } catch (Exception e) {
                    callback.onFailure(response);
                }
            }

            @Override
            public void onFailure(String response) {
                callback.onFailure(response);
            }
        });
    }

    public void startScan(GatewayDevice gatewayDevice, final GatewayScanCallback callback) {
        final int scan = ++mScan;
        Map<String, Object> params = new HashMap<>();
        params.put("feed_id", gatewayDevice.getFeed_id());
        params.put("product_uuid", gatewayDevice.getSubDevice().getProduct_uuid());
        NetManager.call("/sdk/gateway/scan", params, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                if (scan != mScan) {
                    return;
                }
                try {
                    if (CommonUtil.isSuccess(response)) {
                        String result = new JSONObject(response).getJSONArray("result").toString();
                        List<GatewayScanDevice> found = new Gson().fromJson(result,
                                new TypeToken<List<GatewayScanDevice>>() {
                                }.getType());
                        if (!found.isEmpty()) {
                            callback.onScanResult(found);
                        }
                    }
                } catch (Exception e) {
                    // an unreadable answer finds nothing
                }
                callback.onTimerTick(SCAN_MILLIS, 0);
            }

            @Override
            public void onFailure(String response) {
                if (scan == mScan) {
                    callback.onTimerTick(SCAN_MILLIS, 0);
                }
            }
        });
    }

    public void stopScan() {
        mScan++;
    }
}
