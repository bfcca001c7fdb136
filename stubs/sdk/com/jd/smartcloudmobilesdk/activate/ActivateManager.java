/*
 * Stand-in for com.jd.smartcloudmobilesdk.activate.ActivateManager (JD smart-cloud SDK): activates
 * devices that joined the network in a Wi-Fi setup and binds them to the JD account of the
 * registered access token, through the JD cloud. Each device is answered on the main thread:
 * onSuccess with the bind result, onError with the cloud's refusal, onFailure when the cloud was
 * not reached.
 */
package com.jd.smartcloudmobilesdk.activate;

import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivateManager {

    public void activateBindDevice(List<WiFiScanDevice> deviceList, final BindCallback callback) {
        for (final WiFiScanDevice device : deviceList) {
            Map<String, Object> params = new HashMap<>();
            params.put("mac", device.getMac());
            params.put("product_uuid", device.productuuid);
            NetManager.call("/sdk/activate", params, new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    try {
                        JSONObject reply = new JSONObject(response);
                        if (!CommonUtil.isSuccess(response)) {
                            callback.onError(device, reply.getJSONObject("error").optString("errorInfo"));
                            return;
                        }
                        JSONObject r = reply.getJSONObject("result");
                        callback.onSuccess(device, new BindResult(r.getInt("bind_status"), r.getString("feed_id"),
                                device.getMac(), r.getString("device_name")));
                    } catch (Exception e) {
                        callback.onFailure(device, response);
                    }
                }

                @Override
                public void onFailure(String response) {
                    callback.onFailure(device, response);
                }
            });
        }
    }
}
