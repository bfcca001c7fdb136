/*
 * Connects a WebView page to the smart cloud device SDK: the page calls the JavascriptInterface
 * methods to start or stop Wi-Fi or Zigbee setup and to list devices, and each outcome goes back
 * to the page as a call to its onConfigEvent function with a status code. Wi-Fi setup runs in
 * steps. startConfigWifiDevice stores the network and product UUID and fetches the product model.
 * The model's config type picks a setup mode, and the WiFiConfigCallback passes newly scanned
 * matching devices to ActivateManager for binding. Bind results from either the SDK or the
 * activation path go through onBindSuccess, which reports each one only once.
 */
package com.selvemex.smarthomemobile.js;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvemex.smarthomemobile.js.jddevice.ZigbeeDeviceConfigNet;
import com.selvemex.smarthomemobile.util.MyLog;
import com.google.gson.Gson;
import com.jd.smartcloudmobilesdk.activate.ActivateManager;
import com.jd.smartcloudmobilesdk.activate.BindCallback;
import com.jd.smartcloudmobilesdk.activate.BindResult;
import com.jd.smartcloudmobilesdk.confignet.ConfigNetManager;
import com.jd.smartcloudmobilesdk.confignet.WiFiConfigItem;
import com.jd.smartcloudmobilesdk.confignet.wifi.ProductModel;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiConfigCallback;
import com.jd.smartcloudmobilesdk.confignet.wifi.WiFiScanDevice;
import com.jd.smartcloudmobilesdk.devicecontrol.DeviceControlManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDJS {

    private static final String TAG = JDJS.class.getSimpleName();

    /**
     * Devices whose binding succeeded; onScanResult skips any device already in this list, so a
     * device reported again by a later scan is not bound twice (membership relies on
     * WiFiScanDevice equality).
     */
    private List<WiFiScanDevice> mBindDeviceList;
    /**
     * Bind results already sent to the page; onBindSuccess checks it so each result is reported
     * once. Nothing in this class removes entries from either list.
     */
    private List<BindResult> mBindResultList;
    private ActivateManager mActivateManager;
    protected ConfigNetManager mConfigManager;




    /**
     * First argument of onConfigEvent; the page's handler has to use these same numbers to tell
     * events apart.
     */
    public static final int BIND_SUCCESS = 1;
    public static final int BIND_ERROR = 2;
    public static final int BIND_FAILURE = 3;
    public static final int NO_FOUND = 4;
    public static final int CONNECT_AP_SUCCESS = 5;
    public static final int CONNECT_AP_FAILURE = 6;
    public static final int CONFIG_FAILURE = 7;
    public static final int GET_PRODUCT_INFO_FAILURE = 8;
    public static final int CONFIG_SUCCESS = 9;
    public static final int GET_LIST_SUCCESS = 10;
    public static final int GET_LIST_FAILURE = 11;

    /**
     * Must be an Activity whenever startConfigZigbeeDevice is called, because that method casts
     * it.
     */
    private Context mContext;
    /**
     * Null until a product fetch succeeds; stopConfigWifiDevice reads its config type to choose
     * what to stop, and onConfigBind reads its name.
     */
    private ProductModel mProductModel;
    /**
     * These three are set by startConfigWifiDevice and read later, from the asynchronous product
     * callback and from onScanResult.
     */
    private String mDeviceConfigWifiSSID;
    private String mDeviceConfigWifiPwd;
    private String mDeviceConfigProductUUID;
    private WiFiConfigCallback mConfigCallback;

    /**
     * Static so the static onConfigEvent can reach it; each new instance replaces it, so events go
     * to the WebView of the most recently built bridge.
     */
    private static WebView wv;

    public JDJS(Context context, WebView wv) {
        this.mContext = context;
        this.wv = wv;
        MyLog.i(TAG, "JDJS(): ");


        mConfigManager = new ConfigNetManager();
        mBindDeviceList = new ArrayList<>();
        mBindResultList = new ArrayList<>();
        mActivateManager = new ActivateManager();
        // One callback object is shared by all three setup modes started in
        // getProductByProductUuid.
        mConfigCallback = new WiFiConfigCallback() {
            @Override
            public void onScanResult(List<WiFiScanDevice> deviceList) {
                // A null or empty scan sends NO_FOUND with zero and empty strings and starts no
                // binding.
                if (deviceList == null || deviceList.isEmpty()) {
                    MyLog.i(TAG, "DeviceConfigNet WiFiConfigCallback onScanResult 没有找到");
                    onConfigEvent(NO_FOUND, 0, "", "", "");
                    return;
                }
                List<WiFiScanDevice> scanList = new ArrayList<>();
                for (WiFiScanDevice device : deviceList) {
                    // A device passes only if it is not yet bound and its product UUID equals the
                    // one requested. Example: a scan of three devices, one already bound and one
                    // of another product, yields one CONFIG_SUCCESS event and a one-element bind
                    // list.
                    if (!mBindDeviceList.contains(device) && device.productuuid.equals(mDeviceConfigProductUUID)) {
                        // The event carries the device MAC in the deviceMac slot and is sent
                        // before binding starts.
                        onConfigEvent(CONFIG_SUCCESS, 0, "", device.getMac(), "");
                        scanList.add(device);
                    }
                }
                // If every scanned device was filtered out, no binding starts and no further event
                // is sent.
                if (!scanList.isEmpty()) {
                    MyLog.i(TAG, "onScanResult(): deviceList.size() = " + deviceList.size());
                    activateBindDevice(scanList);
                }
            }

            @Override
            public void onConnectAp(boolean success, String ssid) {
                MyLog.i(TAG, "onConnectAp(): success = " + success + ", ssid = " + ssid);
                if (success) {
                    // The SSID travels in the last, "other" argument of the event.
                    onConfigEvent(CONNECT_AP_SUCCESS, 0, "", "", ssid);
                } else {
                    onConfigEvent(CONNECT_AP_FAILURE, 0, "", "", ssid);
                }
            }

            @Override
            public void onConfigFailed(String error) {
                MyLog.i(TAG, "onConfigFailed(): error = " + error);
                onConfigEvent(CONFIG_FAILURE, 0, "", "", "");
            }

            @Override
            public void onConfigBind(String feedId, String deviceId, int bindStatus) {
                MyLog.i(TAG,"DeviceConfigNet onConfigBind feedId: "+feedId+" bindStatus: "+bindStatus);
                String deviceName="";
                if (mProductModel != null) {
                    deviceName = mProductModel.getName();
                }
                // Builds the result from the SDK's own bind report; the name is empty when no
                // product model has been fetched.
                BindResult bindResult = new BindResult(bindStatus, feedId,deviceId, deviceName);
                onBindSuccess(bindResult);
            }
        };
    }

    /**
     * Passed to ActivateManager by activateBindDevice; results for devices bound from a scan come
     * back here.
     */
    private BindCallback mBindCallback = new BindCallback() {
        @Override
        public void onSuccess(WiFiScanDevice device, BindResult bindResult) {
            MyLog.i(TAG, "onSuccess(): bindResult = " + bindResult);
            // A null device or result is dropped with no event to the page.
            if (device == null || bindResult == null) {
                return;
            }

            // Recording the device here is what makes later scans skip it in onScanResult.
            if (!mBindDeviceList.contains(device)) {
                mBindDeviceList.add(device);
            }

            onBindSuccess(bindResult);
        }

        @Override
        public void onError(WiFiScanDevice device, String error) {
            MyLog.i(TAG, "onError(): error = " + error);
            // The error text is only logged; the page receives just the code, BIND_ERROR here and
            // BIND_FAILURE below.
            onConfigEvent(BIND_ERROR, 0, "", "", "");
        }

        @Override
        public void onFailure(WiFiScanDevice device, String response) {
            MyLog.i(TAG, "onFailure(): response = " + response);
            onConfigEvent(BIND_FAILURE, 0, "", "", "");
        }
    };

    /**
     * 激活绑定扫描到的设备
     */
    private void activateBindDevice(List<WiFiScanDevice> dstDeviceList) {
        if (mActivateManager != null) {
            mActivateManager.activateBindDevice(dstDeviceList, mBindCallback);
        }
    }

    /**
     * Both onConfigBind and the bind callback funnel here. The contains check relies on BindResult
     * equality, so a result equal to one already reported sends nothing.
     */
    protected void onBindSuccess(BindResult bindResult) {
        if (!mBindResultList.contains(bindResult)) {
            mBindResultList.add(bindResult);
            MyLog.i(TAG, "onBindSuccess(): bindResult = " + bindResult.toString());
            int bindStatus = bindResult.getBindStatus();
            String feedId = bindResult.getFeedId();
            String deviceMac = bindResult.getDeviceMac();
            String deviceName = bindResult.getDeviceName();
            MyLog.i(TAG, "onBindSuccess(): bindStatus =" + bindStatus + ", feedId" + feedId + ", deviceMac" + deviceMac
                    + ", deviceName" + deviceName);
            // Argument order maps status, bind status, feed id, MAC, and then the device name in
            // the "other" slot.
            onConfigEvent(BIND_SUCCESS, bindStatus, feedId, deviceMac, deviceName);
        }



    }

    /**
     * 根据productUuid获取产品信息
     *
     * @param productUuid 产品Uuid
     */
    private void getProductByProductUuid(String productUuid) {


        MyLog.i(TAG, "getProductByProductUuid: productUuid" + productUuid);
        ConfigNetManager.getProductByProductUuid(productUuid, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {

                MyLog.i(TAG, "getProductByProductUuid.onSuccess(): 获取产品信息：\n" + response);
                try {
                    JSONObject resultObj = new JSONObject(response);
                    String status = resultObj.optString("status");
                    MyLog.i(TAG, "DeviceConfigNet 获取产品信息：status=" + status);
                    // A missing status reads as "" through optString and also fails here. If the
                    // response is not JSON at all, the exception is logged and control falls
                    // through to the SDK check below.
                    if (!status.equals("0")) {
                        onConfigEvent(GET_PRODUCT_INFO_FAILURE, 0, "", "", "");
                        return;
                    }

                } catch (JSONException e) {
                    MyLog.i(TAG, "DeviceConfigNet JSONException() ");
                    e.printStackTrace();
                }

                // A second gate through the SDK utility; when it rejects the response,
                // GET_PRODUCT_INFO_FAILURE is sent.
                if (CommonUtil.isSuccessWithToast(mContext, response)) {
                    try {
                        JSONObject resultObj = new JSONObject(response);
                        String result = resultObj.optString("result");
                        Gson gs = new Gson();
                        // The "result" field is a JSON string that Gson maps to ProductModel,
                        // replacing any model from an earlier call.
                        mProductModel = gs.fromJson(result, ProductModel.class);
                        MyLog.i(TAG, "DeviceConfigNet 获取产品信息：mProductModel\n");

                        String deviceName = "";
                        if (mProductModel != null) {
                            deviceName = mProductModel.getName();
                        }
                        MyLog.i(TAG, "DeviceConfigNet DeviceConfigNet getProductByProductUuid(): deviceName = " + deviceName);

                        // Stays empty when the model is null, so none of the mode branches below
                        // match.
                        String configtype = "";
                        if (mProductModel != null) {
                            configtype = mProductModel.getConfig_type();
                        }
                        MyLog.i(TAG, "DeviceConfigNet getProductByProductUuid(): configtype = " + configtype);

                        MyLog.i(TAG, "DeviceConfigNet getProductByProductUuid(): mDeviceConfigWifiSSID = " + mDeviceConfigWifiSSID);
                        MyLog.i(TAG, "DeviceConfigNet getProductByProductUuid(): mDeviceConfigWifiPwd = ***");
                        MyLog.i(TAG, "DeviceConfigNet getProductByProductUuid(): mDeviceConfigProductUUID = " + mDeviceConfigProductUUID);

                        WiFiConfigItem configItem = new WiFiConfigItem(mDeviceConfigWifiSSID, mDeviceConfigWifiPwd, mDeviceConfigProductUUID, null);
//                        配网开始
                        if (mConfigManager != null) {

                            // "1113" starts smart config, "1114" starts soft AP config and "1107"
                            // starts one-step config. Any other value starts nothing and sends no
                            // event to the page.
                            if (configtype.equals("1113")) {
                                MyLog.i(TAG, "DeviceConfigNet startSmartConfig(): begin mConfigCallback = " + String.valueOf(mConfigCallback));
                                mConfigManager.startSmartConfig(configItem, mConfigCallback);

                            } else if (configtype.equals("1114")) {

                                MyLog.i(TAG, "DeviceConfigNet softap(): begin ");
                                mConfigManager.startSoftApConfig(configItem, mConfigCallback);


                            } else if (configtype.equals("1107")) {
                                MyLog.i(TAG, "DeviceConfigNet onestepconfig(): begin ");

                                mConfigManager.startOneStepConfig(configItem, mConfigCallback);
                            } else {
                                MyLog.i(TAG, "DeviceConfigNet mConfigManager =null ");
                            }
                        } else {
                            MyLog.i(TAG, "DeviceConfigNet JSONException() ");
                        }

                    } catch (JSONException e) {
                        MyLog.i(TAG, "DeviceConfigNet JSONException() ");
                        e.printStackTrace();
                    }

                } else {
                    MyLog.i(TAG, "DeviceConfigNet 获取产品信息 error：\n" + response);
                    onConfigEvent(GET_PRODUCT_INFO_FAILURE, 0, "", "", "");
                }
            }

            @Override
            public void onFailure(String error) {
                MyLog.i(TAG, "网络错误 获取产品信息：\n" + error);
                onConfigEvent(GET_PRODUCT_INFO_FAILURE, 0, "", "", "");
            }
        });

    }

    // 获取设备信息
    private void getDeviceList(int queryType) {
        DeviceControlManager.getDeviceList(new ResponseCallback() {
            @Override
            public void onStart() {
                super.onStart();
                MyLog.i(TAG, "getDeviceList.onStart(): ");
            }

            @Override
            public void onSuccess(String response) {
                MyLog.i(TAG, "getDeviceList.onSuccess(): response = " + response);
                try {
                    // Collects the kept entries as objects holding product_uuid and feed_id, sent
                    // to the page as JSON text.
                    JSONArray rpsJson = new JSONArray();
                    JSONObject jsonRoot = new JSONObject(response);
                    int status = jsonRoot.getInt("status");
                    // A non-zero status sends GET_LIST_FAILURE with error.errorInfo in the "other"
                    // slot. A missing error object throws and falls to the outer catch, which
                    // sends an empty message instead.
                    if (status != 0) {
                        JSONObject err = jsonRoot.getJSONObject("error");
                        String errMsg = err.getString("errorInfo");
                        onConfigEvent(GET_LIST_FAILURE, 0, "", "", errMsg);
                        return;
                    }

                    JSONArray result = jsonRoot.getJSONArray("result");
                    // "result" is an array of groups, each with its own "list"; they are flattened
                    // into one array. Example: groups of 2 and 1 devices with queryType 0 give 3
                    // entries.
                    for (int i = 0; i < result.length(); i++) {
                        // The count value is not used, but a missing "count" throws into the outer
                        // catch and the whole call reports GET_LIST_FAILURE.
                        result.getJSONObject(i).getInt("count");
                        JSONArray dataList = result.getJSONObject(i).getJSONArray("list");
                        for (int j = 0; j < dataList.length(); j++) {
                            // These three fields are required; if any is missing the whole list
                            // fails with GET_LIST_FAILURE rather than skipping the entry.
                            int main_sub_type = dataList.getJSONObject(j).getInt("main_sub_type");
                            String product_uuid = dataList.getJSONObject(j).getString("product_uuid");
                            String feed_id = dataList.getJSONObject(j).getString("feed_id");
                            // the remaining fields are only logged; a missing one does not abort the list
                            try {
                                String sub_status = dataList.getJSONObject(j).getString("status");
                                String config_type = dataList.getJSONObject(j).getString("config_type");
                                String support_share = dataList.getJSONObject(j).getString("support_share");
                                String sub_devices = dataList.getJSONObject(j).getString("sub_devices");
                                String device_id = dataList.getJSONObject(j).getString("device_id");
                                String device_name = dataList.getJSONObject(j).getString("device_name");

                                String create_time = "";
                                // Optional fields default to "" so an older entry without them
                                // still logs.
                                if (dataList.getJSONObject(j).has("create_time")) {
                                    create_time = dataList.getJSONObject(j).getString("create_time");
                                }
                                String cname = "";
                                if (dataList.getJSONObject(j).has("cname")) {
                                    cname = dataList.getJSONObject(j).getString("cname");
                                }
                                MyLog.i(TAG, String.format("getDeviceList(%d): main_sub_type = %d, product_uuid = %s, feed_id = %s, sub_status = %s, config_type = %s, support_share = %s, device_id = %s, sub_devices = %s, device_name = %s, create_time = %s, cname = %s", j, main_sub_type, product_uuid, feed_id, sub_status, config_type, support_share, device_id, sub_devices, device_name, create_time, cname));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (queryType == 1) {
                                if (main_sub_type == 1) {
                                    // 获取网关
                                    JSONObject resObj = new JSONObject();
                                    resObj.put("product_uuid", product_uuid);
                                    resObj.put("feed_id", feed_id);
                                    rpsJson.put(resObj);
                                }
                            } else {
                                JSONObject resObj = new JSONObject();
                                resObj.put("product_uuid", product_uuid);
                                resObj.put("feed_id", feed_id);
                                rpsJson.put(resObj);
                            }
                        }
                    }
                    // For example, one gateway yields a one-element array text such as
                    // [{"product_uuid":…,"feed_id":…}] in the "other" argument.
                    String str = rpsJson.toString();
                    onConfigEvent(GET_LIST_SUCCESS,0,"","",str);
                } catch (Exception e) {
                    e.printStackTrace();
                    onConfigEvent(GET_LIST_FAILURE, 0, "", "", "");
                }

            }

            @Override
            public void onFailure(String error) {
                MyLog.i(TAG, "getDeviceList.onFailure(): response = " + error);
                onConfigEvent(GET_LIST_FAILURE, 0, "", "", "");
            }

            @Override
            public void onFinish() {
                super.onFinish();
                MyLog.i(TAG, "getDeviceList.onFinish(): ");
            }
        });
    }


    @JavascriptInterface
    public void startConfigWifiDevice(String wifiSSID, String wifiPwd, String productUUID) {
        MyLog.i(TAG, "startConfigWifiDevice(): wifiSSID = " + wifiSSID + ", wifiPwd = ***, productUUID = " + productUUID);
        mDeviceConfigWifiSSID = wifiSSID;
        mDeviceConfigWifiPwd = wifiPwd;
        mDeviceConfigProductUUID = productUUID;

        MyLog.i(TAG, "startConfigWifiDevice(): mConfigManager = " + mConfigManager);

        getProductByProductUuid(mDeviceConfigProductUUID);

    }

    @JavascriptInterface
    public void stopConfigWifiDevice() {
        // The mode to stop comes from the last fetched product model. If no model was fetched, or
        // its type is unknown, nothing is stopped.
        MyLog.i(TAG, "stopConfigWifiDevice(): mConfigManager = " + mConfigManager + ", mProductModel = " + mProductModel);
        if (mConfigManager != null) {

            String configtype = "";
            if (mProductModel != null) {
                configtype = mProductModel.getConfig_type();
            }
            MyLog.i(TAG, "stopConfigWifiDevice(): configtype = " + configtype);

            if (configtype.equals("1113")) {
                mConfigManager.stopSmartConfig();

            } else if (configtype.equals("1114")) {
                mConfigManager.stopSoftApConfig();

            } else if (configtype.equals("1107")) {
                mConfigManager.stopOneStepConfig();
            }
        }
    }

    /*
     * 启动搜索配置Zigbee设备
     */
    @JavascriptInterface
    public int startConfigZigbeeDevice(String gatewayProductUUID, String gatewayFeedId, String productUUID) {
        MyLog.i(TAG, "startConfigZigbeeDevice(): gatewayProductUUID = " + gatewayProductUUID + ", gatewayFeedId = " + gatewayFeedId + ", productUUID = " + productUUID);
        int result = ZigbeeDeviceConfigNet.getInstance().GatewayStartScan((Activity) mContext, gatewayProductUUID,
                gatewayFeedId, productUUID);
        MyLog.i(TAG, "startConfigZigbeeDevice(): result = " + result);

        return result;
    }

    @JavascriptInterface
    public void stopConfigZigbeeDevice() {
        MyLog.i(TAG, "stopConfigZigbeeDevice(): ");
        ZigbeeDeviceConfigNet.getInstance().GatewayStopScan();
    }

    @JavascriptInterface
    public void getGWList(int type) {
        MyLog.i(TAG, "getGWList(): type = " + type);
        getDeviceList(type);
    }

    /**
     * Static so any callback can report without holding an instance. When no WebView has been set,
     * the event is only logged.
     */
    public static void onConfigEvent(int status, int bindStatus, String feedId, String deviceMac, String other) {
        MyLog.i(TAG, "onConfigEvent(): status = " + status + ", bindStatus = " + bindStatus + ", feedId = " + feedId + ", deviceMac = " + deviceMac + ", other = " + other);
        if (wv != null) {
            // Numeric codes are inserted as they are, while every string goes through jsString so
            // quotes or backslashes cannot break the generated call.
            wv.loadUrl("javascript:onConfigEvent(" + status + "," + bindStatus + "," +
                    jsString(feedId) + "," + jsString(deviceMac) + "," + jsString(other) + ")");
        }
    }

    // escapes a value as a JavaScript string literal
    private static String jsString(String value) {
        // String.valueOf turns null into the text "null", and JSONObject.quote wraps and escapes
        // the value. Example: a"b becomes "a\"b" and null becomes "null".
        return JSONObject.quote(String.valueOf(value));
    }

}
