/*
 * Shows the device-adding screen in the floating activity, with QR-code scanning, a cloud account
 * authorization entry and a permission request entry. OnLoadpage inflates and scales the layout
 * and sends every click to onClick. One scan option launches CaptureActivity for a result that
 * returns through callback, and the other loads ScanQRPage. The authorization entry first looks
 * for a stored access token with isAuthorize; without one it starts the SDK's authorize flow,
 * whose code reaches mCallback, is exchanged for a token in getAccessToken, and is then stored
 * through SpUtils and registered with the SDK. Like the other float pages, it is one lazily
 * created instance that makes itself currentPage on load and restores the previous page on close.
 */
package com.selvemex.smarthome.page;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthomemobile.util.Md5Util;
import com.selvemex.smarthomemobile.util.SpUtils;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;
import com.jd.smartcloudmobilesdk.authorize.AuthToken;
import com.jd.smartcloudmobilesdk.authorize.AuthTokenCallback;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeCallback;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeManager;
import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.Constant;
import com.karics.library.zxing.android.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceAddPage extends FloatPage implements View.OnClickListener {

    private String TAG = DeviceAddPage.class.getSimpleName();
    private static DeviceAddPage instancePage;

    private DeviceAddPage(){
    }

    /**
     * Creates one shared instance on first use; fields such as scanQRStr and previousPage persist
     * across loads.
     */
    public static DeviceAddPage getInstance(){
        if( instancePage == null ){
            instancePage = new DeviceAddPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int newConfig) {
    }

    private AbstractPage previousPage;
    @Override
    public void OnLoadpage(FloatActivity floatActivity) throws Exception {
        // Must run before currentPage is reassigned so close can hand control back to the page
        // that opened this one.
        previousPage = currentPage;
        currentPage = this;

        View v = floatActivity.getLayoutInflater().inflate(R.layout.device_add,null);
        floatActivity.addView(v);

        // The status-bar spacer has its own sizing call; every other view goes through
        // BaseUtil.setViewLayoutParames.
        BaseUtil.setStatusBar(v.findViewById(R.id.statusbar));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_title_div));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_title_back));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_title_text));

        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_scan));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_scan_to_icon));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_scan_to_text));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_scan_by_icon));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_scan_by_text));

        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item_title));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item));

        // 京东智能
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item_1));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item_1_icon));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item_1_title));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item_1_click));

        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item_2));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item_2_icon));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item_2_title));
        BaseUtil.setViewLayoutParames(v.findViewById(R.id.deviceadd_item_2_click));

        // Both action buttons get the same filled rounded background, with radius 90.
        ViewUtil.setBackground(v.findViewById(R.id.deviceadd_item_1_click), ViewUtil.getBackGround(0xff5d45df, 90));
        ViewUtil.setBackground(v.findViewById(R.id.deviceadd_item_2_click), ViewUtil.getBackGround(0xff5d45df, 90));

        vItemJD = v.findViewById(R.id.deviceadd_item_1);

        v.findViewById(R.id.deviceadd_title_back).setOnClickListener(this);
        // Icon and text of each scan option lead to the same branch in onClick, so tapping either
        // one works.
        v.findViewById(R.id.deviceadd_scan_to_icon).setOnClickListener(this);
        v.findViewById(R.id.deviceadd_scan_to_text).setOnClickListener(this);
        v.findViewById(R.id.deviceadd_scan_by_icon).setOnClickListener(this);
        v.findViewById(R.id.deviceadd_scan_by_text).setOnClickListener(this);
        v.findViewById(R.id.deviceadd_item_1_click).setOnClickListener(this);
        v.findViewById(R.id.deviceadd_item_2_click).setOnClickListener(this);
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        String flag = prames[0].toString();
        if( flag.equals("0") ){
            int rlt = 0;
            pushData(rlt, "0");
        }
    }

    @Override
    protected void DataResponse(Object data, String flag) throws Exception {
        if( flag.equals("0") ){
            int rlt = (int)data;
            Log.i(TAG, "DataResponse(0): rlt = "+rlt);
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = "+previousPage);
        currentPage = previousPage;
    }

    @Override
    public void onReceive(int command, Object param) {
    }

    /**
     * Shared by startActivityForResult in onClick and the check in callback; the two uses must
     * stay equal for scan results to be picked up.
     */
    public static final int REQUEST_CODE_SCAN = 100;

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        // Only a successful scan that returns an intent is handled; cancelled scans and other
        // request codes are ignored without a message. The scanned text comes from the
        // "codedContent" extra, is kept in scanQRStr and is shown through the fmt_scan_result
        // format string.
        if( requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK && data != null ) {
            scanQRStr = data.getStringExtra("codedContent");
            ToastUtil.showToast(floatActivity, String.format(floatActivity.getString(R.string.fmt_scan_result), scanQRStr));
        }
    }

    private View vItemJD;

    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.deviceadd_title_back ){
            floatActivity.exit();
        }else if( v.getId() == R.id.deviceadd_scan_to_icon || v.getId() == R.id.deviceadd_scan_to_text ){
            // 扫描二维码
            Intent intent = new Intent(floatActivity, CaptureActivity.class);
            floatActivity.startActivityForResult(intent, REQUEST_CODE_SCAN);
            floatActivity.overridePendingTransition(R.anim.enteranim1,R.anim.exitanim);
        }else if( v.getId() == R.id.deviceadd_scan_by_icon || v.getId() == R.id.deviceadd_scan_by_text ) {
            try{
                // Loads the alternate scan page with null data; an exception while loading is only
                // printed.
                ScanQRPage.getInstance().load(null, floatActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else if( v.getId() == R.id.deviceadd_item_1_click ){
            // 接入京东智能
            if( !isAuthorize() ){
                AuthorizeManager.getInstance().authorize(CLIENT_ID, REDIRECT_URL, "YOUR_CLIENT_SECRET", mCallback);
            }else{
                toastShort("授权成功");
            }
        }else if( v.getId() == R.id.deviceadd_item_2_click ){
            // Asks for location, phone-state and storage permissions together in one system
            // request with request code 100.
            String[] per = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(floatActivity, per, 100);
        }
    }

    /**
     * Follows the same success path as getAccessToken: the token is saved under the same hashed
     * name and key and then registered with the SDK.
     */
    private AuthTokenCallback mTokenCallBack = new AuthTokenCallback() {

        @Override
        public void onSuccess(AuthToken authToken) {
            Log.e(TAG, "AuthTokenCallback onSuccess()");
            toastShort("授权成功");
            // The storage name and key are MD5 hashes of fixed strings, the key including the
            // server address, so isAuthorize must build them the same way to find the token.
            String name = Md5Util.md5("authorize");
            String key = Md5Util.md5("accessToken:" + Constant.SERVER_ADDRESS);
            SpUtils.put(floatActivity, name, key, authToken.accessToken);
            registerAccessToken(authToken.accessToken);
            Log.i(TAG, "AuthTokenCallback onSuccess(): name = "+name+", key = "+key);
        }

        @Override
        public void onFailure(String response) {
            Log.e(TAG, "AuthTokenCallback onFailure(): response = "+response);
            toastShort("授权失败");
        }
    };

    /**
     * Receives the code and state produced by authorize and immediately exchanges them for a
     * token.
     */
    private AuthorizeCallback mCallback = new AuthorizeCallback(){

        @Override
        public void onResponse(String code, String state) {
            Log.e(TAG,"authorize code = " + code + " state = " + state);
            getAccessToken(code, state);
        }
    };

    /**
     * Loads a stored token into AppManager when one exists, then reports whether AppManager holds
     * any token. An empty stored value leaves AppManager untouched, so the result then depends on
     * whatever token the SDK already had.
     */
    private boolean isAuthorize(){
        String name = Md5Util.md5("authorize");
        String key = Md5Util.md5("accessToken:"+Constant.SERVER_ADDRESS);
        String accessToken = SpUtils.get(floatActivity, name, key, "");
        Log.i(TAG, "isAuthorize(): name = "+name+", key = "+key);
        if(!TextUtils.isEmpty(accessToken)){
            AppManager.getInstance().setAccessToken(accessToken);
        }
        Log.i(TAG, "isAuthorize(): hasAccessToken = "+!TextUtils.isEmpty(AppManager.getInstance().getAccessToken()));
        return !TextUtils.isEmpty(AppManager.getInstance().getAccessToken());
    }

    private void registerAccessToken(String accessToken){
        AuthorizeManager.getInstance().registerAccessToken(accessToken);
    }

    /**
     * Sends code and state both as post parameters and in the query string, then reads
     * access_token from the JSON reply. An empty token, a parse exception or a network failure
     * each ends in the failure toast; only a non-empty token is stored and registered.
     */
    private void getAccessToken(String code,String state){
        // 获取access_token
        Map<String,Object> map = new HashMap<>();
        map.put("code",code);
        map.put("state",state);
        String url = String.format("https://smartopen.jd.com/oauth/token?grant_type=authorization_code&client_id=%s&redirect_uri=%s&code=%s&state=%s&client_secret=%s", CLIENT_ID, REDIRECT_URL, code, state, "YOUR_CLIENT_SECRET");
        NetManager.post(url, map, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Log.e(TAG,"getAccessToken onSuccess");
                try {
                    String accessToken = new JSONObject(response).optString("access_token");
                    Log.e(TAG,"getAccessToken onSuccess hasAccessToken = "+!TextUtils.isEmpty(accessToken));
                    if(!TextUtils.isEmpty(accessToken)){
                        toastShort("授权成功");
                        String name = Md5Util.md5("authorize");
                        String key = Md5Util.md5("accessToken:" + Constant.SERVER_ADDRESS);
                        SpUtils.put(floatActivity, name, key, accessToken);
                        registerAccessToken(accessToken);
                    }else{
                        toastShort("授权失败");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    toastShort("授权失败");
                }
            }

            @Override
            public void onFailure(String response) {
                Log.e(TAG,"getAccessToken onFailure response = "+response);
                toastShort("授权失败");
            }
        });
    }

    /**
     * Shared by the authorization callbacks to show short status messages on the floating
     * activity.
     */
    private void toastShort(String msg){
        ToastUtil.showToast(floatActivity, msg);
    }

    /**
     * Used both by the authorize call and in the token request URL, so the two steps always send
     * the same client id and redirect URL.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID"; // 开发者ClientID
    private static final String REDIRECT_URL = "https://127.0.0.1:8989/selvemex_smarthome_test"; // 回调Url

    /**
     * Last scanned QR text; only callback sets it.
     */
    private String scanQRStr;

}
