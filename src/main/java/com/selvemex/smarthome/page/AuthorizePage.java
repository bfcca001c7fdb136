/*
 * Lets the user link a smart-home cloud account to the gateway and reach the linked devices, and
 * also opens a speaker install web page. Loading the page asks the gateway for its stored platform
 * tokens under flag checkauthority, and DataResponse treats the first unexpired entry as an
 * existing link. Tapping the account row either opens the device page with the known token or
 * starts the SDK authorize flow. That flow's callback exchanges the code for a token, saves it,
 * and runs flag authority to rewrite the gateway token records and push user data. The user,
 * userid and accessToken fields carry state between these steps.
 */
package com.selvemex.smarthome.page;

import android.app.Dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.TimeUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.PlatformTokenInfo;
import com.selvemex.smarthome.bean.PlatformTokenInfoList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthomemobile.util.Config;
import com.selvemex.smarthomemobile.util.Md5Util;
import com.selvemex.smarthomemobile.util.SpUtils;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.jd.JDUserSample;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeCallback;
import com.jd.smartcloudmobilesdk.authorize.AuthorizeManager;
import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.net.NetManager;
import com.jd.smartcloudmobilesdk.net.ResponseCallback;
import com.jd.smartcloudmobilesdk.utils.Constant;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AuthorizePage extends FloatPage implements View.OnClickListener {
    private String TAG = AuthorizePage.class.getSimpleName();
    /**
     * getInstance creates this on first use without locking, so each later load reuses the same
     * object and keeps its fields.
     */
    private static AuthorizePage instancePage;
    private SelvemexDialog dialog;
    private SelvemexDialog waitingDialog;
    /**
     * Page that was current when this one loaded; close makes it current again.
     */
    private AbstractPage previousPage;
    /**
     * True once a usable token is known; it decides whether tapping the account row opens the
     * devices or starts authorization.
     */
    private boolean isAuthority = false;

    private AuthorizePage() {
    }

    public static AuthorizePage getInstance() {
        if (instancePage == null) {
            instancePage = new AuthorizePage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int flag) {
    }

    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // Saved before being replaced so that close can put the earlier page back.
        previousPage = currentPage;
        currentPage = this;

        View v = activity.getLayoutInflater().inflate(R.layout.authorize, null);
        activity.addView(v);

        BaseUtil.setStatusBar(  v.findViewById(R.id.statusbar));
        Base360Util.setViewLayoutParames(           v.findViewById(R.id.authorize_title_div));
        Base360Util.setViewLayoutParames(           v.findViewById(R.id.authorize_title_back));
        Base360Util.setViewLayoutParames(           v.findViewById(R.id.authorize_title_text));
        BaseUtil.setViewLayoutParames(           v.findViewById(R.id.authorize_description));
        BaseUtil.setViewLayoutParames(           v.findViewById(R.id.authorize_jingdong));
        BaseUtil.setViewLayoutParames(           v.findViewById(R.id.authorize_jingdong_icon));
        BaseUtil.setViewLayoutParames(           v.findViewById(R.id.authorize_jingdong_title));
        BaseUtil.setViewLayoutParames(           v.findViewById(R.id.authorize_jingdong_connect));
        Base360Util.setViewLayoutParames( v.findViewById(R.id.authorize_jingdong_arrow));
        BaseUtil.setViewLayoutParames(           v.findViewById(R.id.authorize_baidu));
        BaseUtil.setViewLayoutParames(           v.findViewById(R.id.authorize_baidu_icon));
        BaseUtil.setViewLayoutParames(           v.findViewById(R.id.authorize_baidu_title));
        BaseUtil.setViewLayoutParames(           v.findViewById(R.id.authorize_baidu_connect));


        v.findViewById(R.id.authorize_title_back).setOnClickListener(this);
        v.findViewById(R.id.authorize_jingdong).setOnClickListener(this);
        v.findViewById(R.id.authorize_baidu_connect).setOnClickListener(this);


        // The waiting dialog stays up until the checkauthority response cancels it.
        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
        // Clears state left from an earlier load, because the singleton keeps its fields between
        // loads.
        user = null;
        userid = null;
        accessToken = null;
        isAuthority = false;
        execute("checkauthority");

    }

    /**
     * Runs the work for the flag given to execute and hands the result to pushData under the same
     * flag. That result is a Boolean for authority, and a PlatformTokenInfoList or null for
     * checkauthority. Any other flag pushes nothing.
     */
    @Override
    protected void DataRequest(Object... prames) throws Exception {
        String flag = prames[0].toString();
        if ( flag.equals("authority")  ) {
            boolean result = false;
            try {
                String user = prames[1].toString();
                String refreshToken = prames[2].toString();
                // The casts unbox values that were passed as Long; any other type throws
                // ClassCastException, which the catch turns into a false result.
                long time = (long)prames[3];
                long expiresTime = (long)prames[4];

                PlatformTokenInfoList list = SmartHomeClient.getPlatformTokenInfos();
                Log.i(TAG, "DataRequest(authority): list = " + list );
                // The platform name recorded is the first extra argument, which getAccessToken
                // fills with the user nickname from the token response.
                String platform = user;

                String name = Md5Util.md5("authorize");
                String key = Md5Util.md5("accessToken:" + Constant.SERVER_ADDRESS);
                // Token and uid are read back from the preferences getAccessToken just wrote,
                // under the same hashed file name and key; missing values come back as empty
                // strings.
                accessToken = SpUtils.get(floatActivity, name, key, "");
                userid = SpUtils.get(floatActivity, name, "uid" , "");
                Log.i(TAG, "DataRequest(authority): name = " + name + ", key = " + key + ", uid = " + userid);

                // A failed or missing list stops here, before any record is touched.
                if ( list == null || list.code != 0  ) {
                    pushData( false, flag);
                    return;
                }

                //删除所有平台信息，只保留本用户的
                boolean isExistThisUser = false;
                // Each entry that does not match both this uid and this platform triggers a delete
                // call keyed only by that entry's platform; the delete results are only logged.
                if ( list != null && list.code == 0 && list.pInfos!= null ) {
                    for(int i =0; i < list.pInfos.size(); i++ ) {
                        if( list.pInfos.get(i).userid.equals(userid) && list.pInfos.get(i).platform.equals(platform)) {
                            isExistThisUser = true;
                        } else {
                            ResponseData responseDate = SmartHomeClient.deletePlatformTokenInfo(list.pInfos.get(i).platform);
                            Log.i(TAG, "DataRequest(authority): deletePlatformTokenInfo responseDate = " + responseDate );
                        }
                    }
                }

                Log.i(TAG, "DataRequest(authority): isExistThisUser = " + isExistThisUser );
                //判断是添加还是修改数据库
                PlatformTokenInfo info = null;
                // A matching record is updated; otherwise a new record is stored with the same
                // fields.
                if ( isExistThisUser ) {
                    info = SmartHomeClient.modifyPlatformTokenInfo( platform,  accessToken, userid, refreshToken, time, expiresTime);
                    Log.i(TAG, "DataRequest(authority): modifyPlatformTokenInfo info = " + info );
                } else {
                    info = SmartHomeClient.setPlatformTokenInfo( platform,  accessToken, userid, refreshToken, time, expiresTime);
                    Log.i(TAG, "DataRequest(authority): setPlatformTokenInfo info = " + info );
                }

                Log.i(TAG, "DataRequest(authority): info = " + info );

                // The user-data push runs only when the gateway accepted the record, and its
                // outcome becomes the result.
                if ( info != null && info.code == 0 ) {
                    result = userDataPush( accessToken, TimeUtil.currentdate(), userid );
                }

            } catch ( Exception e ) {
                Log.e(TAG, "DataRequest(authority): e = ", e );
            }
            // Any exception leaves result false; the early return above has already pushed its own
            // false.
            pushData( result, flag);

        } else if ( flag.equals("checkauthority") ) {
            try {
                PlatformTokenInfoList list = SmartHomeClient.getPlatformTokenInfos();
                pushData( list, flag);

            } catch ( Exception e ) {
                Log.e(TAG, "DataRequest(checkauthority): e = ", e );
                pushData( null, flag);
            }

        }
    }

    /**
     * Handles the same two flags, casting each result to the type DataRequest pushes for it.
     */
    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        if ( flag.equals("authority") ) {
            boolean rlt = (boolean) result;
            Log.i(TAG, "DataResponse(authority): rlt = " + rlt );

            // On success the token is registered with the SDK and the uid is saved under
            // jd_userid, the same steps the account row runs before opening the devices.
            if( rlt) {
                toastShort("授权成功");

                try {
                    AuthorizeManager authorizeManager = AuthorizeManager.getInstance();
                    // set AccessToken
                    authorizeManager.registerAccessToken(accessToken);

                    SettingUtil.putString( floatActivity, "jd_userid", userid);

                    setAuthorityStauts(true);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                toastShort("授权失败");

            }

        } else if ( flag.equals("checkauthority") ) {
            if ( waitingDialog != null ) {
                waitingDialog.cancel();
                waitingDialog = null;
            }

            // A null list makes list.code throw; the catch below then leaves rlt at -1.
            PlatformTokenInfoList list = (PlatformTokenInfoList) result;
            Log.i(TAG, "DataResponse(checkauthority): list = " + list );

            // rlt -1 means reading failed, 0 means there is no valid link, and 1 means a usable
            // token was found.
            int rlt = -1;
            try {
                if ( list.code == 0 ) {
                    if ( list.pInfos.size() > 0 ) { //已经有授权平台
                        // Only the first entry is checked.
                        PlatformTokenInfo pi = list.pInfos.get(0);
                        // time and expiresTime are in seconds, and the sum is turned into
                        // milliseconds. For example, time 1000 and expiresTime 500 give 1,500,000
                        // ms, which counts as expired once the clock passes it.
                        long time = (pi.time + pi.expiresTime)*1000;
                        Log.i(TAG, "DataResponse(checkauthority): time = " + TimeUtil.ms2date(time) );
                        if ( time < System.currentTimeMillis() ) { //token過期，重新授權
                            rlt = 0;
                        } else {    //token没有過期
                            rlt = 1;
                            // Keeps the stored link so the account row can reuse it without
                            // authorizing again.
                            user = pi.platform;
                            userid = pi.userid;
                            accessToken = pi.accessToken;
                        }
                    } else {
                        rlt = 0;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


            isAuthority = rlt <= 0 ? false : true;
            // The connect marker is hidden when linked and shown otherwise.
            floatActivity.findViewById(R.id.authorize_jingdong_connect).setVisibility( isAuthority ? View.GONE : View.VISIBLE );

            // On failure a prompt is shown, and its button closes the whole activity; the listener
            // expects the clicked view's tag to hold the dialog.
            if ( rlt < 0 ) { //读取授权信息失败，提示后关闭界面
                String msg = floatActivity.getString(R.string.load_authorize_failed_from_gw);
                DialogUtil.showPromptDialog(floatActivity, msg,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Dialog dialog = (Dialog) view.getTag();
                                dialog.cancel();
                                floatActivity.exit();
                            }
                        });
            }

        }
    }

    /**
     * Only makes the page saved by OnLoadpage current again; the fields keep their values.
     */
    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage );

        currentPage = previousPage;

    }

    @Override
    public void onReceive(int cmd, Object value) {

    }

    /**
     * Receives the authorization code and state from the SDK authorize flow started in onClick and
     * passes them on to be exchanged for a token.
     */
    private AuthorizeCallback mCallback = new AuthorizeCallback() {
        @Override
        public void onResponse(String code, String state) {
            Log.i(TAG, "onResponse(): authorize code = " + code + " state = " + state);
            // exchange the code and the state for an access token
            getAccessToken(code, state);
        }
    };

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick(): v = " + v );
        if ( v.getId() == R.id.authorize_title_back ) {
            floatActivity.exit();

        } else if ( v.getId() == R.id.authorize_jingdong ) { //跳转到授权界面
            // With a known valid token, the SDK is given that token and the uid is saved before
            // the device page opens for that uid; no new authorization happens.
            if ( isAuthority ) {
                try {
                    AuthorizeManager authorizeManager = AuthorizeManager.getInstance();
                    // set AccessToken
                    authorizeManager.registerAccessToken(accessToken);
                    SettingUtil.putString( floatActivity, "jd_userid", userid);


                    JYDevicePage.getInstance().load( userid );
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Otherwise starts the SDK authorize flow with the configured app key, redirect
                // URI and secret; mCallback picks it up from there.
                AuthorizeManager authorizeManager = AuthorizeManager.getInstance();
                authorizeManager.authorize(Config.appKey, Config.redirectUri, Config.appSecret, mCallback);
            }
        } else if ( v.getId() == R.id.authorize_baidu_connect ) { //跳转到音箱安装界面
            // The web page receives a title, a gateway URL for the speaker install route, and a
            // flag that hides its title bar.
            Map map = new HashMap();
            map.put("title", floatActivity.getString(R.string.speaker_baidu));
            map.put("url", CommUtil.fmtGWUrl("/home/baidu/speaker/index.html#/install"));
            map.put("hidetitle", true);
            try {
                LCWebPage.getInstance().load(map);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Updates the flag and the connect marker; the null check covers the case where the marker is
     * not in the current view tree.
     */
    public void setAuthorityStauts(boolean isAuthority) {
        this.isAuthority = isAuthority;
        View v = floatActivity.findViewById(R.id.authorize_jingdong_connect);
        if ( v != null ) {
            v.setVisibility( isAuthority ? View.GONE : View.VISIBLE );
        }
    }


    /**
     * Copies any stored token into AppManager, then reports whether AppManager holds a token, so a
     * token set there earlier also counts even when nothing is stored.
     */
    private boolean isAuthorize(){
        String name = Md5Util.md5("authorize");
        String key = Md5Util.md5("accessToken:" + Constant.SERVER_ADDRESS );
        String accessToken = SpUtils.get(floatActivity, name, key, "");
        if (!TextUtils.isEmpty(accessToken)) {
            AppManager.getInstance().setAccessToken(accessToken);
        }
        return !TextUtils.isEmpty(AppManager.getInstance().getAccessToken());
    }

    /**
     * Hands the token to the SDK's AuthorizeManager, the same call DataResponse and onClick make
     * inline.
     */
    private void registerAccessToken( String accessToken ) {
        AuthorizeManager authorizeManager = AuthorizeManager.getInstance();
        // set AccessToken
        authorizeManager.registerAccessToken(accessToken);

    }

    /**
     * Posts code and state through the SDK's NetManager to Config.JD_URL formatted with the code.
     * If the response has a non-empty access_token, it stores the token and uid, registers the
     * token and runs flag authority. An empty token, a parse error or a failed request each show
     * the failure toast instead.
     */
    private void getAccessToken(String code, String state){
        Map<String, Object> map = new HashMap<>();
        map.put("code", code);
        map.put("state", state);
        NetManager.post(String.format(Config.JD_URL, code), map, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "getAccessToken onSuccess" );
                //保存AccessToken
                try{
                    JSONObject responseObject = new JSONObject(response);
                    String accessToken = responseObject.optString("access_token");
                    String uid = responseObject.optString("uid");
                    String user_nick = responseObject.optString("user_nick");
                    String refreshToken = responseObject.optString("refresh_token");
                    // optLong gives 0 when a field is missing, and that 0 is passed on into the
                    // stored record.
                    long time = responseObject.optLong("time");
                    long expiresTime = responseObject.optLong("expires_in");

                    if (!TextUtils.isEmpty(accessToken)){
                        String name = Md5Util.md5("authorize");
                        String key = Md5Util.md5("accessToken:" + Constant.SERVER_ADDRESS );
                        // These are the same hashed file name and key that DataRequest and
                        // isAuthorize read from.
                        SpUtils.put(floatActivity, name, key, accessToken);
                        SpUtils.put(floatActivity, name, "uid", uid );


                        // set AccessToken
                        registerAccessToken(accessToken);
                        // The two long values are autoboxed as Long, which matches the casts in
                        // DataRequest.
                        execute("authority", user_nick, refreshToken, time, expiresTime);

                    } else {
                        toastShort("授权失败");
                    }
                }catch( Exception e ){
                    e.printStackTrace();
                    toastShort("授权失败");
                }

            }

            @Override
            public void onFailure(String response) {
                Log.i(TAG, "getAccessToken onFailure response = " + response );

                toastShort("授权失败");
            }
        });

    }


    /**
     * Shared by the checkauthority result, the token callback and the authority request;
     * OnLoadpage clears them on each load.
     */
    private String user;
    private String userid;
    private String accessToken;


    /**
     * Signs and posts a user data push for the token and uid. It returns true only when the HTTP
     * layer reports code 0 and the nested response object's code is the string 0.
     */
    private boolean userDataPush( String token, String timestamp, String uid ) throws Exception {
        Log.i(TAG, "userDataPush(): timestamp = " + timestamp + ", uid = " + uid );

        JSONObject jsonObject = new JSONObject();

        // 入参数据
        jsonObject.put("msg_type", "user.msg");

        // 构建sign签名
        Map<String, String> paramMap = new TreeMap<>();
        paramMap.put("app_key", Config.appKey);
        paramMap.put("access_token", token);
        paramMap.put("method", "jingdong.smart.api.datapush.user");
        paramMap.put("timestamp" ,timestamp);
        paramMap.put("v", "2.0");
        paramMap.put("360buy_param_json", jsonObject.toString());
        String sign = JDUserSample.generalSign(paramMap);

        // 构建请求参数
        Map<String, Object> map = new HashMap<>();
        map.put("app_key", Config.appKey);
        map.put("sign", sign);
        map.put("timestamp", URLEncoder.encode(timestamp, "utf-8"));
        map.put("v", "2.0");
        map.put("method", "jingdong.smart.api.datapush.user");
        map.put("access_token", token);
        map.put("360buy_param_json", jsonObject);

        // The URL template takes the sign, the encoded timestamp, the token and the uid in that
        // order.
        String url = String.format(Config.JD_USER_DATAPUSH_URL,
                sign, URLEncoder.encode(timestamp, "utf-8"), token, uid);

        // The body carries the same values that were signed, but the timestamp and the JSON text
        // are URL-encoded here, while the signature used them raw.
        String body = String.format("app_key=%s" +
                        "&sign=%s" +
                        "&timestamp=%s" +
                        "&v=2.0" +
                        "&method=jingdong.smart.api.datapush.user" +
                        "&access_token=%s" +
                        "&360buy_param_json=%s",
                Config.appKey, sign,
                URLEncoder.encode(timestamp, "utf-8"),
                token,
                URLEncoder.encode(jsonObject.toString(), "utf-8"));

        HTTPResponseData response = HttpClient.request(url, "post", body, "application/x-www-form-urlencoded" );
        Log.i(TAG, "userDataPush response = " + response );

        if( response.code == 0 ) {
            try {
                JSONObject json = new JSONObject(response.message);
                // getJSONObject throws when the wrapper object is missing, and the catch turns
                // that into false.
                String code = json.getJSONObject("jingdong_smart_api_datapush_user_response").optString("code");
                Log.i(TAG, "userDataPush code = " + code );

                //推送成功时code为"0"
                if(  code.equals("0") ) {
                    return true;
                }

            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        return false;
    }




    /**
     * Shows a toast on the page's activity.
     */
    private void toastShort(String message){
        ToastUtil.showToast(floatActivity, message );
    }

}
