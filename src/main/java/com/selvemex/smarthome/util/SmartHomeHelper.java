/*
 * Keeps the SDK's login session in the shared SDKConfig fields and mirrors it into the config file
 * through ConfigFileManage. login, isLogin and refreshToken get or renew tokens through
 * CloudOAuthClient and check the new expiry against the clock. They then save a JSON record of
 * accessToken, expiredTime and refreshToken. getFileContent loads that record back into SDKConfig,
 * and resetCache clears it. syncCloud reads the account's bound sn, downloads the gateway
 * certificate and builds a VPN password by AES-encrypting the phone number with keys made from the
 * sn. The other methods call cloud or gateway endpoints and turn failed responses into
 * ResponseData through getErrorInfo.
 */
package com.selvemex.smarthome.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.bean.BindInfo;
import com.selvemex.smarthome.bean.CheckToken;
import com.selvemex.smarthome.bean.ErrorInfo;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.SNInfo;
import com.selvemex.smarthome.bean.UpgradeInfo;
import com.selvemex.smarthome.cache.ConfigFileManage;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.http.HttpClientBySocket;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.oauth.CloudOAuthClient;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartHomeHelper {
    private static final String TAG = SmartHomeHelper.class.getSimpleName();

    /**
     * 方法功能:获取设备ID 入参:无 出参:设备ID 异常:无
     */
    public static String getDeviceId() {
        // The id comes from GetDeviceId using the shared SDKConfig.context, so that context must
        // be set before this is called.
        String deviceId = GetDeviceId.getDeviceUuid(SDKConfig.context);
        Logger.getInstance().i(TAG, "getDeviceId", "getDeviceId(): deviceId = " + deviceId);
        return deviceId;
    }

    /**
     * 方法功能:转成16进制 入参:乱码 出参:16进制数据 异常:无
     */
    public static String getHexString(byte[] raw) {
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            // Masking with 0xFF turns the signed byte into 0..255, so negative bytes give two
            // digits instead of a long sign-extended string; for example, byte -1 gives "ff" and
            // byte 10 gives "a", which the next step pads to "0a".
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() == 1) {
                s = "0" + s;
            }
            sb.append(s);
        }
        // Each byte yields exactly two uppercase hex digits, so a 16-byte digest becomes 32
        // characters; an empty array gives an empty string.
        return sb.toString().toUpperCase();
    }

    /**
     * 方法功能:计算摘要 异常:无
     */
    public static byte[] getDigest(byte[] source, String style) {
        MessageDigest md = null;
        try {
            // style is a MessageDigest algorithm name, as syncCloud passes "MD5" (16-byte result)
            // and "SHA-256" (32-byte result).
            md = MessageDigest.getInstance(style);

            // 使用指定的字节数组更新摘要
            md.update(source);
        } catch (Exception e) {

        }
        return md.digest();
    }

    /**
     * 方法功能:登录 入参: phoneNum 手机号 password 密码 出参: 返回值: 0:成功 1:授权无效,已清除缓存 -1:失败 异常: 无
     */
    public static int login(String phoneNum, String password) {
        Log.i(TAG, "login(): phoneNum = " + phoneNum + ", password = ***" + ", SDKConfig.expiredTime = " + SDKConfig.expiredTime);
        Logger.getInstance().i(TAG, "login", "login(): phoneNum = " + phoneNum + ", password = ***" + ", SDKConfig.expiredTime = " + SDKConfig.expiredTime);
        int resValue = 0;
        try {
            // A null phone number does no sign-in: it only reports whether the cached session is
            // still usable, returning 0 when isLogin succeeds and -1 otherwise.
            if (phoneNum == null) {
                if (!isLogin()) {
                    return -1;
                } else {
                    return 0;
                }
            }

            // The JSON below reads the token fields from SDKConfig right after this call, so
            // whatever this call leaves there is what gets persisted.
            CloudOAuthClient.getUserToken(phoneNum, password);
            SDKConfig.phoneNumber = phoneNum;
            Log.i(TAG, "login(): SDKConfig.expiredTime = " + SDKConfig.expiredTime);

            // If building the JSON throws, data stays null and is still passed to saveFile.
            String data = null;
            try {
                JSONObject jsObj = new JSONObject();
                jsObj.put("accessToken", SDKConfig.accessToken);
                jsObj.put("expiredTime", SDKConfig.expiredTime);
                jsObj.put("refreshToken", SDKConfig.refreshToken);
                jsObj.put("phoneNumber", phoneNum);
                data = jsObj.toString();
            } catch (Exception ex) {

            }

            // Unlike the records written by isLogin and refreshToken, this one includes
            // phoneNumber, which getFileContent restores into SDKConfig.phoneNumber.
            ConfigFileManage.saveFile(data);
        } catch (Exception e) {
            Logger.getInstance().e(TAG, "login", "login(): 用户登录失败, e = ", e);
            Log.i(TAG, "login(): e.getMessage() = " + e.getMessage());
            // A message containing invalid_grant deletes the config file, wipes the cached fields
            // through resetCache and returns 1. Any other failure returns -1 and leaves the cache
            // and file as they were.
            if (e.getMessage() != null && e.getMessage().contains("invalid_grant")) {

                ConfigFileManage.deleteFile();
                resetCache();
                return 1;
            }
            resValue = -1;
        }

        return resValue;
    }

    /**
     * 方法功能:判断是否已经登录 入参: 出参: 返回值: true: 已经登录 false:没有登录 异常: 无
     */
    public static boolean isLogin() {
        // A null accessToken returns false at once, with no network call; otherwise true comes
        // only from a successful token check or a refresh that yields a future expiry.
        boolean resValue = false;
        if (SDKConfig.accessToken != null) {
            Log.i(TAG, "isLogin(): expiredTime = " + TimeUtil.ms2date(SDKConfig.expiredTime) + ", currentTime = " + TimeUtil.currentdate());
            // In the unexpired branch the token is validated with the server first. A non-zero
            // code or an exception falls through to a refresh attempt.
            if (SDKConfig.expiredTime > System.currentTimeMillis()) {
                Logger.getInstance().i(TAG, "isLogin", "isLogin(unexporedtime): SDKConfig.expiredTime = " + SDKConfig.expiredTime);
                Log.i(TAG, "isLogin(unexporedtime): SDKConfig.expiredTime = " + SDKConfig.expiredTime + ", valid time = " + TimeUtil.second2hhmmss((SDKConfig.expiredTime - System.currentTimeMillis()) / 1000));

                try {
                    Log.i(TAG, "isLogin(): expiredTime = " + SDKConfig.expiredTime);
                    CheckToken result = checkToken(SDKConfig.accessToken);
                    Log.i(TAG, "isLogin(): checkToken = " + result);

                    // code 0 only means the HTTP request succeeded; the parsed active flag is not
                    // consulted here.
                    if (result.code == 0) {
                        return true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "isLogin(): e = ", e);
                }

                try {
                    // After refreshing, the new expiredTime must still be later than now before
                    // the tokens are saved and true is returned; otherwise execution reaches the
                    // final false.
                    CloudOAuthClient.refreshUserToken(SDKConfig.refreshToken);
                    Log.i(TAG, "isLogin(refreshToken): expiredTime = " + SDKConfig.expiredTime);
                    Log.i(TAG, "isLogin(refreshToken): expiredTime = " + TimeUtil.ms2date(SDKConfig.expiredTime) + ", currentTime = " + TimeUtil.currentdate());

                    if (SDKConfig.expiredTime > System.currentTimeMillis()) {
                        String data = null;
                        try {
                            JSONObject jsObj = new JSONObject();
                            jsObj.put("accessToken", SDKConfig.accessToken);
                            jsObj.put("expiredTime", SDKConfig.expiredTime);
                            jsObj.put("refreshToken", SDKConfig.refreshToken);
                            data = jsObj.toString();
                        } catch (Exception ex) {

                        }

                        ConfigFileManage.saveFile(data);
                        return true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "isLogin(): e = ", e);
                }

            } else {

                // In the expired branch the order is reversed: refresh first, then check the
                // token. When refreshToken is empty neither step runs and the result is false.
                if (!TextUtils.isEmpty(SDKConfig.refreshToken)) {
                    Log.i(TAG, "isLogin(): SDKConfig.refreshToken = ***");
                    try {
                        CloudOAuthClient.refreshUserToken(SDKConfig.refreshToken);
                        Log.i(TAG, "isLogin(refreshToken): expiredTime = " + SDKConfig.expiredTime);
                        Log.i(TAG, "isLogin(refreshToken): expiredTime = " + TimeUtil.ms2date(SDKConfig.expiredTime) + ", currentTime = " + TimeUtil.currentdate());

                        if (SDKConfig.expiredTime > System.currentTimeMillis()) {
                            String data = null;
                            try {
                                JSONObject jsObj = new JSONObject();
                                jsObj.put("accessToken", SDKConfig.accessToken);
                                jsObj.put("expiredTime", SDKConfig.expiredTime);
                                jsObj.put("refreshToken", SDKConfig.refreshToken);
                                data = jsObj.toString();
                            } catch (Exception ex) {

                            }

                            ConfigFileManage.saveFile(data);
                            return true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "isLogin(): e = ", e);
                    }

                    try {
                        // This runs only after the refresh threw or gave a past expiry; a code of
                        // 0 here returns true on the check alone, whatever SDKConfig.expiredTime
                        // holds.
                        CheckToken result = checkToken(SDKConfig.accessToken);
                        Log.i(TAG, "isLogin(): checkToken = " + result);

                        if (result.code == 0) {
                            return true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "isLogin(): e = ", e);
                    }

                }

            }
        }

        // resValue is never reassigned, so reaching this line always returns false.
        return resValue;
    }

    /**
     * 方法功能:刷新Refresh
     */
    public static boolean refreshToken() {
        Log.i(TAG, "refreshToken(before)");
        try {
            // Performs the same refresh-and-persist step as isLogin without a prior token check.
            // It returns true only when the refreshed expiry lies in the future; any exception
            // gives false.
            CloudOAuthClient.refreshUserToken(SDKConfig.refreshToken);
            Log.i(TAG, "refreshToken(after)");
            Log.i(TAG, "refreshToken(): expiredTime = " + SDKConfig.expiredTime);
            Log.i(TAG, "refreshToken(): expiredTime = " + TimeUtil.ms2date(SDKConfig.expiredTime) + ", currentTime = " + TimeUtil.currentdate());
            if (SDKConfig.expiredTime > System.currentTimeMillis()) {
                String data = null;
                try {
                    JSONObject jsObj = new JSONObject();
                    jsObj.put("accessToken", SDKConfig.accessToken);
                    jsObj.put("expiredTime", SDKConfig.expiredTime);
                    jsObj.put("refreshToken", SDKConfig.refreshToken);
                    data = jsObj.toString();
                } catch (Exception ex) {

                }

                ConfigFileManage.saveFile(data);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshToken(): e = ", e);
        }

        return false;
    }

    /**
     * 方法功能:注销
     */
    public static void logout() {
        try {
            // The access token travels as a query parameter and the response is only logged;
            // SDKConfig and the config file are not changed here.
            String url = SDKConfig.eurl + "/cloud/oauthservice/removetoken?access_token=" + SDKConfig.accessToken;
            Log.i(TAG, "logout(): url = " + url);
            HTTPResponseData httpResponseData = HttpClient.get(url);
            Log.i(TAG, "logout(): httpResponseData = " + httpResponseData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取文件内容
     */
    public static void getFileContent() {

        try {
            // Each key is copied only when present, so a partial file leaves the other SDKConfig
            // fields unchanged. accessToken must come with expiredTime, and vpnusername with
            // vpnpassword and cacert; a missing partner throws, and the later keys are then not
            // loaded. A null or non-JSON file content is logged and loads nothing.
            String json = ConfigFileManage.getFileContent();
            Log.i(TAG, "getFileContent(): data = " + json);
            JSONObject job = new JSONObject(json);
            if (job.has("phoneNumber")) {
                SDKConfig.phoneNumber = job.getString("phoneNumber");
            }
            if (job.has("accessToken")) {
                SDKConfig.accessToken = job.getString("accessToken");
                SDKConfig.expiredTime = job.getLong("expiredTime");
            }

            if (job.has("refreshToken")) {
                SDKConfig.refreshToken = job.getString("refreshToken");
            }
            if (job.has("nick")) {
                SDKConfig.nick = job.getString("nick");
            }
            if (job.has("vpnusername")) {
                SDKConfig.vpnusername = job.getString("vpnusername");
                SDKConfig.vpnpassword = job.getString("vpnpassword");
                SDKConfig.cacert = job.getString("cacert");
            }
            if (job.has("sn")) {
                SDKConfig.sn = job.getString("sn");
            }
            if (job.has("webPort")) {
                SDKConfig.port = job.getInt("webPort");
            }
        } catch (Exception e) {
            Log.e(TAG, "getFileContent error:", e);
        }
    }

    /**
     * 获取错误信息
     */
    public static ResponseData getErrorInfo(ResponseData responseData, HTTPResponseData httpResponseData) {
        try {
            // code is set to 1 before parsing, so the result is marked failed whichever branch
            // follows, including the catch.
            responseData.code = 1;
            //获取响应错误信息并解析
            JSONObject errJson = new JSONObject(httpResponseData.message);
            // Two body shapes are handled. An errorCode/errorMsg pair is copied as is, while an
            // "error" field maps to Failed_CLOUD_Code with the error text as the message. A JSON
            // body with neither key keeps only code 1.
            if (errJson.has("errorCode")) {//错误码格式
                responseData.errorCode = errJson.getString("errorCode");
                responseData.message = errJson.getString("errorMsg");
            } else if (errJson.has("error")) {//错误码格式
                responseData.errorCode = ErrorInfo.Failed_CLOUD_Code;
                responseData.message = errJson.getString("error");

                // An invalid_token error also broadcasts USER_CONFIG_INVALID_TOKEN under
                // USER_CONFIG_TYPE.
                if (responseData.message.equals("invalid_token")) {
                    BroadcastEvent.sendEvent(BroadcastEvent.USER_CONFIG_TYPE, BroadcastEvent.USER_CONFIG_INVALID_TOKEN);
                }
            }
        } catch (Exception err) {
            Logger.getInstance().e(TAG, "getErrorInfo", "解析错误响应失败", err);
            // A body that is not JSON gets the JSON-format error, which is replaced by the timeout
            // error when the HTTP layer's code is greater than 1.
            responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
            responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;

            if (httpResponseData.code > 1) {
                responseData.errorCode = ErrorInfo.Failed_REQUEST_TIMEOUT_Code;
                responseData.message = ErrorInfo.Failed_REQUEST_TIMEOUT_Message;
            }
        }
        // The object passed in is the one returned, which is why callers cast it back to
        // UpgradeInfo, SNInfo or CheckToken.
        return responseData;
    }

    /**
     * 根据tun0获取网关的地址
     */
    public static String getGatewayVPNIp() {
        try {
            // NetworkInterface.getByName returns null when no tun0 interface exists; the call on
            // it then throws, and the catch returns null.
            NetworkInterface ni = NetworkInterface.getByName("tun0");
            Enumeration<InetAddress> ads = ni.getInetAddresses();
            InetAddress inetAddress = null;
            while (ads.hasMoreElements()) {
                InetAddress temp = ads.nextElement();
                // Only the first IPv4 address is used; IPv6 addresses on tun0 are skipped, and
                // null is returned when there is none.
                if (temp instanceof Inet4Address) {
                    inetAddress = temp;
                    break;
                }
            }

            String result = null;
            if (inetAddress != null) {
                String vpnip = inetAddress.getHostAddress();
                int index = vpnip.lastIndexOf(".");
                result = vpnip.substring(0, index) + ".1";
            }
            return result;
        } catch (Exception e) {
            Log.e(TAG, "getGatewayVPNIp error:", e);
            return null;
        }
    }

    /**
     * 重置缓存数据
     */
    public static void resetCache() {
        // refreshToken and port are not cleared here, so they keep their values after a reset.
        SDKConfig.phoneNumber = null;
        SDKConfig.accessToken = null;
        SDKConfig.expiredTime = 0L;
        SDKConfig.nick = null;

        SDKConfig.vpnusername = null;
        SDKConfig.vpnpassword = null;
        SDKConfig.cacert = null;
        SDKConfig.sn = null;

        SDKConfig.hwCloudToken = null;
        SDKConfig.hwCloudTokenExpiredTime = 0L;
    }

    /**
     * 方法功能:同步云端
     */
    public static BindInfo syncCloud() {
        BindInfo resData = new BindInfo();
        String url = SDKConfig.eurl + "/cloud/accountservice/accounts/" + SDKConfig.phoneNumber + "?";
        Log.i(TAG, "syncCloud(): url = " + url);
        HTTPResponseData httpResponseData = HttpClient.get(url);
        Log.i(TAG, "syncCloud(): httpResponseData = " + httpResponseData);
        // A non-zero HTTP code skips all processing and returns a BindInfo with default flags.
        if (httpResponseData.code == 0) {
            String json = httpResponseData.message;
            try {

                JSONObject job = new JSONObject(json);
                // The nickname is taken from the server only when none is cached, and is then
                // stored with updateFile.
                if (SDKConfig.nick == null) {
                    SDKConfig.nick = job.getString("nickname");
                    ConfigFileManage.updateFile(SDKConfig.nick);
                }
                // the bound sn as the cloud answered it: restart_mq (MQRunService.start) clears
                // SDKConfig.sn and reloads it from the file while this sync may still be running
                String sn = job.optString("sn");
                // A response without an sn key returns at once with no flags set; an empty sn
                // means the account has no bound gateway.
                if (job.has("sn")) {

                    if (sn != null && !sn.equals("")) {
                        resData.bindFlag = true;
                        SDKConfig.sn = sn;

                    } else {
                        Logger.getInstance().e(TAG, "syncCloud", SDKConfig.phoneNumber + "用户未绑定网关");

                        Log.i(TAG, "syncCloud(): sn = " + sn + ", SDKConfig.sn = " + SDKConfig.sn);

                        resData.bindFlag = false;
                        resData.syncCloudFlag = true;
                        //解绑后需要清除数据
                        if (!TextUtils.isEmpty(SDKConfig.sn)) {

                            String accessToken = SDKConfig.accessToken;
                            long expiredTime = SDKConfig.expiredTime;
                            String refreshToken = SDKConfig.refreshToken;
                            String phoneNumber = SDKConfig.phoneNumber;
                            String nickname = SDKConfig.nick;

                            ConfigFileManage.deleteFile();
                            resetCache();

                            SDKConfig.accessToken = accessToken;
                            SDKConfig.expiredTime = expiredTime;
                            SDKConfig.refreshToken = refreshToken;
                            SDKConfig.phoneNumber = phoneNumber;
                            SDKConfig.nick = nickname;

                            String data = null;
                            try {
                                JSONObject jsObj = new JSONObject();
                                jsObj.put("accessToken", SDKConfig.accessToken);
                                jsObj.put("expiredTime", SDKConfig.expiredTime);
                                jsObj.put("refreshToken", SDKConfig.refreshToken);
                                jsObj.put("phoneNumber", SDKConfig.phoneNumber);
                                jsObj.put("nick", SDKConfig.nick);
                                data = jsObj.toString();
                            } catch (Exception ex) {

                            }

                            // The rewritten record holds the restored session values plus
                            // phoneNumber and nick, but no sn or VPN fields.
                            ConfigFileManage.saveFile(data);
                        }
                        BroadcastEvent.sendEvent(BroadcastEvent.USER_CONFIG_TYPE, BroadcastEvent.USER_CONFIG_SYNC_CLOUD);
                        return resData;
                    }
                } else {
                    return resData;
                }

                String vpnpassword = null;

                //获取证书
                url = SDKConfig.eurl + "/cloud/smarthomeservice/devices/" + sn + "/cert?";
                httpResponseData = HttpClient.get(url);
                if (httpResponseData.code == 0) {
                    json = httpResponseData.message;
                    job = new JSONObject(json);
                    SDKConfig.cacert = job.getString("cert");

                    // The VPN user name is the phone number, and the same number is the fallback
                    // password until encryption succeeds.
                    SDKConfig.vpnusername = SDKConfig.phoneNumber;
                    // 加密失败时以手机号作为密码
                    vpnpassword = SDKConfig.phoneNumber;

                    try {
                        //先反转
                        String reversePassWord = new StringBuffer(sn).reverse().toString();

                        byte[] keySpec = getDigest(reversePassWord.getBytes(), "MD5");

                        IvParameterSpec ivspec = new IvParameterSpec(keySpec);
                        byte[] key = getDigest(sn.getBytes(), "SHA-256");
                        SecretKey sk = new SecretKeySpec(key, "AES");

                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, sk, ivspec);
                        byte[] result = cipher.doFinal(SDKConfig.phoneNumber.getBytes("UTF-8"));

                        vpnpassword = getHexString(result);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    SDKConfig.vpnpassword = vpnpassword;

                    // The saved record holds only sn, cacert and the VPN credentials.
                    job = new JSONObject();
                    job.put("sn", sn);
                    job.put("cacert", SDKConfig.cacert);
                    job.put("vpnusername", SDKConfig.vpnusername);
                    job.put("vpnpassword", SDKConfig.vpnpassword);

                    // syncCloudFlag is set only after the certificate is retrieved. A failed
                    // certificate request saves just the sn and leaves the flag false.
                    resData.syncCloudFlag = true;

                    ConfigFileManage.saveFile(job.toString());

                } else {
                    job = new JSONObject();
                    job.put("sn", sn);

                    ConfigFileManage.saveFile(job.toString());

                }

                // The sync event is sent after either certificate outcome; a JSON error jumps to
                // the catch and skips it.
                BroadcastEvent.sendEvent(BroadcastEvent.USER_CONFIG_TYPE, BroadcastEvent.USER_CONFIG_SYNC_CLOUD);
            } catch (Exception e) {
                Logger.getInstance().e(TAG, "syncCloud", "syncCloud error", e);
            }
        }
        return resData;
    }

    /**
     * 注销用户
     */
    public static ResponseData canceledAccout() {
        ResponseData responseData = new ResponseData();
        String url = SDKConfig.eurl + "/cloud/accountservice/accounts/" + SDKConfig.phoneNumber + "?";
        Log.i(TAG, "canceledAccout(): url = " + url);
        // An HTTP DELETE on the account; success only sets code 0, and cached fields and the file
        // are left untouched.
        HTTPResponseData httpResponseData = HttpClient.delete(url);
        Log.i(TAG, "canceledAccout(): httpResponseData = " + httpResponseData);
        if (httpResponseData.code == 0) {
            responseData.code = 0;
        } else {
            responseData = getErrorInfo(responseData, httpResponseData);
        }
        return responseData;
    }

    /**
     * 将int转为低字节在前，高字节在后的byte数组
     */
    private static byte[] intToByteArray(int n) {
        // The bytes are stored least significant first, so 0x12345678 becomes {0x78, 0x56, 0x34,
        // 0x12}. The 0xff mask keeps each byte exact even though >> carries the sign.
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }

    /**
     * 检查应用是否有新版本
     */
    public static UpgradeInfo checkUpgrade() {
        UpgradeInfo resData = new UpgradeInfo();
        try {

            // A fresh token is fetched on every call and stored in SDKConfig.hwCloudToken; a null
            // token ends the method with the token error.
            SDKConfig.hwCloudToken = CloudOAuthClient.getHwCloudToken();

            if (SDKConfig.hwCloudToken == null) {
                resData.code = 1;
                resData.errorCode = ErrorInfo.Failed_REQUEST_TOKEN_Code;
                resData.message = ErrorInfo.Failed_REQUEST_TOKEN_Message;
                return resData;
            }

            String url = String.format("%s/cloud/softservice/newsofts?access_token=%s&system=android&softname=chimo", SDKConfig.hwurl, SDKConfig.hwCloudToken);
            HTTPResponseData httpResponseData = HttpClient.get(url);
            if (httpResponseData.code == 0) {
                resData.code = 0;

                String json = httpResponseData.message;
                JSONArray jsonArray = new JSONArray(json);
                // Only an array of exactly one entry is examined; an empty array or one with
                // several entries returns code 0 with flag false.
                if (jsonArray.length() == 1) {
                    JSONObject job = jsonArray.getJSONObject(0);
                    String version = job.getString("version");
                    String verName = getVersionName();
                    Log.i(TAG, "cloud version=" + version);
                    Log.i(TAG, "app version=" + verName);
                    if (version != null && !version.equals("")) {
                        // Both versions are normalised to three parts, padding with "0" and
                        // dropping any fourth part. For example, cloud "2.1" becomes 2,1,0 and app
                        // "2.0.9" stays 2,0,9.
                        String[] v = version.split("\\.");
                        if (v.length == 1) {
                            v = new String[]{v[0], "0", "0"};
                        } else if (v.length == 2) {
                            v = new String[]{v[0], v[1], "0"};
                        } else if (v.length >= 3) {
                            v = new String[]{v[0], v[1], v[2]};
                        }

                        // If getVersionName returned null, this split throws and the outer catch
                        // reports the JSON-format error.
                        String[] vn = verName.split("\\.");
                        if (vn.length == 1) {
                            vn = new String[]{vn[0], "0", "0"};
                        } else if (vn.length == 2) {
                            vn = new String[]{vn[0], vn[1], "0"};
                        } else if (vn.length >= 3) {
                            vn = new String[]{vn[0], vn[1], vn[2]};
                        }

                        boolean flag = false;
                        // Parts are compared numerically from major to patch; a non-numeric part
                        // such as "3-beta" throws NumberFormatException, which is caught and
                        // leaves flag false.
                        try {
                            if (Integer.valueOf(v[0]) > Integer.valueOf(vn[0])) {
                                flag = true;
                            } else if (Integer.valueOf(v[0]).equals(Integer.valueOf(vn[0]))) {
                                if (Integer.valueOf(v[1]) > Integer.valueOf(vn[1])) {
                                    flag = true;
                                } else if (Integer.valueOf(v[1]).equals(Integer.valueOf(vn[1]))) {
                                    if (Integer.valueOf(v[2]) > Integer.valueOf(vn[2])) {
                                        flag = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only a strictly newer cloud version fills the download fields; an equal
                        // version keeps flag false with code 0.
                        if (flag == true) {
                            resData.flag = true;
                            resData.newVersion = version;
                            resData.md5 = job.getString("md5");
                            resData.downloadURL = job.getString("downloadURL");
                            resData.description = job.getString("description");
                        }
                    }
                }
            } else {
                resData = (UpgradeInfo) getErrorInfo(resData, httpResponseData);
            }
        } catch (Exception e) {
            Log.e(TAG, "CheckUpgrade error:", e);
            resData.code = 1;
            resData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
            resData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
        }
        return resData;
    }

    /**
     * 获取网关的sn信息
     */
    public static SNInfo getGWSNInfo(String vpnip, final int port, String checkCode, String psurl) {
        Logger.getInstance().i(TAG, "getGWSNInfo", "getGWSNInfo(): host = " + vpnip + ", port = " + port + ", checkCode = " + checkCode);

        SNInfo snInfo = new SNInfo();
        try {
            // The URL starts as plain http with checkCode placed directly in the query, and
            // convertGWUrl switches it to https when psurl starts with "https:".
            String url = String.format("http://%s:%d/home/accounts/sn?checkcode=%s", vpnip, port, checkCode);
            url = convertGWUrl(url, psurl);
            Log.i(TAG, "getGWSNInfo(): url = " + url);
            HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
            Log.i(TAG, "getGWSNInfo(): httpResponseData = " + httpResponseData);
            if (httpResponseData.code == 0) {
                snInfo.code = 0;

                String json = httpResponseData.message;
                JSONObject job = new JSONObject(json);
                String sn = job.getString("sn");

                snInfo.sn = sn;
            } else {
                snInfo = (SNInfo) getErrorInfo(snInfo, httpResponseData);
            }
        } catch (Exception e) {
            // Any exception, including a body without an sn key, is reported as code 1 with the
            // JSON-format error.
            e.printStackTrace();

            Logger.getInstance().e(TAG, "getGWSNInfo(): e = ", e.getMessage());

            snInfo.code = 1;
            snInfo.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
            snInfo.message = ErrorInfo.Failed_JSON_FORMAT_Message;
        }
        return snInfo;
    }

    /**
     * 获取sn信息
     */
    public static String getGWSN(String vpnip, final int port, String checkCode, String psurl) {
        Log.i(TAG, "getGWSN(): checkCode = " + checkCode);
        // A null or empty checkCode is returned unchanged with no request made. Otherwise a null
        // result means the request failed or could not be parsed.
        if (checkCode == null || checkCode.equals("")) {
            return checkCode;
        } else {
            String sn = null;
            try {
                String url = String.format("http://%s:%d/home/accounts/sn?checkcode=%s", vpnip, port, checkCode);
                url = convertGWUrl(url, psurl);
                Log.i(TAG, "getGWSN(): url = " + url);
                HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
                Log.i(TAG, "getGWSN(): httpResponseData = " + httpResponseData);
                if (httpResponseData.code == 0) {
                    String json = httpResponseData.message;
                    JSONObject job = new JSONObject(json);
                    sn = job.getString("sn");
                }
            } catch (Exception e) {
                e.printStackTrace();

                Logger.getInstance().e(TAG, "getGWSN(): e = ", e.getMessage());
            }

            return sn;
        }
    }

    /**
     * 校验Token
     */
    public static CheckToken checkToken(String token) {
        CheckToken resData = new CheckToken();
        // SDKConfig.accessToken authorises the call, while token is the one inspected; isLogin
        // passes the same value for both. Only the path is logged, which leaves both tokens out of
        // the log.
        String url = SDKConfig.eurl + "/oauth/check_token?access_token=" + SDKConfig.accessToken + "&token=" + token;
        Log.i(TAG, "checkToken(): url = " + SDKConfig.eurl + "/oauth/check_token");
        HTTPResponseData httpResponseData = HttpClient.get(url);
        Log.i(TAG, "checkToken(): httpResponseData = " + httpResponseData);
        if (httpResponseData.code == 0) {
            // code 0 is set before parsing, so a body with a missing field still returns code 0
            // with the later fields unset. Empty authorities or scope arrays leave those fields
            // null.
            resData.code = 0;
            String json;

            try {
                json = httpResponseData.message;
                JSONObject job = new JSONObject(json);

                resData.active = job.getBoolean("active");
                resData.exp = job.getLong("exp");
                resData.user_name = job.getString("user_name");
                JSONArray jsonArray = job.getJSONArray("authorities");
                if (jsonArray.length() > 0) {
                    resData.authorities = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        resData.authorities[i] = jsonArray.getString(i);
                    }
                }

                resData.client_id = job.getString("client_id");
                jsonArray = job.getJSONArray("scope");
                if (jsonArray.length() > 0) {
                    resData.scope = new String[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        resData.scope[i] = jsonArray.getString(i);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            resData = (CheckToken) getErrorInfo(resData, httpResponseData);
        }
        return resData;
    }

    /**
     * 删除Token
     */
    public static ResponseData deleteToken() {
        ResponseData responseData = new ResponseData();
        // This uses HTTP DELETE on /oauth/removetoken, whereas logout uses GET on
        // /cloud/oauthservice/removetoken; neither clears local state.
        String url = SDKConfig.eurl + "/oauth/removetoken?access_token=" + SDKConfig.accessToken;
        Log.i(TAG, "deleteToken(): url = " + url);
        HTTPResponseData httpResponseData = HttpClient.delete(url);
        Log.i(TAG, "deleteToken(): httpResponseData = " + httpResponseData);
        if (httpResponseData.code == 0) {
            responseData.code = 0;
        } else {
            responseData = getErrorInfo(responseData, httpResponseData);
        }
        return responseData;
    }

    /**
     * 获取版本
     */
    private static String getVersionName() {
        // Returns the versionName of the host app's own package; any lookup exception gives null.
        PackageManager packageManager = SDKConfig.context.getPackageManager();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(SDKConfig.context.getPackageName(), 0);
            return packInfo.versionName;

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 平台地址为https时将网关地址也转为https
     */
    public static String convertGWUrl(String url) {
        try {
            if (!TextUtils.isEmpty(SDKConfig.psurl) && SDKConfig.psurl.startsWith("https:")) {
                return url.replace("http:", "https:");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }

    public static String convertGWUrl(String url, String psurl) {
        try {
            // Behaves the same as the one-argument form, but takes the platform address from the
            // caller instead of SDKConfig.psurl; getGWSNInfo and getGWSN use this form.
            if (!TextUtils.isEmpty(psurl) && psurl.startsWith("https:")) {
                return url.replace("http:", "https:");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return url;
    }
}
