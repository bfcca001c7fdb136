/*
 * Static entry point of the smart-home SDK, through which an app runs account, pairing, gateway,
 * device, scene, Wi-Fi and store operations. Each operation builds a URL and sends it in one of
 * two ways. Cloud calls use the base SDKConfig.eurl or SDKConfig.hwurl and go through HttpClient.
 * Gateway calls use SDKConfig.host and port with the vpn credentials in the query, are rewritten
 * by SmartHomeHelper.convertGWUrl, and go through HttpClientBySocket. All session state lives in
 * static SDKConfig fields: context, activity, tokens, phone number, sn and gateway address. init,
 * login, discovery and the pairing calls fill these fields, and the request methods read them.
 * Replies are mapped into beans whose code is 0 on success; non-zero HTTP results pass through
 * SmartHomeHelper.getErrorInfo.
 */
package com.selvemex.smarthome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.bean.AccessDevice;
import com.selvemex.smarthome.bean.Account;
import com.selvemex.smarthome.bean.AccountList;
import com.selvemex.smarthome.bean.AlarmInfo;
import com.selvemex.smarthome.bean.AlarmInfoList;
import com.selvemex.smarthome.bean.AudioInfo;
import com.selvemex.smarthome.bean.AudioInfoList;
import com.selvemex.smarthome.bean.BindInfo;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceList;
import com.selvemex.smarthome.bean.EncryptPhone;
import com.selvemex.smarthome.bean.ErrorInfo;
import com.selvemex.smarthome.bean.FaultInfo;
import com.selvemex.smarthome.bean.FaultInfoList;
import com.selvemex.smarthome.bean.GHAccount;
import com.selvemex.smarthome.bean.GWStatistics;
import com.selvemex.smarthome.bean.GateWayInfo;
import com.selvemex.smarthome.bean.JDDevice;
import com.selvemex.smarthome.bean.JDDeviceInfo;
import com.selvemex.smarthome.bean.JDDeviceList;
import com.selvemex.smarthome.bean.Market;
import com.selvemex.smarthome.bean.MarketList;
import com.selvemex.smarthome.bean.Medias;
import com.selvemex.smarthome.bean.NewDevice;
import com.selvemex.smarthome.bean.NewDeviceList;
import com.selvemex.smarthome.bean.NewScene;
import com.selvemex.smarthome.bean.NewSceneList;
import com.selvemex.smarthome.bean.PlatformTokenInfo;
import com.selvemex.smarthome.bean.PlatformTokenInfoList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.Scene;
import com.selvemex.smarthome.bean.SceneList;
import com.selvemex.smarthome.bean.SystemInfo;
import com.selvemex.smarthome.bean.UpgradeInfo;
import com.selvemex.smarthome.bean.WiFiInfo;
import com.selvemex.smarthome.bean.WiFiList;
import com.selvemex.smarthome.bean.WifiBackhaul;
import com.selvemex.smarthome.bean.WifiResponse;
import com.selvemex.smarthome.bean.WifiWorkMode;
import com.selvemex.smarthome.cache.ConfigFileManage;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.discover.DiscoverGatewayThread;
import com.selvemex.smarthome.http.HTTPResponseData;
import com.selvemex.smarthome.http.HttpClient;
import com.selvemex.smarthome.http.HttpClientBySocket;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.oauth.CloudOAuthClient;
import com.selvemex.smarthome.openvpnclient.VPNClientImpl;
import com.selvemex.smarthome.rabbitmq.MQConfig;
import com.selvemex.smarthome.rabbitmq.MQRunService;
import com.selvemex.smarthome.rabbitmq.vpn.VPNRunService;
import com.selvemex.smarthome.util.SmartHomeHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static and reads or writes the shared SDKConfig fields,
 * so all callers and threads see and change one session.
 */
public class SmartHomeClient {
	/**
	 * Tag passed to Logger and Log so messages from this class can be filtered together.
	 */
	private static final String className = SmartHomeClient.class.getSimpleName();
	// 是否使用华为云
	private static final boolean isUseHwClound = true;

	/**
	 * 初始化SDK服务，放在MainActivity中，例如：
	 * 
	 * @Override protected void onCreate(Bundle savedInstanceState) {
	 *           super.onCreate(savedInstanceState);
	 *           setContentView(R.layout.activity_main);
	 *           SmartHomeClient.init(this); }
	 */
	public static void init(Activity mainActivity) {
		Logger.getInstance().i(className, "init", "SmartHome SDK开始启动");
		// Keeps the Activity itself for startVPN, which passes SDKConfig.mainActivity to
		// VPNClientImpl. Also keeps the application context for the calls that need only a
		// Context. The application context lives as long as the process, so it stays usable after
		// this Activity is destroyed.
		SDKConfig.mainActivity = mainActivity;
		SDKConfig.context = mainActivity.getApplicationContext();
		// Starts the discovery thread once here. register and login later only wake it through
		// notifyProcess, and reDiscoverGateway only resets it, so init has to run before them.
		DiscoverGatewayThread.getInstance().start();
	}

	/**
	 * 释放SDK服务资源，例如：
	 * 
	 * @Override protected void onDestroy() { mSmartHomeClient.unInit(); }
	 */
	public static void unInit() {
		Logger.getInstance().i(className, "unInit", "SmartHome SDK释放系统资源");
		// Stops the VPN before closing the discovery thread. The MQ and VPN run services are not
		// stopped here; logout stops them itself right after calling unInit.
		stopVPN();
		DiscoverGatewayThread.getInstance().closeAll();
	}

	/**
	 * SDK初始化完成后启动服务
	 * 
	 * @param context
	 */
	public static synchronized void initMQService(Context context) {
		Log.i("SmartHomeClient", "initMQService(): context = " + context);
		// Replaces the context stored by init, so the run services started below, and later
		// stopVPN and getVPNIntent, use whatever context is passed here.
		SDKConfig.context = context;
		// Each service is stopped before it is started, so a second call restarts both services
		// from a stopped state. The method is synchronized, so two callers cannot interleave their
		// stop/start pairs.
		MQRunService.stop();
		MQRunService.start();

		VPNRunService.stop();
		VPNRunService.start();
	}

	/**
	 * 消息通道是否已连通
	 * 
	 */
	public static boolean isMQServiceActive() {
		// With no event channel yet, the channel cannot be active. Otherwise activity is judged
		// only by whether the consumerCount query succeeds.
		if (MQConfig.EventChannel != null) {
			try {
				// The queue name comes from the logged-in phone number; for phoneNumber P the
				// query asks about "Selvemex.P.queue". Any count, including 0, is logged and
				// returns true; only an exception returns false.
				long i = MQConfig.EventChannel.consumerCount( "Selvemex." + SDKConfig.phoneNumber + ".queue");
				Logger.getInstance().d(className, "isMQServiceActive", "consumerCount=" + i);
				return true;
			} catch (Exception e) {
				Logger.getInstance().e(className, "isMQServiceActive", "consumerCount error", e);
				return false;
			}
		} else {
			return false;
		}
	}

	public static Intent getVPNIntent() {
		try {
			// Points the VPN client at the local loopback listener on MQConfig.localListenPort,
			// not at the gateway address, and uses the vpn credentials and CA certificate cached
			// in SDKConfig. Any exception yields null, so callers must check the Intent before
			// using it.
			return VPNClientImpl.initVPN(SDKConfig.context, "127.0.0.1", "" + MQConfig.localListenPort,
					SDKConfig.vpnusername, SDKConfig.vpnpassword, SDKConfig.cacert, false);
		} catch (Exception e) {
			Logger.getInstance().e(className, "getVPNIntent", "getVPNIntent error", e);
			return null;
		}
	}

	public static void startVPN() {
		Log.i("SmartHomeClient", "startVPN(): SDKConfig.mainActivity = " + SDKConfig.mainActivity);
		// Needs the Activity stored by init rather than the context, so this has no usable target
		// until init has run.
		VPNClientImpl.startVPN(SDKConfig.mainActivity);
	}

	public static void stopVPN() {
		Log.i("SmartHomeClient", "stopVPN(): ");
		// Uses SDKConfig.context, which is the application context from init or the context last
		// given to initMQService.
		VPNClientImpl.stopVPN(SDKConfig.context);
	}

	public static void reConnectVPN() {
		Log.i("SmartHomeClient", "reConnectVPN(): ");
		// Reconnects through the same stored context as stopVPN.
		VPNClientImpl.reConnectVPN(SDKConfig.context);
	}

	public static void reDiscoverGateway() {
		Log.i("SmartHomeClient", "reDiscoverGateway(): ");
		// Resets the discovery thread that init started instead of starting a new one.
		DiscoverGatewayThread.getInstance().reset();
	}

	/**
	 * 查看APP是否有更新
	 * 
	 * @return 是否有更新。
	 */
	public static UpgradeInfo checkUpgrade() {
		// Delegates the whole check to SmartHomeHelper; nothing in SDKConfig is changed here.
		return SmartHomeHelper.checkUpgrade();
	}

	/******************* 账号 Start ********************/

	/**
	 * 获取手机验证码
	 * 
	 * @param phoneNum
	 *            手机号
	 * @return 成功-code=0;失败-code=1;message=错误信息。
	 */
	public static ResponseData getPhoneCode(String phoneNum) {
		// A fresh bean starts with its default code and is set to 0 only when the HTTP call
		// succeeds.
		ResponseData responseData = new ResponseData();
		// 获取华为云的token
		String token = CloudOAuthClient.getInitToken();
		// The URL carries the token from CloudOAuthClient.getInitToken, not SDKConfig.accessToken,
		// so it does not depend on a logged-in session. The phone number is placed in the path as
		// given, without encoding.
		String url = SDKConfig.eurl + "/cloud/smsservice/sms/checkcode/" + phoneNum + "?access_token=" + token;
		HTTPResponseData httpResponseData = HttpClient.get(url);
		// Only the HTTP result code matters; any body returned on success is ignored.
		if (httpResponseData.code == 0) {
			responseData.code = 0;
		} else {
			// getErrorInfo copies the failure details from the HTTP result, and its return value
			// replaces the bean that is returned.
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		// Returns code 0 with nothing else on success.
		return responseData;
	}

	/**
	 * 注册APP账号
	 * 
	 * @param phoneNum
	 *            手机号
	 * @param code
	 *            手机验证码
	 * @param nickname
	 *            昵称
	 * @param password
	 *            密码
	 * @return 成功-code=0,message=null;失败-code=1;message=错误信息。
	 */
	public static ResponseData register(String phoneNum, String code, String nickname, String password) {
		// Registration sends the account, nickname, password and SMS code in one JSON body, then
		// records the new account locally if the server accepts it.
		ResponseData responseData = new ResponseData();
		/***** 1、向账号服务器注册APP账号 Start *****/
		StringBuffer sb = new StringBuffer();
		// The body is assembled by hand. JSONObject.quote wraps each value in double quotes and
		// escapes characters such as quotes and backslashes, so a nickname like a"b still produces
		// valid JSON.
		sb.append("{");
		sb.append("\"accountid\":" + JSONObject.quote(phoneNum) + ",");
		sb.append("\"nickname\":" + JSONObject.quote(nickname) + ",");
		sb.append("\"password\":" + JSONObject.quote(password) + ",");
		sb.append("\"smscode\":" + JSONObject.quote(code));
		sb.append("}");

		// 获取华为云的token
		String token = CloudOAuthClient.getInitToken();
		// Like getPhoneCode, this uses the init token, because the account does not exist yet and
		// so has no access token.
		String url = SDKConfig.eurl + "/cloud/accountservice/accounts?access_token=" + token;
		String requestData = sb.toString();
		HTTPResponseData httpResponseData = HttpClient.post(url, requestData);
		/***** 1、向账号服务器注册APP账号 Stop *****/

		/***** 2、判断账号服务器返回结果 Start *****/
		if (httpResponseData.code == 0) {
			// The local file and the discovery thread are touched only after the server accepted
			// the registration.
			responseData.code = 0;
			/***** 2.1、保存注册信息到文件中 Start *****/
			String message = null;

			try {
				// Only phoneNumber and nick are recorded; the password is not written to the file.
				JSONObject json = new JSONObject();
				json.put("phoneNumber", phoneNum);
				json.put("nick", nickname);
				message = json.toString();
			} catch (Exception e) {
			}

			// If building the JSON failed, message stays null and null is what saveFile receives.
			// After saving, the discovery thread is woken so it can start looking for the gateway.
			ConfigFileManage.saveFile(message);

			// 重新寻找网关第一步-开始查找网关
			DiscoverGatewayThread.getInstance().notifyProcess();
			/***** 2.1、保存注册信息到文件中 End *****/
		} else {
			// On a server error nothing is written locally and discovery is not woken.
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		/***** 2、判断账号服务器返回结果 End *****/

		return responseData;
	}

	/**
	 * 登录APP账号
	 * 
	 * @param phoneNum
	 *            手机号
	 * @param password
	 *            密码
	 * @return 成功-0;失败-错误码。
	 */
	public static int login(String phoneNum, String password) {
		// SmartHomeHelper.login returns 0 on success or an error code otherwise; its value is
		// passed back to the caller unchanged.
		int flag = SmartHomeHelper.login(phoneNum, password);

		// Only a successful login wakes the discovery thread started by init.
		if (flag == 0) {
			// 重新寻找网关第一步-开始查找网关
			DiscoverGatewayThread.getInstance().notifyProcess();
		}

		// Returns the helper's code, so callers compare against 0 rather than reading a bean.
		return flag;
	}

	/**
	 * 退出APP账号
	 */
	public static void logout() {
		// The helper logout runs first, while SDKConfig still holds the session. Then unInit stops
		// the VPN and discovery, and the MQ and VPN run services are stopped. Only after all that
		// are the saved config file and the in-memory cache cleared. Nothing is restarted; a new
		// session needs init again.
		SmartHomeHelper.logout();
		unInit();
		MQRunService.stop();
		VPNRunService.stop();
		ConfigFileManage.deleteFile();
		SmartHomeHelper.resetCache();
	}

	/**
	 * 修改昵称
	 * 
	 * @param nickname
	 *            昵称
	 * @return 成功-code=0,message=null;失败-code=1;message=错误信息。
	 */
	public static ResponseData modifyNickName(String nickname) {
		// The new nickname is sent to the cloud account of the logged-in SDKConfig.phoneNumber.
		ResponseData responseData = new ResponseData();

		// JSONObject.quote escapes the nickname so it cannot break the hand-built JSON.
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		sb.append("\"nickname\":" + JSONObject.quote(nickname));
		sb.append("}");
		// The account id comes from SDKConfig, not from a parameter, so this needs a logged-in
		// session.
		String url = SDKConfig.eurl + "/cloud/accountservice/accounts/" + SDKConfig.phoneNumber + "/nickname?";
		String requestData = sb.toString();
		HTTPResponseData httpResponseData = HttpClient.put(url, requestData);
		// On success both the saved file and SDKConfig.nick are updated, so getAccount shows the
		// new name without another request.
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			ConfigFileManage.updateFile(nickname);
			SDKConfig.nick = nickname;
		} else {
			// On failure the local name is left unchanged.
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 修改密码
	 * 
	 * @param phoneNum
	 *            手机号
	 * @param password
	 *            密码
	 * @param code
	 *            手机验证码
	 * @return 成功-code=0,message=null;失败-code=1;message=错误信息。
	 */
	public static ResponseData modifyPassword(String phoneNum, String password, String code) {
		// Password reset by SMS code for any phone number given by the caller. It is authorised
		// with the init token, so it works without a login. modifyNewPassword is the variant that
		// needs a session.
		ResponseData responseData = new ResponseData();
		/***** 1、向账号服务器申请修改密码 Start *****/
		StringBuffer sb = new StringBuffer();
		// The new password and the SMS code are the only body fields; JSONObject.quote escapes
		// both.
		sb.append("{");
		sb.append("\"password\":" + JSONObject.quote(password) + ",");
		sb.append("\"code\":" + JSONObject.quote(code));
		sb.append("}");

		// 获取华为云的token
		String token = CloudOAuthClient.getInitToken();
		// The phone number selects the account in the path; it does not come from SDKConfig here.
		String url = SDKConfig.eurl + "/cloud/accountservice/accounts/" + phoneNum + "/password?access_token=" + token;
		String requestData = sb.toString();
		HTTPResponseData httpResponseData = HttpClient.put(url, requestData);
		/***** 1、向账号服务器申请修改密码 End *****/

		/***** 2、判断账号服务器返回结果 Start *****/
		if (httpResponseData.code == 0) {
			responseData.code = 0;
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		/***** 2、判断账号服务器返回结果 End *****/

		return responseData;
	}

	/**
	 * 修改新密码
	 * 
	 * @param newPassword
	 *            新密码
	 * @param oldPassword
	 *            旧密码
	 * @return 成功-code=0,message=null;失败-code=1;message=错误信息。
	 */
	public static ResponseData modifyNewPassword(String newPassword, String oldPassword) {
		// Changes the password of the logged-in account by sending the new and the old password
		// together.
		ResponseData responseData = new ResponseData();
		/***** 1、向账号服务器申请修改密码 Start *****/
		StringBuffer sb = new StringBuffer();
		// Key names matter to the server: the new value goes under password and the current one
		// under oldpassword.
		sb.append("{");
		sb.append("\"password\":" + JSONObject.quote(newPassword) + ",");
		sb.append("\"oldpassword\":" + JSONObject.quote(oldPassword));
		sb.append("}");

		// Both the account and the token come from SDKConfig, so this fails unless login has
		// filled phoneNumber and accessToken.
		String url = SDKConfig.eurl + "/cloud/accountservice/accounts/" + SDKConfig.phoneNumber + "/oldpassword?"
				+ "access_token=" + SDKConfig.accessToken;
		String requestData = sb.toString();
		HTTPResponseData httpResponseData = HttpClient.put(url, requestData);
		/***** 1、向账号服务器申请修改密码 End *****/

		/***** 2、判断账号服务器返回结果 Start *****/
		if (httpResponseData.code == 0) {
			responseData.code = 0;
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		/***** 2、判断账号服务器返回结果 End *****/

		return responseData;
	}

	/******************* 账号 Stop ********************/

	/******************* 绑定 Start ********************/
	/**
	 * 检查APP是否与云端绑定
	 * 
	 * @return 绑定的网关信息。
	 */
	public static BindInfo checkBindStatus() {
		// Returns the result of syncCloud, the same call makePair makes after a successful
		// pairing.
		return SmartHomeHelper.syncCloud();
	}

	/******************* 绑定 Stop ********************/

	/******************* 配对 Start ********************/
	/**
	 * 查看云端的配对信息，判断家庭网络与外网是否为同一个。
	 * 
	 * @param sn
	 * @param mobile
	 * @return
	 */
	public static ResponseData getPairInfo(String sn, String mobile) {
		// Pairing status is checked by reading back the cloud record for this gateway and phone
		// and comparing it with the inputs.
		Log.i(className, "getPairInfo(): sn = " + sn + ", mobile = " + mobile);
		ResponseData responseData = new ResponseData();
		String url = SDKConfig.eurl + "/cloud/smarthomeservice/devices/" + sn + "/phones/" + mobile + "?";
		HTTPResponseData httpResponseData = HttpClient.get(url);
		Log.i(className, "getPairInfo(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			// Code defaults to 1 here, so a reply that parses but names another sn or phone, or
			// fails to parse, counts as not paired. For example, asking for sn A and mobile M and
			// getting back sn A with phonenum N leaves code 1.
			responseData.code = 1;

			try {
				JSONObject json = new JSONObject(httpResponseData.message);
				String cloud_sn = json.getString("sn");
				String cloud_mobile = json.getString("phonenum");
				// Both fields must match exactly, and equals is case-sensitive.
				if (cloud_sn.equals(sn) && cloud_mobile.equals(mobile)) {
					responseData.code = 0;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure is only logged and leaves code 1 without errorCode or message.
				Log.e(className, "getPairInfo(): e = ", e);
			}
		} else {
			// Only a non-zero HTTP result goes through getErrorInfo.
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 删除云端的配对信息
	 * 
	 * @param sn
	 * @param mobile
	 * @return
	 */
	public static ResponseData deletePair(String sn, String mobile) {
		// Removes the cloud pairing, then resets local pairing state while keeping the login.
		Log.i(className, "deletePair(): sn = " + sn + ", mobile = " + mobile);
		ResponseData responseData = new ResponseData();
		String url = SDKConfig.eurl + "/cloud/smarthomeservice/devices/" + sn + "/phones/" + mobile + "?";
		// The delete uses the sn and mobile given by the caller, which need not be the cached
		// SDKConfig.sn.
		HTTPResponseData httpResponseData = HttpClient.delete(url);
		Log.i(className, "deletePair(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			// On success the four session values are copied into locals before the cache is wiped,
			// because resetCache clears SDKConfig. They are restored afterwards, so the user stays
			// logged in while everything else resetCache clears is dropped.
			responseData.code = 0;

			// 记录下
			String accessToken = SDKConfig.accessToken;
			long expiredTime = SDKConfig.expiredTime;
			String refreshToken = SDKConfig.refreshToken;
			String phoneNum = SDKConfig.phoneNumber;
			// 清除缓存
			ConfigFileManage.deleteFile();
			// The reset has to run between the copy and the restore; doing it after the restore
			// would wipe the tokens just put back.
			SmartHomeHelper.resetCache();
			// 重新赋值
			SDKConfig.accessToken = accessToken;
			SDKConfig.expiredTime = expiredTime;
			SDKConfig.refreshToken = refreshToken;
			SDKConfig.phoneNumber = phoneNum;

			// 重新写入文件
			String message = null;

			// The file is rewritten with just these four session fields. The nickname recorded by
			// register is not among them.
			try {
				JSONObject json = new JSONObject();
				json.put("accessToken", SDKConfig.accessToken);
				json.put("expiredTime", SDKConfig.expiredTime);
				json.put("refreshToken", SDKConfig.refreshToken);
				json.put("phoneNumber", SDKConfig.phoneNumber);
				message = json.toString();
			} catch (Exception e) {
			}

			// If building the JSON failed, message stays null and null is saved.
			ConfigFileManage.saveFile(message);
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 配对
	 * 
	 * @param sn
	 *            网关的sn
	 * @return 成功-code=0,message=null;失败-code=1;message=错误信息。
	 */
	public static ResponseData makePair(String sn) {
		// Pairing first tries to get a check code from the gateway on the local network, then
		// registers the phone for the given sn in the cloud with that code.
		Log.i(className, "makePair(): sn = " + sn);
		ResponseData responseData = new ResponseData();

		/***** 1、判断是否接入家庭网络 Start *****/
		String code = "";

		// 先查看本地网络
		if (SDKConfig.gw_host != null) {
			// This uses SDKConfig.gw_host, gw_port and gw_psurl, which are separate from the host
			// and port used by the other gateway calls. It uses the two-argument convertGWUrl
			// form.
			String url = "http://" + SDKConfig.gw_host + ":" + SDKConfig.gw_port + "/home/accounts/gwcode";
			url = SmartHomeHelper.convertGWUrl(url, SDKConfig.gw_psurl);
			Log.i(className, "makePair(判断是否接入家庭网络): url = " + url);
			HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
			Log.i(className, "makePair(判断是否接入家庭网络): httpResponseData = " + httpResponseData);
			// If the gateway call fails, or there is no local gateway, code stays empty and the
			// cloud request below still goes out with an empty checkcode.
			if (httpResponseData.code == 0) {
				try {
					JSONObject json = new JSONObject(httpResponseData.message);

					// A reply without a code key throws, and the exception is only printed, so
					// code stays empty.
					code = json.getString("code");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		/***** 1、判断是否接入家庭网络 End *****/

		/***** 2、将手机号发送到云端 Start *****/
		String url = SDKConfig.eurl + "/cloud/smarthomeservice/devices/" + sn + "/phones?";
		Log.i(className, "makePair(将手机号发送到云端): url = " + url);
		JSONObject request = new JSONObject();
		try {
			request.put("phonenum", SDKConfig.phoneNumber);
			request.put("checkcode", code);
		} catch (Exception e) {
		}
		// The request JSON is sent even if filling it failed; the catch above is empty.
		HTTPResponseData httpResponseData = HttpClient.post(url, request.toString());
		Log.i(className, "makePair(将手机号发送到云端): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			// After a successful pairing, syncCloud refreshes the bind state. Its return value is
			// discarded here; callers read it through checkBindStatus.
			responseData.code = 0;
			// 同步云端的绑定状态
			SmartHomeHelper.syncCloud();
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		/***** 2、将手机号发送到云端 End *****/

		return responseData;
	}

	/******************* 配对 Stop ********************/

	/******************* 网关和账号 Start ********************/

	/**
	 * 家主APP绑定网关后，可以通过该接口添加新的APP账号，实现为其他账号配对
	 * 
	 * @param phonenumber
	 *            账号
	 * @return 成功-code=0;失败-code=1;message=错误信息。
	 */
	public static ResponseData addAccount(String phonenumber) {
		// Uses the same cloud endpoint as makePair, but for the already bound SDKConfig.sn and
		// another phone number. The checkcode is always empty.
		ResponseData responseData = new ResponseData();

		/***** 1、将手机号发送到云端 Start *****/
		String code = "";

		// SDKConfig.sn must already be set by a prior bind or sync; otherwise the path contains
		// whatever sn holds.
		String url = SDKConfig.eurl + "/cloud/smarthomeservice/devices/" + SDKConfig.sn + "/phones?";
		JSONObject request = new JSONObject();
		try {
			request.put("phonenum", phonenumber);
			request.put("checkcode", code);
		} catch (Exception e) {
		}
		HTTPResponseData httpResponseData = HttpClient.post(url, request.toString());
		// Success means only that the cloud accepted the pairing; nothing local changes.
		if (httpResponseData.code == 0) {
			responseData.code = 0;
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		/***** 1、将手机号发送到云端 End *****/

		return responseData;
	}

	/**
	 * 家主APP解除其他APP账号和该网关的配对关系
	 * 
	 * @param phonenumber
	 *            账号
	 * @return 成功-code=0;失败-code=1;message=错误信息。
	 */
	public static ResponseData deleteAccount(String phonenumber) {
		ResponseData responseData = new ResponseData();

		// Deletes another phone's pairing with the bound gateway. The phone number is placed in
		// the path as given.
		String url = SDKConfig.eurl + "/cloud/smarthomeservice/devices/" + SDKConfig.sn + "/phones/" + phonenumber
				+ "?";
		HTTPResponseData httpResponseData = HttpClient.delete(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 家主APP可以查看和其配对的APP账号列表
	 * 
	 * @return 成功-code=0,accounts=账号列表;失败-code=1;message=错误信息。
	 */
	public static AccountList getAccounts() {
		// Builds the account list in two steps: the cloud list for the bound gateway comes first,
		// then pairing statuses from the local gateway are merged in when a gateway is known.
		AccountList responseData = new AccountList();
		// The cloud list is filtered by the cached SDKConfig.sn.
		String url = SDKConfig.eurl + "/cloud/accountservice/accounts?sn=" + SDKConfig.sn + "&";
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;

			try {
				// Each entry needs accountid and nickname; a missing key throws and ends the loop.
				JSONArray json = new JSONArray(httpResponseData.message);
				int len = json.length();
				for (int i = 0; i < len; i++) {
					Account account = new Account();
					JSONObject temp = json.getJSONObject(i);
					account.phoneNumber = temp.getString("accountid");
					account.nickname = temp.getString("nickname");
					// Each icon URL is built with the current access token, the same form
					// getAccount and uploadUserIcon use.
					account.iconURL = SDKConfig.eurl + "/cloud/accountservice/accounts/" + account.phoneNumber
							+ "/icon?access_token=" + SDKConfig.accessToken;
					// isSelf marks only the entry whose accountid equals the logged-in phone
					// number.
					if (account.phoneNumber.equals(SDKConfig.phoneNumber)) {
						account.isSelf = true;
					}
					responseData.accounts.add(account);
				}
			} catch (Exception e) {
				// A parse failure turns the list into code 1, but accounts added before the bad
				// entry stay in accounts.
				Logger.getInstance().e(className, "getAccounts", "从云端获取账号列表解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}

			// The gateway step runs only when discovery has set SDKConfig.host. Its /home/accounts
			// list supplies a numeric status per phone.
			if (SDKConfig.host != null) {
				url = "http://" + SDKConfig.host + ":" + SDKConfig.port + "/home/accounts?vpnaccount="
						+ SDKConfig.vpnusername + "&vpnpassword=" + SDKConfig.vpnpassword;
				HTTPResponseData httpResponseData2 = HttpClientBySocket.get(SmartHomeHelper.convertGWUrl(url));
				// Merging happens only when the gateway call and the cloud parse both succeeded. A
				// failed gateway call still returns the cloud list with code 0.
				if (httpResponseData2.code == 0 && responseData.code == 0) {
					responseData.code = 0;

					try {
						// Each gateway entry is matched by phone number against the cloud list,
						// and only the first match is updated. Phones the gateway lists but the
						// cloud does not are ignored. Accounts the gateway does not list keep
						// their default remoteStatus.
						JSONArray json = new JSONArray(httpResponseData2.message);
						int len = json.length();
						for (int i = 0; i < len; i++) {
							JSONObject temp = json.getJSONObject(i);
							String phoneNumber = temp.getString("phonenumber");
							int status = temp.getInt("status");
							for (int j = 0; j < responseData.accounts.size(); j++) {
								if (responseData.accounts.get(j).phoneNumber.equals(phoneNumber)) {
									// 该账号与网关的配对状态
									responseData.accounts.get(j).remoteStatus = status;
									break;
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
		} else {
			// The cast holds because getErrorInfo is given this AccountList.
			responseData = (AccountList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	public static Account getAccount() {
		// Built from cached SDKConfig values without any request, so nick reflects register or
		// modifyNickName in this session or whatever the cache was loaded with.
		Account account = new Account();
		account.phoneNumber = SDKConfig.phoneNumber;
		account.nickname = SDKConfig.nick;
		// Same icon URL form as in getAccounts, with the current access token.
		account.iconURL = SDKConfig.eurl + "/cloud/accountservice/accounts/" + account.phoneNumber
				+ "/icon?access_token=" + SDKConfig.accessToken;

		return account;
	}

	/**
	 * 上传图片
	 * 
	 * @param image
	 *            图片
	 * @return 成功-true;失败-false;
	 */
	public static boolean uploadUserIcon(byte[] image) {
		// The upload targets the same icon URL that getAccount hands out for reading.
		String url = SDKConfig.eurl + "/cloud/accountservice/accounts/" + SDKConfig.phoneNumber + "/icon?access_token="
				+ SDKConfig.accessToken;
		// The raw image bytes are posted by the socket client's postFile; the method does not
		// check their format.
		HTTPResponseData httpResponseData = HttpClientBySocket.postFile(url, image);
		// Reports only success or failure; on failure the server message is logged, not returned.
		if (httpResponseData.code == 0) {
			return true;
		} else {
			Logger.getInstance().e(className, "uploadUserIcon", SDKConfig.phoneNumber + "上传头像失败:" + httpResponseData.message);
			return false;
		}
	}

	/******************* 网关和账号 Stop ********************/

	/******************* 网关 Start ********************/
	/**
	 * 从云端获取网关的信息
	 * 
	 * @return 成功-code=0;失败-code=1;message=错误信息。
	 */
	public static GateWayInfo getGateWayInfo() {
		// Reads the bound gateway's cloud record by SDKConfig.sn.
		GateWayInfo responseData = new GateWayInfo();
		String url = SDKConfig.eurl + "/cloud/smarthomeservice/devices/" + SDKConfig.sn + "?";
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			// All five fields are required; a missing key or a wrong type sets code back to 1 with
			// the JSON format error.
			responseData.code = 0;
			try {
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.sn = json.getString("sn");
				responseData.name = json.getString("gwname");
				responseData.status = json.getInt("status");
				responseData.manufacturer = json.getString("manufacturer");
				responseData.model = json.getString("model");
			} catch (Exception e) {
				Logger.getInstance().e(className, "getGateWayInfo", "从云端获取网关信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}

		} else {
			responseData = (GateWayInfo) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 获取网关SystemInfo
	 */
	public static SystemInfo getSystemInfo() {
		// Copies the cached gateway address and vpn credentials without a request, so it reflects
		// whatever discovery last stored in SDKConfig.
		SystemInfo systemInfo = new SystemInfo();
		systemInfo.gatewayIp = SDKConfig.host;
		systemInfo.port = SDKConfig.port;
		systemInfo.usrname = SDKConfig.vpnusername;
		systemInfo.password = SDKConfig.vpnpassword;
		return systemInfo;
	}

	/******************* 网关 Stop ********************/

	/**
	 * 添加的第三方授权platformTokenInfo
	 * 
	 * @param platform
	 *            平台名称
	 * @param accessToken
	 *            平台accessToken
	 * @param userid
	 *            平台用户ID
	 * @param refreshToken
	 *            刷新AccessToken
	 * @param time
	 *            本地保存token时间戳
	 * @param expiresTime
	 *            本地保存token过期时间
	 */
	public static PlatformTokenInfo setPlatformTokenInfo(String platform, String accessToken, String userid,
			String refreshToken, long time, long expiresTime) {
		// Stores a third-party platform token on the local gateway and returns what the gateway
		// echoes back.
		PlatformTokenInfo responseData = new PlatformTokenInfo();
		// Gateway-local calls stop here with Not_Found_GateWay when discovery has not set
		// SDKConfig.host.
		if (SDKConfig.host == null) {
			Logger.getInstance().e(className, "setPlatformTokenInfo", "设置平台Tonken失败:未发现网关");
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
			responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			return responseData;
		}
		try {
			// The platform name goes into the body under the key user. modifyPlatformTokenInfo and
			// deletePlatformTokenInfo put it in the URL path instead.
			JSONObject request = new JSONObject();
			request.put("user", platform);
			request.put("accessToken", accessToken);
			request.put("userid", userid);
			request.put("refreshToken", refreshToken);
			request.put("time", time);
			request.put("expiresTime", expiresTime);
			// The path ends in "auths/" before the query; the one-argument convertGWUrl then
			// rewrites the whole URL.
			String url = "http://" + SDKConfig.host + ":" + SDKConfig.port + "/home/jd/auths/" + "?"
					+ "vpnaccount=" + SDKConfig.vpnusername + "&vpnpassword=" + SDKConfig.vpnpassword;
			url = SmartHomeHelper.convertGWUrl(url);
			HTTPResponseData httpResponseData = HttpClientBySocket.post(url, request.toString());
			// Only user, accessToken and userid are read back; refreshToken and the time fields
			// are not copied from the reply.
			if (httpResponseData.code == 0) {
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.platform = json.getString("user");
				responseData.accessToken = json.getString("accessToken");
				responseData.userid = json.getString("userid");
			} else {
				responseData = (PlatformTokenInfo) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}
		} catch (Exception e) {
			// Any exception inside the block, including a reply that is not JSON or lacks one of
			// the three keys, is reported as a JSON format failure.
			Logger.getInstance().e(className, "setPlatformTokenInfo", "设置平台Token失败", e);
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}

		return responseData;
	}

	public static PlatformTokenInfo modifyPlatformTokenInfo(String platform, String accessToken, String userid,
			String refreshToken, long time, long expiresTime) {
		// Same gateway check and reply mapping as setPlatformTokenInfo, but it updates an existing
		// entry with PUT.
		PlatformTokenInfo responseData = new PlatformTokenInfo();
		if (SDKConfig.host == null) {
			Logger.getInstance().e(className, "modifyPlatformTokenInfo", "修改平台Token失败:未发现网关");
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
			responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			return responseData;
		}
		// The body omits user because the platform is named in the path below.
		try {
			JSONObject request = new JSONObject();
			request.put("accessToken", accessToken);
			request.put("userid", userid);
			request.put("refreshToken", refreshToken);
			request.put("time", time);
			request.put("expiresTime", expiresTime);
			// For platform X the path is /home/jd/auths/X followed by the vpn query.
			String url = "http://" + SDKConfig.host + ":" + SDKConfig.port + "/home/jd/auths/" + platform + "?"
					+ "vpnaccount=" + SDKConfig.vpnusername + "&vpnpassword=" + SDKConfig.vpnpassword;
			url = SmartHomeHelper.convertGWUrl(url);
			// PUT replaces the stored token fields for that platform.
			HTTPResponseData httpResponseData = HttpClientBySocket.put(url, request.toString());
			if (httpResponseData.code == 0) {
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.platform = json.getString("user");
				responseData.accessToken = json.getString("accessToken");
				responseData.userid = json.getString("userid");
			} else {
				responseData = (PlatformTokenInfo) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}
		} catch (Exception e) {
			Logger.getInstance().e(className, "modifyPlatformTokenInfo", "修改平台Token失败", e);
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}

		return responseData;
	}

	/**
	 * 删除的第三方授权platformTokenInfo
	 * 
	 * @param platform
	 *            平台名称
	 * 
	 */
	public static ResponseData deletePlatformTokenInfo(String platform) {
		// Deletes the stored token for one platform on the local gateway.
		ResponseData responseData = new ResponseData();
		if (SDKConfig.host == null) {
			Logger.getInstance().e(className, "deletePlatformTokenInfo", "删除平台Token失败:未发现网关");
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
			responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			return responseData;
		}
		try {
			// The platform is placed in the path as given.
			String url = "http://" + SDKConfig.host + ":" + SDKConfig.port + "/home/jd/auths/" + platform + "?"
					+ "vpnaccount=" + SDKConfig.vpnusername + "&vpnpassword=" + SDKConfig.vpnpassword;
			url = SmartHomeHelper.convertGWUrl(url);
			HTTPResponseData httpResponseData = HttpClientBySocket.delete(url);
			// Success carries no body; only the status code is used.
			if (httpResponseData.code == 0) {
				responseData.code = 0;
			} else {
				responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}
		} catch (Exception e) {
			// An exception is only logged here, and the bean is returned with whatever code it
			// held at that point.
			Logger.getInstance().e(className, "deletePlatformTokenInfo", "修改平台Token失败", e);
		}
		return responseData;
	}

	/**
	 * 获取的第三方授权platformTokenInfos
	 * 
	 */
	public static PlatformTokenInfoList getPlatformTokenInfos() {
		// Reads every stored platform token from the local gateway as a list.
		PlatformTokenInfoList responseData = new PlatformTokenInfoList();
		if (SDKConfig.host == null) {
			Logger.getInstance().e(className, "getPlatformTokenInfos", "获取平台Token列表失败:未发现网关");
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
			responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			return responseData;
		}
		try {
			// Unlike the single-item calls, there is no slash between auths and the query.
			String url = "http://" + SDKConfig.host + ":" + SDKConfig.port + "/home/jd/auths" + "?" + "vpnaccount="
					+ SDKConfig.vpnusername + "&vpnpassword=" + SDKConfig.vpnpassword;
			url = SmartHomeHelper.convertGWUrl(url);
			HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
			if (httpResponseData.code == 0) {
				JSONArray json = new JSONArray(httpResponseData.message);
				// user, accessToken and userid are required in each entry. refreshToken, time and
				// expiresTime are read only when present and keep the bean defaults otherwise.
				for (int i = 0; i < json.length(); i++) {
					PlatformTokenInfo pti = new PlatformTokenInfo();
					pti.platform = json.getJSONObject(i).getString("user");
					pti.accessToken = json.getJSONObject(i).getString("accessToken");
					pti.userid = json.getJSONObject(i).getString("userid");
					if (json.getJSONObject(i).has("refreshToken")) {
						pti.refreshToken = json.getJSONObject(i).getString("refreshToken");
					}
					if (json.getJSONObject(i).has("time")) {
						pti.time = json.getJSONObject(i).getLong("time");
					}
					if (json.getJSONObject(i).has("expiresTime")) {
						pti.expiresTime = json.getJSONObject(i).getLong("expiresTime");
					}
					// If any entry fails, the whole call becomes a JSON format failure, but
					// entries parsed before it stay in pInfos.
					responseData.pInfos.add(pti);
				}
			} else {
				responseData = (PlatformTokenInfoList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}
		} catch (Exception e) {
			Logger.getInstance().e(className, "getPlatformTokenInfos", "获取平台Token列表失败", e);
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}

		return responseData;
	}

	/**
	 * 报障
	 * 
	 * @return 成功-code=0,报障信息;失败-code=1;message=错误信息。
	 */
	public static FaultInfo addFault(String name, String phoneNumber, String sn, String faultdes) {
		// Files a fault report in the cloud and returns the record the server creates.
		Log.i(className, "addFault(): name = " + name + ", phoneNumber = " + phoneNumber + ", sn = " + sn
				+ ", faultdes = " + faultdes);
		FaultInfo responseData = new FaultInfo();

		// Authorised with the logged-in SDKConfig.accessToken, not the init token.
		String url = SDKConfig.eurl + "/cloud/faultservice/faults?access_token=" + SDKConfig.accessToken;
		// The fault fields are passed by the caller; sn and phone are not taken from SDKConfig
		// here.
		JSONObject data = new JSONObject();
		try {
			data.put("name", name);
			data.put("phonenum", phoneNumber);
			data.put("sn", sn);
			data.put("faultdes", faultdes);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i(className, "addFault(): url = " + url + ", data = " + data);
		HTTPResponseData httpResponseData = HttpClient.post(url, data.toString());
		// On success all eight reply fields are required, and faultId and status must be integers.
		if (httpResponseData.code == 0) {
			responseData.code = 0;

			try {
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.faultId = json.getInt("faultId");
				responseData.name = json.getString("name");
				responseData.phonenum = json.getString("phonenum");
				responseData.faultdes = json.getString("faultdes");
				responseData.status = json.getInt("status");
				responseData.sn = json.getString("sn");
				responseData.createtime = json.getString("createtime");
				responseData.updatetime = json.getString("updatetime");
			} catch (Exception e) {
				Logger.getInstance().e(className, "addFault", "从云端获取添加报障信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (FaultInfo) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 查看报障
	 * 
	 * @return 成功-code=0,报障信息;失败-code=1;message=错误信息。
	 */
	public static FaultInfo getFault(int faultId) {
		// Reads one fault record by its numeric id.
		Log.i(className, "getFault(): faultId = " + faultId);
		FaultInfo responseData = new FaultInfo();

		// The id goes into the path; the token is the logged-in access token.
		String url = SDKConfig.eurl + "/cloud/faultservice/faults/" + faultId + "?access_token=" + SDKConfig.accessToken;
		Log.i(className, "getFault(): url = " + url);
		HTTPResponseData httpResponseData = HttpClient.get(url);
		// Same field mapping as addFault, so a reply from either call fills a FaultInfo the same
		// way.
		if (httpResponseData.code == 0) {
			responseData.code = 0;

			try {
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.faultId = json.getInt("faultId");
				responseData.name = json.getString("name");
				responseData.phonenum = json.getString("phonenum");
				responseData.faultdes = json.getString("faultdes");
				responseData.status = json.getInt("status");
				responseData.sn = json.getString("sn");
				responseData.createtime = json.getString("createtime");
				responseData.updatetime = json.getString("updatetime");
			} catch (Exception e) {
				Logger.getInstance().e(className, "getFault", "从云端获取报障信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (FaultInfo) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 分页查看报障
	 * 
	 * @return 成功-code=0,fInfos=报障信息列表;失败-code=1;message=错误信息。
	 */
	public static FaultInfoList getFault(int pageNo, int pageSize, int status) {
		// Pages through fault reports for the logged-in phone and the bound gateway.
		Log.i(className, "getFault(): pageNo = " + pageNo + ", pageSize = " + pageSize + ", status = " + status);
		FaultInfoList responseData = new FaultInfoList();

		// phonenum and sn come from SDKConfig; page and pagesize come from the arguments.
		String url = SDKConfig.eurl + "/cloud/faultservice/faults?access_token=" + SDKConfig.accessToken + "&page="
				+ pageNo + "&pagesize=" + pageSize + "&phonenum=" + SDKConfig.phoneNumber + "&sn=" + SDKConfig.sn;
		Log.i(className, "getFault(): url = " + url);
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;

			try {
				// The paging keys differ in case: pageNo and totalPage are camel case, while
				// pagesize is lower case, and the names must match exactly.
				JSONObject json = new JSONObject(httpResponseData.message);
				// 当前页
				responseData.pageNo = json.getInt("pageNo");
				// 总个数
				responseData.total = json.getInt("total");
				// 每页数量
				responseData.pageSize = json.getInt("pagesize");
				// 总页数
				responseData.totalPage = json.getInt("totalPage");
				// Each item of result is mapped like a single FaultInfo. A bad item fails the
				// whole page, and items parsed before it stay in fInfos.
				JSONArray result = json.getJSONArray("result");
				for (int i = 0; i < result.length(); i++) {
					FaultInfo fi = new FaultInfo();
					fi.faultId = result.getJSONObject(i).getInt("faultId");
					fi.name = result.getJSONObject(i).getString("name");
					fi.phonenum = result.getJSONObject(i).getString("phonenum");
					fi.faultdes = result.getJSONObject(i).getString("faultdes");
					fi.status = result.getJSONObject(i).getInt("status");
					fi.sn = result.getJSONObject(i).getString("sn");
					fi.createtime = result.getJSONObject(i).getString("createtime");
					fi.updatetime = result.getJSONObject(i).getString("updatetime");

					responseData.fInfos.add(fi);
				}
			} catch (Exception e) {
				Logger.getInstance().e(className, "getFault", "从云端获取报障信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (FaultInfoList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 上报统计信息
	 * 
	 * @param type
	 *            类型
	 * @return 成功-code=0,message=null;失败-code=1;message=错误信息。
	 */
	public static ResponseData submitStatistics(String type) {
		// Sends one usage counter of the given type to the statistics service.
		ResponseData responseData = new ResponseData();

		// Authorised with the logged-in access token.
		String url = SDKConfig.eurl + "/cloud/statisticsservice/reports/malloptcount?access_token="
				+ SDKConfig.accessToken;
		JSONObject data = new JSONObject();
		try {
			data.put("type", type);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Log.i(className, "submitStatistics(): url = " + url + ", data = " + data);
		// Sent as PUT with a one-key body; only the status code is checked.
		HTTPResponseData httpResponseData = HttpClient.put(url, data.toString());
		if (httpResponseData.code == 0) {
			responseData.code = 0;
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/******************* 网关设备 Start ********************/

	/**
	 * Description: 获取网关下的设备列表。
	 * @param host
	 * 			       网关的IP
	 * @param port
	 *            网关的端口号
	 * @param vpnusername
	 *            VPN的用户名
	 * @param vpnpassword
	 *            VPN的密码
	 * @return 成功-code=0,lst=设备列表;失败-code=1;message=错误信息。
	 */
	public static DeviceList getDevices(String host, int port, String vpnusername, String vpnpassword) {
		// Lists the devices known to the gateway at the given address, so it works for a gateway
		// other than the cached one.
		Log.i(className, "getDevices(): host = " + host + ", port = " + port + ", vpnusername = " + vpnusername);
		DeviceList responseData = new DeviceList();
		String url = String.format("http://%s:%d/home/devices?vpnaccount=%s&vpnpassword=%s", host, port, vpnusername,
				vpnpassword);
		// The one-argument convertGWUrl decides the final target; the socket client sends whatever
		// it returns.
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "getDevices(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
		Log.i(className, "getDevices(): httpResponseData = " + httpResponseData);
		// Code 0 is set before parsing, and the catch below turns it back to 1.
		if (httpResponseData.code == 0) {
			responseData.code = 0;

			try {
				JSONArray array = new JSONArray(httpResponseData.message);
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					Device d = new Device();
					// id, name, location, iconURL, online, version, type, deviceType, appId,
					// appVersion and accessType are required. A missing or mistyped one fails the
					// whole list.
					d.id = json.getString("id");
					d.name = json.getString("name");
					d.location = json.getString("location");
					d.iconURL = json.getString("iconURL");
					d.online = json.getBoolean("online");
					d.version = json.getString("version");
					// serviceURL, region, sn, mac, accessDevices and privateData are optional and
					// are read only when present.
					if (json.has("serviceURL"))
						d.serviceURL = json.getString("serviceURL");
					// type is a JSON array of strings copied into a String array of the same
					// length; an empty array gives a zero-length array.
					JSONArray types = json.getJSONArray("type");
					d.type = new String[types.length()];
					for (int j = 0; j < types.length(); j++) {
						d.type[j] = types.getString(j);
					}
					d.deviceType = json.getString("deviceType");
					d.appId = json.getString("appId");
					d.appVersion = json.getString("appVersion");
					d.accessType = json.getString("accessType");
					if (json.has("region")) {
						d.region = json.getString("region");
					}
					if (json.has("sn"))
						d.sn = json.getString("sn");
					if (json.has("mac"))
						d.mac = json.getString("mac");
					// accessDevices stays unset when the key is missing or the array is empty;
					// otherwise it is sized to the array and each element needs id and name.
					if (json.has("accessDevices")) {
						JSONArray accessDevices = json.getJSONArray("accessDevices");
						if (accessDevices.length() > 0) {
							d.accessDevices = new AccessDevice[accessDevices.length()];
							for (int j = 0; j < accessDevices.length(); j++) {
								AccessDevice ad = new AccessDevice();
								ad.id = accessDevices.getJSONObject(j).getString("id");
								ad.name = accessDevices.getJSONObject(j).getString("name");
								d.accessDevices[j] = ad;
							}
						}
					}
					if (json.has("privateData"))
						d.privateData = json.getString("privateData");
					responseData.lst.add(d);
				}
			} catch (Exception e) {
				// One bad device fails the whole list with code 1, while devices parsed before it
				// stay in lst.
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (DeviceList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * Description: 获取网关下的设备列表。
	 * 
	 * @return 成功-code=0,lst=设备列表;失败-code=1;message=错误信息。
	 */
	public static DeviceList getDevices() {
		// Uses the cached gateway address and credentials from discovery, without checking that
		// SDKConfig.host is set.
		return getDevices(SDKConfig.host, SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
	}

	/**
	 * Description: 从指定网关获取单个设备。
	 * 
	 * @return 设备；失败返回null。
	 */
	public static Device getDevice(String id, String host, int port, String vpnusername, String vpnpassword) {
		// Reads one device from the gateway at the given address, using the same field rules as
		// getDevices.
		Log.i(className, "getDevice(): id = " + id + ", host = " + host + ", port = " + port + ", vpnusername = "
				+ vpnusername);

		// The id goes into the path before the vpn query.
		String url = String.format("http://%s:%d/home/devices/%s?vpnaccount=%s&vpnpassword=%s", host, port,
				id, vpnusername, vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "getDevice(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
		Log.i(className, "getDevice(): httpResponseData = " + httpResponseData);
		// Unlike getDevices, every failure path returns null with no error detail: a non-zero HTTP
		// result, a missing key or a wrong type.
		if (httpResponseData.code == 0) {
			try {
				JSONObject json = new JSONObject(httpResponseData.message);
				Device d = new Device();
				d.id = json.getString("id");
				d.name = json.getString("name");
				d.location = json.getString("location");
				d.iconURL = json.getString("iconURL");
				d.online = json.getBoolean("online");
				d.version = json.getString("version");
				if (json.has("serviceURL"))
					d.serviceURL = json.getString("serviceURL");
				JSONArray types = json.getJSONArray("type");
				d.type = new String[types.length()];
				for (int j = 0; j < types.length(); j++) {
					d.type[j] = types.getString(j);
				}
				d.deviceType = json.getString("deviceType");
				d.appId = json.getString("appId");
				d.appVersion = json.getString("appVersion");
				d.accessType = json.getString("accessType");
				if (json.has("region")) {
					d.region = json.getString("region");
				}
				if (json.has("sn"))
					d.sn = json.getString("sn");
				if (json.has("mac"))
					d.mac = json.getString("mac");
				if (json.has("accessDevices")) {
					JSONArray accessDevices = json.getJSONArray("accessDevices");
					if (accessDevices.length() > 0) {
						d.accessDevices = new AccessDevice[accessDevices.length()];
						for (int j = 0; j < accessDevices.length(); j++) {
							AccessDevice ad = new AccessDevice();
							ad.id = accessDevices.getJSONObject(j).getString("id");
							ad.name = accessDevices.getJSONObject(j).getString("name");
							d.accessDevices[j] = ad;
						}
					}
				}
				if (json.has("privateData"))
					d.privateData = json.getString("privateData");
				// The device is returned only when every required field parsed.
				return d;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Description: 获取网关下的单个设备。
	 * 
	 * @return 设备；失败返回null。
	 */
	public static Device getDevice(String id) {
		Log.i(className, "getDevice(): id = " + id);
		// Uses the cached gateway address and credentials.
		return getDevice(id, SDKConfig.host, SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
	}

	/**
	 * Description: 从云端获取可添加的设备列表，供用户选择。
	 * 
	 * @param pageno
	 *            页码
	 * @param pagesize
	 *            每页条数
	 * @param status
	 *            状态
	 * @return 成功-code=0,lst=新的设备列表;失败-code=1;message=错误信息。
	 */
	public static NewDeviceList getNewDevices(int pageno, int pagesize, String accessType, int status) {
		// Passes an empty deviceModel, so the devicemodle parameter is sent with no value.
		return getNewDevices(pageno, pagesize, "", accessType, status);
	}

	public static NewDeviceList getNewDevices(int pageno, int pagesize, String deviceModel, String accessType,
			int status) {
		NewDeviceList responseData = new NewDeviceList();
		String.format(
				"%s/cloud/deviceappservice/deviceapps?access_token=%s&pageno=%d&pagesize=%d&devicemodle=%s&accesstype=%s&status=%d",
				SDKConfig.eurl, SDKConfig.accessToken, pageno, pagesize, deviceModel, accessType, status);
		// Each call fetches a fresh token into SDKConfig.hwCloudToken and overwrites the previous
		// one. A null token stops the call with Failed_REQUEST_TOKEN before any request goes out.
		SDKConfig.hwCloudToken = CloudOAuthClient.getHwCloudToken();
		if (SDKConfig.hwCloudToken == null) {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_REQUEST_TOKEN_Code;
			responseData.message = ErrorInfo.Failed_REQUEST_TOKEN_Message;
			return responseData;
		}
		// The request goes to SDKConfig.hwurl with that token, not to eurl with the access token.
		// The model parameter is spelled devicemodle.
		String cloud_url = String.format(
				"%s/cloud/deviceappservice/deviceapps?access_token=%s&pageno=%d&pagesize=%d&devicemodle=%s&accesstype=%s&status=%d",
				SDKConfig.hwurl, SDKConfig.hwCloudToken, pageno, pagesize, deviceModel, accessType, status);
		HTTPResponseData httpResponseData = HttpClient.get(cloud_url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				// The paging keys use the same mixed case as the fault list: pageNo and totalPage,
				// but pagesize.
				JSONObject obj = new JSONObject(httpResponseData.message);
				responseData.pageNo = obj.getInt("pageNo");
				responseData.pageSize = obj.getInt("pagesize");
				responseData.totalPage = obj.getInt("totalPage");
				responseData.total = obj.getInt("total");
				JSONArray json = obj.getJSONArray("result");
				// Every field of each item is required. Several reply keys differ from the bean
				// names, for example guideUrl becomes guideURL and manufacturerName becomes
				// manufacturer.
				for (int i = 0; i < json.length(); i++) {
					NewDevice da = new NewDevice();
					da.appId = json.getJSONObject(i).getString("appId");
					da.name = json.getJSONObject(i).getString("name");
					da.description = json.getJSONObject(i).getString("description");
					da.guideURL = json.getJSONObject(i).getString("guideUrl");
					da.serviceURL = json.getJSONObject(i).getString("serviceUrl");
					da.manufacturer = json.getJSONObject(i).getString("manufacturerName");
					da.accessType = json.getJSONObject(i).getString("accessType");
					da.deviceModle = json.getJSONObject(i).getString("deviceModle");
					da.deviceType = json.getJSONObject(i).getString("deviceType");
					da.iconFileId = json.getJSONObject(i).getInt("iconFileId");
					da.iconURL = json.getJSONObject(i).getString("iconUrl");
					da.appFileId = json.getJSONObject(i).getInt("appFileId");
					da.appFileUrl = json.getJSONObject(i).getString("appFileUrl");
					da.appVersion = json.getJSONObject(i).getString("appVersion");
					da.status = json.getJSONObject(i).getInt("status");

					responseData.lst.add(da);
				}
			} catch (Exception e) {
				Logger.getInstance().e(className, "getNewDevices(): ", "从云端获取报障信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			// The cast holds because getErrorInfo is given this NewDeviceList.
			responseData = (NewDeviceList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * Description: 从云端获取可添加的设备，供用户选择。
	 * 
	 * @param appId
	 *            设备id
	 * @return 成功-device=设备;失败-code=1;message=错误信息。
	 */
	public static NewDevice getNewDevice(String appId) {
		// Reads one addable device by appId, using the same token handling as getNewDevices.
		NewDevice responseData = new NewDevice();
		String.format("%s/cloud/deviceappservice/deviceapps/%s?access_token=%s", SDKConfig.eurl,
				appId, SDKConfig.accessToken);
		// A fresh token is fetched and stored in SDKConfig for each call; null ends the call
		// before any request.
		SDKConfig.hwCloudToken = CloudOAuthClient.getHwCloudToken();
		if (SDKConfig.hwCloudToken == null) {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_REQUEST_TOKEN_Code;
			responseData.message = ErrorInfo.Failed_REQUEST_TOKEN_Message;
			return responseData;
		}
		// The appId goes into the path on SDKConfig.hwurl.
		String url = String.format("%s/cloud/deviceappservice/deviceapps/%s?access_token=%s", SDKConfig.hwurl, appId,
				SDKConfig.hwCloudToken);
		Log.i(className, "getNewDevice(): url = " + url);
		HTTPResponseData httpResponseData = HttpClient.get(url);
		Log.i(className, "getNewDevice(): httpResponseData = " + httpResponseData);
		// Same field mapping as a getNewDevices item; any missing field turns the result into a
		// JSON format failure.
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.appId = json.getString("appId");
				responseData.name = json.getString("name");
				responseData.description = json.getString("description");
				responseData.guideURL = json.getString("guideUrl");
				responseData.serviceURL = json.getString("serviceUrl");
				responseData.manufacturer = json.getString("manufacturerName");
				responseData.accessType = json.getString("accessType");
				responseData.deviceModle = json.getString("deviceModle");
				responseData.deviceType = json.getString("deviceType");
				responseData.iconFileId = json.getInt("iconFileId");
				responseData.iconURL = json.getString("iconUrl");
				responseData.appFileId = json.getInt("appFileId");
				responseData.appFileUrl = json.getString("appFileUrl");
				responseData.appVersion = json.getString("appVersion");
				responseData.status = json.getInt("status");
			} catch (Exception e) {
				Logger.getInstance().e(className, "getNewDevices(): ", "从云端获取报障信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (NewDevice) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * Description: 添加设备。
	 * 
	 * @param device
	 *            设备的信息
	 * @return 成功-code=0,message=设备信息;失败-code=1;message=错误信息。
	 */
	public static ResponseData addDevice(NewDevice device) {
		// Installs a device app chosen from getNewDevices on the local gateway.
		Log.i(className, "addDevice(): device = " + device);
		ResponseData responseData = new ResponseData();

		try {
			if (SDKConfig.host != null) {
				// Posts to /home/zigbee/devices on the cached gateway.
				String url = String.format("http://%s:%d/home/zigbee/devices?vpnaccount=%s&vpnpassword=%s",
						SDKConfig.host, SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				Log.i(className, "addDevice(): url = " + url);
				// Bean fields are renamed for the gateway: deviceModle becomes deviceModel, name
				// becomes appName, serviceURL becomes appServiceURL, iconURL becomes appIconURL
				// and appFileUrl becomes appDownloadURL.
				JSONObject request = new JSONObject();
				request.put("manufacturer", device.manufacturer);
				request.put("deviceModel", device.deviceModle);
				request.put("deviceType", device.deviceType);
				request.put("appId", device.appId);
				request.put("appName", device.name);
				request.put("appServiceURL", device.serviceURL);
				request.put("appIconURL", device.iconURL);
				request.put("appVersion", device.appVersion);
				request.put("appDownloadURL", device.appFileUrl);
				request.put("guideURL", device.guideURL);
				Log.i(className, "addDevice(): request = " + request.toString());
				HTTPResponseData httpResponseData = HttpClientBySocket.post(url, request.toString());
				Log.i(className, "addDevice(): httpResponseData = " + httpResponseData);
				if (httpResponseData.code == 0) {
					// On success the raw reply body is returned in message.
					responseData.code = 0;
					responseData.message = httpResponseData.message;
					// The getString calls below only check that each key exists. A missing one
					// throws, and the result becomes a JSON format failure even though the gateway
					// already returned success.
					JSONObject json = new JSONObject(httpResponseData.message);
					json.getString("manufacturer");
					json.getString("deviceModel");
					json.getString("deviceType");
					json.getString("appId");
					json.getString("appName");
					json.getString("appServiceURL");
					json.getString("appIconURL");
					json.getString("appVersion");
					json.getString("appDownloadURL");
				} else {
					// 添加失败
					responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
				}
			} else {
				// With no discovered gateway nothing is sent.
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
				responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			}

		} catch (Exception e) {
			// Any exception, including the key checks above, ends with the JSON format error.
			e.printStackTrace();
			Logger.getInstance().e(className, "addDevice", e.getMessage());
			// 添加失败
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}

	/**
	 * Description: 升级设备。
	 * 
	 * @param device
	 *            设备的信息
	 * @return 成功-code=0;失败-code=1;message=错误信息。
	 */
	public static ResponseData upgradeDevice(NewDevice device) {
		// Upgrades an installed device app on the local gateway to the version described by the
		// given bean.
		Log.i(className, "upgradeDevice(): device = " + device);
		ResponseData responseData = new ResponseData();

		try {
			if (SDKConfig.host != null) {
				// Uses PUT to /home/devices/appupgrade; the body carries only app fields, not the
				// manufacturer or model.
				String url = String.format("http://%s:%d/home/devices/appupgrade?vpnaccount=%s&vpnpassword=%s",
						SDKConfig.host, SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				Log.i(className, "upgradeDevice(): url = " + url);
				JSONObject request = new JSONObject();
				request.put("appId", device.appId);
				request.put("appName", device.name);
				request.put("appServiceURL", device.serviceURL);
				request.put("appIconURL", device.iconURL);
				request.put("appVersion", device.appVersion);
				request.put("appDownloadURL", device.appFileUrl);
				HTTPResponseData httpResponseData = HttpClientBySocket.put(url, request.toString());
				Log.i(className, "upgradeDevice(): httpResponseData = " + httpResponseData);
				// As in addDevice, the reply keys are only checked for presence, but the reply
				// body is not kept in message here.
				if (httpResponseData.code == 0) {
					responseData.code = 0;

					JSONObject json = new JSONObject(httpResponseData.message);
					json.getString("appId");
					json.getString("appName");
					json.getString("appServiceURL");
					json.getString("appIconURL");
					json.getString("appVersion");
					json.getString("appDownloadURL");
				} else {
					// 升级失败
					responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
				}
			} else {
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
				responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().e(className, "upgradeDevice", e.getMessage());
			// 升级失败
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}

	/**
	 * Description: 从网关获取京东设备列表，供用户选择。
	 * 
	 * @return 成功-code=0,lst=设备列表;失败-code=1;message=错误信息。
	 */
	public static JDDeviceList getJDDevices() {
		// Lists the devices the gateway reports under its jd path, for the user to choose from.
		Log.i(className, "getJDDevices(): ");
		JDDeviceList responseData = new JDDeviceList();

		try {
			// Needs a discovered gateway; otherwise it returns Not_Found_GateWay without a
			// request.
			if (SDKConfig.host != null) {
				String url = String.format("http://%s:%d/home/jd/devices?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
						SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				Log.i(className, "getJDDevices(): url = " + url);
				HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
				Log.i(className, "getJDDevices(): httpResponseData = " + httpResponseData);
				if (httpResponseData.code == 0) {
					responseData.code = 0;
					// The reply is a top-level array. Each entry needs all eight keys, and ocfFlag
					// must be a boolean.
					JSONArray array = new JSONArray(httpResponseData.message);
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						JDDevice d = new JDDevice();
						d.user = json.getString("user");
						d.id = json.getString("id");
						d.name = json.getString("name");
						d.iconURL = json.getString("iconURL");
						d.manufacturer = json.getString("manufacturer");
						d.deviceModel = json.getString("deviceModel");
						d.deviceType = json.getString("deviceType");
						d.ocfFlag = json.getBoolean("ocfFlag");
						responseData.lst.add(d);
					}
					// The size is logged only when every entry parsed.
					Log.i(className, "getJDDevices(): lst.size() = " + responseData.lst.size());
				} else {
					// 获取失败
					responseData = (JDDeviceList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
				}
			} else {
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
				responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().e(className, "addDevice", e.getMessage());
			// 获取失败
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}

	/**
	 * Description:添加可控点设备
	 * 
	 * @param deviceId
	 *            设备的id
	 * @param device
	 *            设备的信息
	 * @return
	 */
	public static JDDevice addJDDevice(String deviceId, NewDevice device) {
		// Adds one controllable device by id to the gateway's jd device list and returns the entry
		// the gateway creates.
		Log.i(className, "addJDDevice(): deviceId = " + deviceId + ", device = " + device);
		JDDevice responseData = new JDDevice();
		try {
			if (SDKConfig.host != null) {
				// This is the same path getJDDevices reads, but used with POST.
				String url = String.format("http://%s:%d/home/jd/devices?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
						SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				Log.i(className, "addJDDevice(): url = " + url);
				// The body pairs the device id with app fields from the bean. No deviceModel is
				// sent, yet the reply's deviceModel is required below.
				JSONObject request = new JSONObject();
				request.put("deviceId", deviceId);
				request.put("deviceType", device.deviceType);
				request.put("manufacturer", device.manufacturer);
				request.put("appId", device.appId);
				request.put("appName", device.name);
				request.put("appServiceURL", device.serviceURL);
				request.put("appIconURL", device.iconURL);
				request.put("appVersion", device.appVersion);
				request.put("appDownloadURL", device.appFileUrl);
				HTTPResponseData httpResponseData = HttpClientBySocket.post(url, request.toString());
				Log.i(className, "addJDDevice(): httpResponseData = " + httpResponseData);
				// All eight reply fields are required, with ocfFlag as a boolean, and they fill
				// the returned JDDevice.
				if (httpResponseData.code == 0) {
					responseData.code = 0;
					JSONObject json = new JSONObject(httpResponseData.message);
					responseData.user = json.getString("user");
					responseData.id = json.getString("id");
					responseData.name = json.getString("name");
					responseData.iconURL = json.getString("iconURL");
					responseData.manufacturer = json.getString("manufacturer");
					responseData.deviceModel = json.getString("deviceModel");
					responseData.deviceType = json.getString("deviceType");
					responseData.ocfFlag = json.getBoolean("ocfFlag");
				} else {
					responseData = (JDDevice) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
				}
			} else {
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
				responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().e(className, "addJDDevice", e.getMessage());
			// 添加失败
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}

	/**
	 * Description:添加新扫描到的设备的应用信息
	 * 
	 * @param device
	 * @return
	 */
	public static ResponseData addJDDevice(NewDevice device) {
		// Registers app information for a newly scanned device under /home/jd/apps rather than
		// /home/jd/devices.
		Log.i(className, "addJDDevice(): device = " + device);
		ResponseData responseData = new ResponseData();
		try {
			if (SDKConfig.host != null) {
				// Needs a discovered gateway like the other gateway writes.
				String url = String.format("http://%s:%d/home/jd/apps?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
						SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				Log.i(className, "addJDDevice(): url = " + url);
				// Uses the same body and key renaming as addDevice.
				JSONObject request = new JSONObject();
				request.put("manufacturer", device.manufacturer);
				request.put("deviceModel", device.deviceModle);
				request.put("deviceType", device.deviceType);
				request.put("appId", device.appId);
				request.put("appName", device.name);
				request.put("appServiceURL", device.serviceURL);
				request.put("appIconURL", device.iconURL);
				request.put("appVersion", device.appVersion);
				request.put("appDownloadURL", device.appFileUrl);
				request.put("guideURL", device.guideURL);
				Log.i(className, "addJDDevice(): request = " + request.toString());
				HTTPResponseData httpResponseData = HttpClientBySocket.post(url, request.toString());
				Log.i(className, "addJDDevice(): httpResponseData = " + httpResponseData);
				if (httpResponseData.code == 0) {
					responseData.code = 0;
					// The raw reply is returned in message. The key checks below also require
					// installId, so a reply without it is reported as a JSON format failure.
					responseData.message = httpResponseData.message;
					JSONObject json = new JSONObject(httpResponseData.message);
					json.getString("manufacturer");
					json.getString("deviceModel");
					json.getString("deviceType");
					json.getString("appId");
					json.getString("appName");
					json.getString("appServiceURL");
					json.getString("appIconURL");
					json.getString("appVersion");
					json.getString("appDownloadURL");
					json.getString("installId");
				} else {
					// 添加失败
					responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
				}
			} else {
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
				responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().e(className, "addJDDevice", e.getMessage());
			// 添加失败
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}

	/**
	 * Description: 删除设备。
	 * 
	 * @param id
	 *            设备id
	 * @return 成功-code=0;失败-code=1;message=错误信息。
	 */
	public static ResponseData deleteDevice(String id) {
		// Removes a device from the gateway by id.
		Log.i(className, "deleteDevice(): id = " + id);
		ResponseData responseData = new ResponseData();

		if (SDKConfig.host != null) {
			// The id goes into the path as given.
			String url = String.format("http://%s:%d/home/devices/%s?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
					SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword);
			url = SmartHomeHelper.convertGWUrl(url);
			Log.i(className, "deleteDevice(): url = " + url);
			HTTPResponseData httpResponseData = HttpClientBySocket.delete(url);
			Log.i(className, "deleteDevice(): httpResponseData = " + httpResponseData);
			// Only the status code is checked; no body is read.
			if (httpResponseData.code == 0) {
				responseData.code = 0;
			} else {
				responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}
		} else {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
			responseData.message = ErrorInfo.Not_Found_GateWay_Message;
		}

		return responseData;
	}

	/**
	 * Description: 删除用户设备。
	 * 
	 * @param id
	 *            设备id
	 * @param innerdeviceid
	 *            内部设备id，可为空
	 * @return 成功-code=0;失败-code=1;message=错误信息。
	 */
	public static ResponseData deleteUserDevice(String id, String innerdeviceid) {
		// Removes a user's device by id; innerdeviceid may narrow the removal to one inner device.
		Log.i(className, "deleteUserDevice(): id = " + id + ", innerdeviceid = " + innerdeviceid);
		ResponseData responseData = new ResponseData();

		if (SDKConfig.host != null) {
			String url = String.format("http://%s:%d/home/devices/users/%s?vpnaccount=%s&vpnpassword=%s",
					SDKConfig.host, SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword);
			// innerdeviceid is appended only when it is non-empty. TextUtils.isEmpty treats null
			// and "" alike, so id d with innerdeviceid "" gives
			// .../devices/users/d?vpnaccount=u&vpnpassword=p with no innerdeviceid parameter.
			if (!TextUtils.isEmpty(innerdeviceid)) {
				url += "&innerdeviceid=" + innerdeviceid;
			}
			// The optional parameter is appended before convertGWUrl so the rewrite sees the full
			// query.
			url = SmartHomeHelper.convertGWUrl(url);
			Log.i(className, "deleteDevice(): url = " + url);
			HTTPResponseData httpResponseData = HttpClientBySocket.delete(url);
			Log.i(className, "deleteDevice(): httpResponseData = " + httpResponseData);
			if (httpResponseData.code == 0) {
				responseData.code = 0;
			} else {
				responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}
		} else {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
			responseData.message = ErrorInfo.Not_Found_GateWay_Message;
		}

		return responseData;
	}

	/******************* 网关设备 Stop ********************/

	/******************* 场景 Start ********************/
	/**
	 * Description: 从云端获取场景列表，供用户选择。
	 * 
	 * @return 成功-code=0,lst=场景列表;失败-code=1;message=错误信息。
	 */
	public static SceneList getScenesFromCloud() {
		// Reads the scenes the cloud holds for the bound gateway.
		Log.i(className, "getScenesFromCloud(): ");
		SceneList responseData = new SceneList();
		// The path uses the cached SDKConfig.sn, and the query uses the logged-in access token.
		String url = String.format("%s/cloud/smarthomeservice/devices/%s/scenes?access_token=%s", SDKConfig.eurl,
				SDKConfig.sn, SDKConfig.accessToken);
		Log.i(className, "getScenesFromCloud(): url = " + url);
		HTTPResponseData httpResponseData = HttpClient.get(url);
		Log.i(className, "getScenesFromCloud(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				JSONArray array = new JSONArray(httpResponseData.message);
				// All seven keys are required in each entry. A bad entry fails the whole list, and
				// entries before it stay in lst.
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					Scene d = new Scene();
					d.id = json.getString("id");
					d.name = json.getString("name");
					d.shortDescription = json.getString("shortDescription");
					d.longDescription = json.getString("longDescription");
					d.iconURL = json.getString("iconURL");
					d.serviceURL = json.getString("serviceURL");
					d.version = json.getString("version");
					responseData.lst.add(d);
				}
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (SceneList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * Description: 获取场景列表。
	 * 
	 * @return 成功-code=0,lst=场景列表;失败-code=1;message=错误信息。
	 */
	public static SceneList getScenes() {
		// Reads the scenes installed on the local gateway, with the same entry mapping as
		// getScenesFromCloud.
		Log.i(className, "getScenes(): ");
		SceneList responseData = new SceneList();
		// With no discovered gateway it returns Not_Found_GateWay without a request.
		if (SDKConfig.host != null) {
			String url = String.format("http://%s:%d/home/scenes?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
					SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
			url = SmartHomeHelper.convertGWUrl(url);
			Log.i(className, "getScenes(): url = " + url);
			HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
			Log.i(className, "getScenes(): httpResponseData = " + httpResponseData);
			if (httpResponseData.code == 0) {
				responseData.code = 0;
				try {
					JSONArray array = new JSONArray(httpResponseData.message);
					for (int i = 0; i < array.length(); i++) {
						JSONObject json = array.getJSONObject(i);
						Scene d = new Scene();
						d.id = json.getString("id");
						d.name = json.getString("name");
						d.shortDescription = json.getString("shortDescription");
						d.longDescription = json.getString("longDescription");
						d.iconURL = json.getString("iconURL");
						d.serviceURL = json.getString("serviceURL");
						d.version = json.getString("version");
						responseData.lst.add(d);
					}
				} catch (Exception e) {
					e.printStackTrace();
					responseData.code = 1;
					responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
					responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
				}
			} else {
				responseData = (SceneList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}
		} else {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
			responseData.message = ErrorInfo.Not_Found_GateWay_Message;
		}
		return responseData;
	}

	/**
	 * Description: 获取场景。
	 * 
	 * @return 场景；失败返回null。
	 */
	public static Scene getScene(String id) {
		// Reads one scene from the gateway by id.
		Log.i(className, "getScene(): id = " + id);
		// Starts as null and stays null when there is no gateway, the HTTP result is non-zero or
		// the reply fails to parse, so callers get no reason for a failure.
		Scene d = null;
		if (SDKConfig.host != null) {
			String url = String.format("http://%s:%d/home/scenes/%s?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
					SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword);
			url = SmartHomeHelper.convertGWUrl(url);
			Log.i(className, "getScene(): url = " + url);
			HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
			Log.i(className, "getScene(): httpResponseData = " + httpResponseData);
			if (httpResponseData.code == 0) {
				try {
					JSONObject json = new JSONObject(httpResponseData.message);
					d = new Scene();
					d.id = json.getString("id");
					d.name = json.getString("name");
					d.shortDescription = json.getString("shortDescription");
					d.longDescription = json.getString("longDescription");
					d.iconURL = json.getString("iconURL");
					d.serviceURL = json.getString("serviceURL");
					d.version = json.getString("version");
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return d;
	}

	/**
	 * Description: 从云端获取可添加的场景列表，供用户选择。
	 * 
	 * @param pageno
	 *            页码
	 * @param pagesize
	 *            每页条数
	 * @param status
	 *            状态
	 * @return 成功-code=0,lst=新场景列表;失败-code=1;message=错误信息。
	 */
	public static NewSceneList getNewScenes(int pageno, int pagesize, int status) {
		// Pages through addable scenes on the hwurl service, using the same token handling as
		// getNewDevices.
		NewSceneList responseData = new NewSceneList();
		String.format("%s/cloud/deviceappservice/scenes?access_token=%s&pageno=%d&pagesize=%d&status=%d",
				SDKConfig.eurl, SDKConfig.accessToken, pageno, pagesize, status);
		// A fresh token is fetched into SDKConfig.hwCloudToken; null ends the call with
		// Failed_REQUEST_TOKEN.
		SDKConfig.hwCloudToken = CloudOAuthClient.getHwCloudToken();
		if (SDKConfig.hwCloudToken == null) {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_REQUEST_TOKEN_Code;
			responseData.message = ErrorInfo.Failed_REQUEST_TOKEN_Message;
			return responseData;
		}
		// The status filter and paging go into the query with the fetched token.
		String url = String.format("%s/cloud/deviceappservice/scenes?access_token=%s&pageno=%d&pagesize=%d&status=%d",
				SDKConfig.hwurl, SDKConfig.hwCloudToken, pageno, pagesize, status);
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				// The paging keys again mix pageNo and totalPage with lower-case pagesize.
				JSONObject obj = new JSONObject(httpResponseData.message);
				responseData.pageNo = obj.getInt("pageNo");
				responseData.pageSize = obj.getInt("pagesize");
				responseData.totalPage = obj.getInt("totalPage");
				responseData.total = obj.getInt("total");
				JSONArray json = obj.getJSONArray("result");
				for (int i = 0; i < json.length(); i++) {
					NewScene da = new NewScene();
					// Every item field is required except videoFileId and videoFileUrl.
					// iconFileId, appFileId, appFileSize and status must be integers.
					da.sceneId = json.getJSONObject(i).getString("sceneId");
					da.sceneName = json.getJSONObject(i).getString("sceneName");
					da.sceneShortDescription = json.getJSONObject(i).getString("sceneShortDescription");
					da.sceneLongDescription = json.getJSONObject(i).getString("sceneLongDescription");
					da.sceneIndex = json.getJSONObject(i).getString("sceneIndex");
					da.sceneVersion = json.getJSONObject(i).getString("sceneVersion");
					da.iconFileId = json.getJSONObject(i).getInt("iconFileId");
					da.iconUrl = json.getJSONObject(i).getString("iconUrl");
					da.appFileId = json.getJSONObject(i).getInt("appFileId");
					da.appFileUrl = json.getJSONObject(i).getString("appFileUrl");
					da.appFileSize = json.getJSONObject(i).getInt("appFileSize");
					// The two video fields are read only when present and keep the bean defaults
					// otherwise.
					if (json.getJSONObject(i).has("videoFileId"))
						da.videoFileId = json.getJSONObject(i).getInt("videoFileId");
					if (json.getJSONObject(i).has("videoFileUrl"))
						da.videoFileUrl = json.getJSONObject(i).getString("videoFileUrl");
					da.status = json.getJSONObject(i).getInt("status");
					da.reviewTime = json.getJSONObject(i).getString("reviewTime");
					da.createTime = json.getJSONObject(i).getString("createTime");
					da.updateTime = json.getJSONObject(i).getString("updateTime");

					responseData.lst.add(da);
				}
			} catch (Exception e) {
				Logger.getInstance().e(className, "getNewScenes(): ", "从云端获取报障信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (NewSceneList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * Description: 从云端获取可添加的场景，供用户选择。
	 * 
	 * @param id
	 *            场景id
	 * @return 成功-scene=新场景;失败-code=1;message=错误信息。
	 */
	public static NewScene getNewScene(String id) {
		// Reads one addable scene by id from the hwurl service.
		NewScene responseData = new NewScene();
		String.format("%s/cloud/deviceappservice/scenes/%s?access_token=%s", SDKConfig.eurl, id,
				SDKConfig.accessToken);
		// The token is refreshed in SDKConfig on every call; null stops the call before the
		// request.
		SDKConfig.hwCloudToken = CloudOAuthClient.getHwCloudToken();
		if (SDKConfig.hwCloudToken == null) {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_REQUEST_TOKEN_Code;
			responseData.message = ErrorInfo.Failed_REQUEST_TOKEN_Message;
			return responseData;
		}
		String url = String.format("%s/cloud/deviceappservice/scenes/%s?access_token=%s", SDKConfig.hwurl, id,
				SDKConfig.hwCloudToken);
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				// Same field rules as a getNewScenes item, including the optional video fields.
				JSONObject obj = new JSONObject(httpResponseData.message);
				responseData.sceneId = obj.getString("sceneId");
				responseData.sceneName = obj.getString("sceneName");
				responseData.sceneShortDescription = obj.getString("sceneShortDescription");
				responseData.sceneLongDescription = obj.getString("sceneLongDescription");
				responseData.sceneIndex = obj.getString("sceneIndex");
				responseData.sceneVersion = obj.getString("sceneVersion");
				responseData.iconFileId = obj.getInt("iconFileId");
				responseData.iconUrl = obj.getString("iconUrl");
				responseData.appFileId = obj.getInt("appFileId");
				responseData.appFileUrl = obj.getString("appFileUrl");
				responseData.appFileSize = obj.getInt("appFileSize");
				if (obj.has("videoFileId"))
					responseData.videoFileId = obj.getInt("videoFileId");
				if (obj.has("videoFileUrl"))
					responseData.videoFileUrl = obj.getString("videoFileUrl");
				responseData.status = obj.getInt("status");
				responseData.reviewTime = obj.getString("reviewTime");
				responseData.createTime = obj.getString("createTime");
				responseData.updateTime = obj.getString("updateTime");
			} catch (Exception e) {
				Logger.getInstance().e(className, "getNewScenes(): ", "从云端获取报障信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (NewScene) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * Description: 添加场景。
	 * 
	 * @param scene
	 *            场景的信息
	 * @return 成功-code=0,场景信息;失败-code=1;message=错误信息。
	 */
	public static Scene addScene(NewScene scene) {
		// Installs a scene from the scene catalogue on the local gateway and returns the gateway's
		// copy.
		Log.i(className, "addScene(): scene = " + scene);
		Scene responseData = new Scene();

		try {
			if (SDKConfig.host != null) {
				String url = String.format("http://%s:%d/home/scenes?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
						SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				Log.i(className, "addScene(): url = " + url);
				// The body renames the catalogue fields for the gateway. sceneIndex is sent as
				// serviceURL and appFileUrl as downloadURL, so the returned Scene.serviceURL
				// carries the value given as sceneIndex.
				JSONObject request = new JSONObject();
				request.put("id", scene.sceneId);
				request.put("name", scene.sceneName);
				request.put("shortDescription", scene.sceneShortDescription);
				request.put("longDescription", scene.sceneLongDescription);
				request.put("iconURL", scene.iconUrl);
				request.put("serviceURL", scene.sceneIndex);
				request.put("version", scene.sceneVersion);
				request.put("downloadURL", scene.appFileUrl);
				HTTPResponseData httpResponseData = HttpClientBySocket.post(url, request.toString());
				Log.i(className, "addScene(): httpResponseData = " + httpResponseData);
				// All seven reply keys are required and fill the returned Scene.
				if (httpResponseData.code == 0) {
					responseData.code = 0;
					JSONObject json = new JSONObject(httpResponseData.message);
					responseData.id = json.getString("id");
					responseData.name = json.getString("name");
					responseData.shortDescription = json.getString("shortDescription");
					responseData.longDescription = json.getString("longDescription");
					responseData.iconURL = json.getString("iconURL");
					responseData.serviceURL = json.getString("serviceURL");
					responseData.version = json.getString("version");
				} else {
					// 添加失败
					responseData = (Scene) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
				}
			} else {
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
				responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().e(className, "addScene", e.getMessage());
			// 添加失败
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}

	/**
	 * Description: 删除场景。
	 * 
	 * @param id
	 *            场景id
	 * @return 成功-code=0;失败-code=1;message=错误信息。
	 */
	public static ResponseData deleteScene(String id) {
		// Removes a scene from the gateway by id; only the status code is checked.
		Log.i(className, "deleteScene(): id = " + id);
		ResponseData responseData = new ResponseData();

		if (SDKConfig.host != null) {
			String url = String.format("http://%s:%d/home/scenes/%s?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
					SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword);
			url = SmartHomeHelper.convertGWUrl(url);
			Log.i(className, "deleteScene(): url = " + url);
			HTTPResponseData httpResponseData = HttpClientBySocket.delete(url);
			Log.i(className, "deleteScene(): httpResponseData = " + httpResponseData);
			if (httpResponseData.code == 0) {
				responseData.code = 0;
			} else {
				responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}
		} else {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
			responseData.message = ErrorInfo.Not_Found_GateWay_Message;
		}

		return responseData;
	}

	/**
	 * Description: 修改场景。
	 * 
	 * @param scene
	 *            场景的信息
	 * @return 成功-code=0,场景信息;失败-code=1;message=错误信息。
	 */
	public static Scene updateScene(NewScene scene) {
		// Updates an installed scene with PUT, using the same body as addScene.
		Log.i(className, "updateScene(): scene = " + scene);
		Scene responseData = new Scene();
		try {
			if (SDKConfig.host != null) {
				// The scene is addressed by sceneId in the path and also sent as id in the body.
				String url = String.format("http://%s:%d/home/scenes/%s?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
						SDKConfig.port, scene.sceneId, SDKConfig.vpnusername, SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				Log.i(className, "updateScene(): url = " + url);
				JSONObject request = new JSONObject();
				request.put("id", scene.sceneId);
				request.put("name", scene.sceneName);
				request.put("shortDescription", scene.sceneShortDescription);
				request.put("longDescription", scene.sceneLongDescription);
				request.put("iconURL", scene.iconUrl);
				request.put("serviceURL", scene.sceneIndex);
				request.put("version", scene.sceneVersion);
				request.put("downloadURL", scene.appFileUrl);
				HTTPResponseData httpResponseData = HttpClientBySocket.put(url, request.toString());
				Log.i(className, "updateScene(): httpResponseData = " + httpResponseData);
				// The reply is mapped like addScene's, so the caller gets the gateway's stored
				// version.
				if (httpResponseData.code == 0) {
					responseData.code = 0;
					JSONObject json = new JSONObject(httpResponseData.message);
					responseData.id = json.getString("id");
					responseData.name = json.getString("name");
					responseData.shortDescription = json.getString("shortDescription");
					responseData.longDescription = json.getString("longDescription");
					responseData.iconURL = json.getString("iconURL");
					responseData.serviceURL = json.getString("serviceURL");
					responseData.version = json.getString("version");
				} else {
					// 修改失败
					responseData = (Scene) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
				}
			} else {
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
				responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().e(className, "updateScene", e.getMessage());
			// 修改失败
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}

	/******************* 场景 Stop ********************/

	/******************* GH账号 Start ********************/
	/**
	 * 获取手机验证码
	 * 
	 * @param phoneNum
	 *            手机号
	 * @return 成功-code=0;失败-code=1;message=错误信息。
	 */
	public static ResponseData getGHPhoneCode(String phoneNum) {
		// Requests an SMS code for binding a GH account to the given phone number.
		ResponseData responseData = new ResponseData();
		// The phone number is placed in the path as given.
		String url = SDKConfig.eurl + "/cloud/ghaccountservice/gh/codes/" + phoneNum + "?";
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 从云端获取绑定的GH账号信息
	 * 
	 * @param phoneNum
	 *            手机号
	 * @return 成功-code=0,GH账号信息;失败-code=1;message=错误信息。
	 */
	public static GHAccount getGHAccount(String phoneNum) {
		// Reads the GH account bound to the given phone number.
		GHAccount responseData = new GHAccount();
		String url = SDKConfig.eurl + "/cloud/ghaccountservice/gh/accounts/" + phoneNum + "?";
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			// A parse failure is only printed. The bean keeps code 0 with whichever fields were
			// set before the failing key.
			try {
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.accountid = json.getString("accountid");
				responseData.type = json.getString("type");
				responseData.typeval = json.getString("typeval");
				responseData.accId = json.getString("accId");
				responseData.custCode = json.getString("custCode");
				responseData.createtime = json.getString("createtime");
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			responseData = (GHAccount) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 将绑定的GH账号信息保存到云端
	 * 
	 * @param phoneNum
	 *            手机号
	 * @param type
	 *            方式
	 * @param value
	 *            值
	 * @param code
	 *            验证码
	 * @return 成功-code=0,GH账号信息;失败-code=1;message=错误信息。
	 */
	public static GHAccount bindGHAccount(String phoneNum, String type, String value, String code) {
		// Binds a GH account to the phone number, sending the method type, its value and the SMS
		// code from getGHPhoneCode.
		GHAccount responseData = new GHAccount();

		JSONObject request = new JSONObject();
		try {
			request.put("type", type);
			request.put("typeval", value);
			// idNo is always sent as an empty string.
			request.put("idNo", "");
			request.put("code", code);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String url = SDKConfig.eurl + "/cloud/ghaccountservice/gh/accounts/" + phoneNum + "?";
		// POST to the same account path that getGHAccount reads and unbindGHAccount deletes.
		HTTPResponseData httpResponseData = HttpClient.post(url, request.toString());
		if (httpResponseData.code == 0) {
			responseData.code = 0;

			// As in getGHAccount, parse errors leave code 0 with a partly filled bean.
			try {
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.accountid = json.getString("accountid");
				responseData.type = json.getString("type");
				responseData.typeval = json.getString("typeval");
				responseData.accId = json.getString("accId");
				responseData.custCode = json.getString("custCode");
				responseData.createtime = json.getString("createtime");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			responseData = (GHAccount) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 从云端删除绑定的GH账号信息
	 * 
	 * @param phoneNum
	 *            手机号
	 * @return 成功-code=0,message=null;失败-code=1;message=错误信息。
	 */
	public static ResponseData unbindGHAccount(String phoneNum) {
		ResponseData responseData = new ResponseData();

		// DELETE on the account path removes the binding; only the status code is checked.
		String url = SDKConfig.eurl + "/cloud/ghaccountservice/gh/accounts/" + phoneNum + "?";
		HTTPResponseData httpResponseData = HttpClient.delete(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/******************* GH账号 Stop ********************/

	/**
	 * 从云端获取商品列表，供用户选择。
	 * 
	 * @param startindex
	 *            起始位置
	 * @param maxcount
	 *            每页大小
	 * @param recommend
	 *            未使用
	 * @return 成功-code=0,lst=商品列表;失败-code=1;message=错误信息。
	 */
	public static MarketList getMarkets(int startindex, int maxcount, int recommend) {
		// Lists store goods from the hwurl service, starting at startindex and returning at most
		// maxcount items.
		MarketList responseData = new MarketList();
		String.format("%s/cloud/jdshoppingservice/shopping/jd/goods?access_token=%s&startindex=%s&maxcount=%s",
				SDKConfig.eurl, SDKConfig.accessToken, startindex, maxcount);
		// A fresh token is fetched into SDKConfig; null ends the call with Failed_REQUEST_TOKEN.
		SDKConfig.hwCloudToken = CloudOAuthClient.getHwCloudToken();
		if (SDKConfig.hwCloudToken == null) {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_REQUEST_TOKEN_Code;
			responseData.message = ErrorInfo.Failed_REQUEST_TOKEN_Message;
			return responseData;
		}
		// The %s conversions format the int arguments in decimal; startindex 20 and maxcount 10
		// give startindex=20&maxcount=10.
		String url = String.format("%s/cloud/jdshoppingservice/shopping/jd/goods?access_token=%s&startindex=%s&maxcount=%s",
				SDKConfig.hwurl, SDKConfig.hwCloudToken, startindex, maxcount);
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				// The reply is a top-level array. skuId, startDate and endDate are read as longs,
				// shopId as an int and the prices and ratios as doubles; any missing key fails the
				// list.
				JSONArray json = new JSONArray(httpResponseData.message);
				for (int i = 0; i < json.length(); i++) {
					Market da = new Market();
					da.skuId = json.getJSONObject(i).getLong("skuId");
					da.goodsName = json.getJSONObject(i).getString("goodsName");
					da.unitPrice = json.getJSONObject(i).getDouble("unitPrice");
					da.wlUnitPrice = json.getJSONObject(i).getDouble("wlUnitPrice");
					da.imgUrl = json.getJSONObject(i).getString("imgUrl");
					da.commisionRatioPc = json.getJSONObject(i).getDouble("commisionRatioPc");
					da.commisionRatioWl = json.getJSONObject(i).getDouble("commisionRatioWl");
					da.shopId = json.getJSONObject(i).getInt("shopId");
					da.materialUrl = json.getJSONObject(i).getString("materialUrl");
					da.startDate = json.getJSONObject(i).getLong("startDate");
					da.endDate = json.getJSONObject(i).getLong("endDate");
					responseData.lst.add(da);
				}
			} catch (Exception e) {
				Logger.getInstance().e(className, "getMarkets(): ", "从云端获取报障信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (MarketList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 从云端获取商品列表，供用户选择。
	 * 
	 * @param startindex
	 *            起始位置
	 * @param maxcount
	 *            每页大小
	 * @return 成功-code=0,obj=商品列表原始数据;失败-code=1;message=错误信息。
	 */
	public static ResponseData getMarkets(int startindex, int maxcount) {
		// Declared as ResponseData but built as a MarketList. It returns the raw reply in obj so
		// that parseMarkets can decode it later.
		ResponseData responseData = new MarketList();
		String.format("%s/cloud/jdshoppingservice/shopping/jd/goods?access_token=%s&startindex=%s&maxcount=%s",
				SDKConfig.eurl, SDKConfig.accessToken, startindex, maxcount);
		// Uses the same token handling as the three-argument getMarkets.
		SDKConfig.hwCloudToken = CloudOAuthClient.getHwCloudToken();
		if (SDKConfig.hwCloudToken == null) {
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_REQUEST_TOKEN_Code;
			responseData.message = ErrorInfo.Failed_REQUEST_TOKEN_Message;
			return responseData;
		}
		String url = String.format("%s/cloud/jdshoppingservice/shopping/jd/goods?access_token=%s&startindex=%s&maxcount=%s",
				SDKConfig.hwurl, SDKConfig.hwCloudToken, startindex, maxcount);
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			// On success no parsing is done; obj holds the body text exactly as received.
			responseData.obj = httpResponseData.message;
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 从返回的字符串中解析商品列表
	 * 
	 * @param content
	 * @return 成功-code=0,lst=商品列表;失败-code=1;message=错误信息。
	 */
	public static MarketList parseMarkets(String content) {
		// Decodes a body previously fetched by the two-argument getMarkets, using the same
		// per-item mapping as the three-argument form, without any request.
		MarketList responseData = new MarketList();
		try {
			JSONArray json = new JSONArray(content);
			for (int i = 0; i < json.length(); i++) {
				Market da = new Market();
				da.skuId = json.getJSONObject(i).getLong("skuId");
				da.goodsName = json.getJSONObject(i).getString("goodsName");
				da.unitPrice = json.getJSONObject(i).getDouble("unitPrice");
				da.wlUnitPrice = json.getJSONObject(i).getDouble("wlUnitPrice");
				da.imgUrl = json.getJSONObject(i).getString("imgUrl");
				da.commisionRatioPc = json.getJSONObject(i).getDouble("commisionRatioPc");
				da.commisionRatioWl = json.getJSONObject(i).getDouble("commisionRatioWl");
				da.shopId = json.getJSONObject(i).getInt("shopId");
				da.materialUrl = json.getJSONObject(i).getString("materialUrl");
				da.startDate = json.getJSONObject(i).getLong("startDate");
				da.endDate = json.getJSONObject(i).getLong("endDate");
				responseData.lst.add(da);
			}
		} catch (Exception e) {
			Logger.getInstance().e(className, "getMarkets(): ", "从云端获取报障信息解析响应失败", e);
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}

	/******************* 其他 Start ********************/
	/**
	 * 获取加密手机号
	 */
	public static EncryptPhone getEncryptPhone() {
		// Reads the logged-in phone number and its encrypted form from the cloud.
		EncryptPhone responseData = new EncryptPhone();
		// Authorised with SDKConfig.accessToken, so it needs a session.
		String url = String.format("%s/cloud/jdshoppingservice/shopping/torvivex/encrypt?access_token=%s", SDKConfig.eurl,
				SDKConfig.accessToken);
		HTTPResponseData httpResponseData = HttpClient.get(url);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				// Both phoneNum and encryptStr are required strings.
				JSONObject obj = new JSONObject(httpResponseData.message);
				responseData.phoneNum = obj.getString("phoneNum");
				responseData.encryptStr = obj.getString("encryptStr");
			} catch (Exception e) {
				Logger.getInstance().e(className, "getMarkets(): ", "从云端获取报障信息解析响应失败", e);
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (EncryptPhone) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 设置OIC的云端地址
	 * 
	 * @return
	 */
	public static ResponseData setOICCloudUrl() {
		// Tells the gateway which catalogue URL to use for device apps.
		Log.i(className, "setOICCloudUrl(): ");
		ResponseData responseData = new ResponseData();

		try {
			if (SDKConfig.host != null) {
				String url = String.format("http://%s:%d/home/devices/oiccloudurl?vpnaccount=%s&vpnpassword=%s",
						SDKConfig.host, SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
				url = SmartHomeHelper.convertGWUrl(url);
				Log.i(className, "setOICCloudUrl(): url = " + url);
				JSONObject request = new JSONObject();
				// A fresh token is fetched and embedded in the value, which is a deviceapps URL on
				// hwurl with status fixed at 2. For hwurl H and token T the value is
				// H/cloud/deviceappservice/deviceapps?access_token=T&status=2.
				SDKConfig.hwCloudToken = CloudOAuthClient.getHwCloudToken();
				request.put("value",
						String.format("%s/cloud/deviceappservice/deviceapps?access_token=%s&status=%d", SDKConfig.hwurl,
								SDKConfig.hwCloudToken, 2));
				// The gateway address and credentials come from discovery as in the other gateway
				// writes.
				HTTPResponseData httpResponseData = HttpClientBySocket.put(url, request.toString());
				Log.i(className, "setOICCloudUrl(): httpResponseData = " + httpResponseData);
				if (httpResponseData.code == 0) {
					responseData.code = 0;
					// The reply only has to contain a value key; its content is not compared with
					// what was sent.
					JSONObject json = new JSONObject(httpResponseData.message);
					json.getString("value");
				} else {
					// 设置失败
					responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
				}
			} else {
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Not_Found_GateWay_Code;
				responseData.message = ErrorInfo.Not_Found_GateWay_Message;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Logger.getInstance().e(className, "setOICCloudUrl", e.getMessage());
			// 设置失败
			responseData.code = 1;
			responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
			responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
		}
		return responseData;
	}

	/**
	 * 删除配对
	 */
	public static void deletePairByOther() {
		// Performs only the local half of deletePair: no cloud request is made, the cache is reset
		// and the session is kept.
		Log.i(className, "deletePairByOther(): ");
		// 记录下
		String accessToken = SDKConfig.accessToken;
		// The session values are copied before the reset because resetCache clears SDKConfig, and
		// they are restored right after it.
		long expiredTime = SDKConfig.expiredTime;
		String refreshToken = SDKConfig.refreshToken;
		String phoneNum = SDKConfig.phoneNumber;
		// 清除缓存
		ConfigFileManage.deleteFile();
		SmartHomeHelper.resetCache();
		// 重新赋值
		SDKConfig.accessToken = accessToken;
		SDKConfig.expiredTime = expiredTime;
		SDKConfig.refreshToken = refreshToken;
		SDKConfig.phoneNumber = phoneNum;

		// 重新写入文件
		String message = null;

		// The file is rewritten with the same four session fields deletePair writes; if building
		// the JSON fails, null is saved.
		try {
			JSONObject json = new JSONObject();
			json.put("accessToken", SDKConfig.accessToken);
			json.put("expiredTime", SDKConfig.expiredTime);
			json.put("refreshToken", SDKConfig.refreshToken);
			json.put("phoneNumber", SDKConfig.phoneNumber);
			message = json.toString();
		} catch (Exception e) {
		}

		ConfigFileManage.saveFile(message);
	}

	/**
	 * 从网关获取设备的属性值
	 * 
	 * @param id
	 *            设备id
	 * @param rt
	 *            设备rt
	 * @param key
	 *            设备Key
	 * @return
	 */
	public static ResponseData getDeviceResourceValue(String id, String rt, String key) {
		// Reads one resource value of a device on the gateway and returns the reply body as is.
		Log.i(className, "getDeviceResourceValue(): id = " + id + ", rt = " + rt + ", key = " + key);
		ResponseData responseData = new ResponseData();
		try {
			// rt becomes the type parameter and key is always included. For id d, rt R and key K
			// the query ends in &type=R&key=K; a null key is formatted as the text null.
			String url = String.format("http://%s:%d/home/devices/%s/resources?vpnaccount=%s&vpnpassword=%s&type=%s&key=%s",
					SDKConfig.host, SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword, rt, key);
			url = SmartHomeHelper.convertGWUrl(url);
			Log.i(className, "getDeviceResourceValue(): url = " + url);
			HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
			Log.i(className, "getDeviceResourceValue(): httpResponseData = " + httpResponseData);
			if (httpResponseData.code == 0) {
				// The raw body goes into message without parsing, so the caller decodes it.
				responseData.code = 0;
				responseData.message = httpResponseData.message;
			} else {
				// 获取失败
				responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}

		} catch (Exception e) {
			// An exception sets code 1 without errorCode or message.
			responseData.code = 1;
			e.printStackTrace();
		}
		return responseData;
	}

	/**
	 * 设置设备的属性值
	 * 
	 * @param id
	 *            设备id
	 * @param rt
	 *            设备rt
	 * @param key
	 *            设备Key
	 * @param value
	 *            属性值
	 * @return
	 */
	public static ResponseData setDeviceResourceValue(String id, String rt, String key, String value) {
		// Writes one resource value of a device on the gateway; the value string is sent as the
		// PUT body exactly as given.
		Log.i(className, "setDeviceResourceValue(): id = " + id + ", rt = " + rt + ", key = " + key);
		ResponseData responseData = new ResponseData();
		try {
			String url = String.format("http://%s:%d/home/devices/%s/resources?vpnaccount=%s&vpnpassword=%s&type=%s",
					SDKConfig.host, SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword, rt);
			// key is added only when non-empty, so a null or empty key leaves the query ending at
			// the type parameter.
			if (!TextUtils.isEmpty(key)) {
				url += "&key=" + key;
			}
			url = SmartHomeHelper.convertGWUrl(url);
			Log.i(className, "setDeviceResourceValue(): url = " + url);
			HTTPResponseData httpResponseData = HttpClientBySocket.put(url, value);
			Log.i(className, "setDeviceResourceValue(): httpResponseData = " + httpResponseData);
			// The gateway's reply body is returned in message as is.
			if (httpResponseData.code == 0) {
				responseData.code = 0;
				responseData.message = httpResponseData.message;
			} else {
				// 设置失败
				responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
			}

		} catch (Exception e) {
			responseData.code = 1;
			e.printStackTrace();
		}
		return responseData;
	}

	/**
	 * 获取网关下VPN、WiFi、ZigBee、蓝牙设备的在线数和总数
	 * 
	 * @return
	 */
	public static GWStatistics getGWStatistics() {
		// Reads online and total device counts per link type from the gateway.
		Log.i(className, "getGWStatistics(): ");
		GWStatistics responseData = new GWStatistics();
		String url = String.format("http://%s:%d/home/devices/statistics?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
				SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "getGWStatistics(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
		Log.i(className, "getGWStatistics(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				// The reply needs nested vpn, wifi, zigbee and bluetooth objects, each with
				// integer onlineNumber and totalNumber. Any missing part fails the whole result.
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.onlineVpn = json.getJSONObject("vpn").getInt("onlineNumber");
				responseData.totalVpn = json.getJSONObject("vpn").getInt("totalNumber");
				responseData.onlineWifi = json.getJSONObject("wifi").getInt("onlineNumber");
				responseData.totalWifi = json.getJSONObject("wifi").getInt("totalNumber");
				responseData.onlineZigbee = json.getJSONObject("zigbee").getInt("onlineNumber");
				responseData.totalZigbee = json.getJSONObject("zigbee").getInt("totalNumber");
				responseData.onlineBluetooth = json.getJSONObject("bluetooth").getInt("onlineNumber");
				responseData.totalBluetooth = json.getJSONObject("bluetooth").getInt("totalNumber");
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (GWStatistics) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 获取网关的摄像头媒体资源
	 * 
	 * @param id
	 *            设备id
	 * @return
	 */
	public static Medias getCameraMedia(String id) {
		// Reads the media streams of a camera on the gateway.
		Log.i(className, "getCameraMedia(): id = " + id);
		Medias responseData = new Medias();
		String url = String.format(
				"http://%s:%d/home/devices/cameras/%s/medias?vpnaccount=%s&vpnpassword=%s",
				SDKConfig.host, SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "getCameraMedia(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
		Log.i(className, "getCameraMedia(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;

			try {
				// medias must be an array inside a JSON object.
				JSONArray medias = new JSONObject(httpResponseData.message).getJSONArray("medias");
				// url and sdp are parallel arrays indexed alike, and both stay unset when the
				// array is empty. Each sdp entry is a JSON array kept as its text form.
				if (medias.length() > 0) {
					responseData.url = new String[medias.length()];
					responseData.sdp = new String[medias.length()];
					for (int i = 0; i < medias.length(); i++) {
						responseData.url[i] = medias.getJSONObject(i).getString("url");
						responseData.sdp[i] = medias.getJSONObject(i).getJSONArray("sdp").toString();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (Medias) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * Reads the gateway's Wi-Fi networks from /home/zigbee/wifis/home.
	 */
	public static WiFiList getWifis() {
		Log.i(className, "getWifis(): ");
		WiFiList responseData = new WiFiList();
		String url = String.format("http://%s:%d/home/zigbee/wifis/home?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
				SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "getWifis(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
		Log.i(className, "getWifis(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;

			try {
				// ssid, password, status and type are required in each entry, and status must be a
				// boolean.
				JSONArray wifis = new JSONArray(httpResponseData.message);
				for (int i = 0; i < wifis.length(); i++) {
					JSONObject obj = wifis.getJSONObject(i);
					WiFiInfo wifi = new WiFiInfo();
					wifi.ssid = obj.getString("ssid");
					wifi.password = obj.getString("password");
					wifi.status = obj.getBoolean("status");
					wifi.type = obj.getString("type");
					// When wifiType is missing it is derived from the SSID: "IoT-1" becomes iot
					// and "Home5G" becomes home. startsWith is case-sensitive, so "iot-1" also
					// becomes home.
					if (obj.has("wifiType")) {
						wifi.wifiType = obj.getString("wifiType");
					} else if (wifi.ssid.startsWith("IoT")) {
						wifi.wifiType = "iot";
					} else {
						wifi.wifiType = "home";
					}
					// showEnable is read only when present and keeps the bean default otherwise.
					if (obj.has("showEnable")) {
						wifi.showEnable = obj.getBoolean("showEnable");
					}
					responseData.lst.add(wifi);
				}
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (WiFiList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 修改Wifi
	 * 
	 * @param ssid
	 * @param password
	 * @param status
	 * @param type
	 * @param wifiType
	 * @param showEnable
	 * @return
	 */
	public static ResponseData modifyWifi(String ssid, String password, boolean status, String type, String wifiType,
			boolean showEnable) {
		// Updates one Wi-Fi network on the gateway through the same path getWifis reads.
		Log.i(className, "modifyWifi(): ");
		ResponseData responseData = new ResponseData();
		String url = String.format("http://%s:%d/home/zigbee/wifis/home?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
				SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		// The body uses the same keys getWifis reads, so a changed WiFiInfo can be sent back field
		// by field.
		JSONObject body = new JSONObject();
		try {
			body.put("ssid", ssid);
			body.put("password", password);
			body.put("status", status);
			body.put("type", type);
			body.put("wifiType", wifiType);
			body.put("showEnable", showEnable);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i(className, "modifyWifi(): url = " + url + ", body = " + body);
		// Sent as PUT to the rewritten gateway URL.
		HTTPResponseData httpResponseData = HttpClientBySocket.put(url, body.toString());
		Log.i(className, "modifyWifi(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				// On success the reply only has to parse as a JSON object; its content is not
				// used.
				@SuppressWarnings("unused")
				JSONObject json = new JSONObject(httpResponseData.message);
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 获取京东设备信息
	 * 
	 * @param id
	 */
	public static JDDeviceInfo getJDDeviceInfo(String id) {
		// Reads the account and link state of one jd device on the gateway.
		Log.i(className, "getJDDeviceInfo(): ");
		JDDeviceInfo responseData = new JDDeviceInfo();
		String url = String.format("http://%s:%d/home/jd/devices/%s/info?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
				SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "getJDDeviceInfo(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
		Log.i(className, "getJDDeviceInfo(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				// All six fields are required, and jdConnectStatus must be a boolean.
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.jdNick = json.getString("jdNick");
				responseData.jdUserId = json.getString("jdUserId");
				responseData.jdDeviceId = json.getString("jdDeviceId");
				responseData.mac = json.getString("mac");
				responseData.jdConnectStatus = json.getBoolean("jdConnectStatus");
				responseData.shareUser = json.getString("shareUser");
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (JDDeviceInfo) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 从网关获取音箱列表
	 * 
	 * @return
	 */
	public static AudioInfoList getAudios() {
		// Lists the audio devices the gateway reports under its /home/baidu/devices path.
		Log.i(className, "getAudios(): ");
		AudioInfoList responseData = new AudioInfoList();

		String url = String.format("http://%s:%d/home/baidu/devices?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
				SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "getAudios(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
		Log.i(className, "getAudios(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				JSONArray jsonArray = new JSONArray(httpResponseData.message);
				// Each entry needs all eight scalar fields, and controlFlag must be a boolean.
				for (int i = 0; i < jsonArray.length(); i++) {
					AudioInfo ai = new AudioInfo();
					ai.id = jsonArray.getJSONObject(i).getString("id");
					ai.openUid = jsonArray.getJSONObject(i).getString("openUid");
					ai.user = jsonArray.getJSONObject(i).getString("user");
					ai.name = jsonArray.getJSONObject(i).getString("name");
					ai.controlFlag = jsonArray.getJSONObject(i).getBoolean("controlFlag");
					ai.manufacturer = jsonArray.getJSONObject(i).getString("manufacturer");
					ai.model = jsonArray.getJSONObject(i).getString("model");
					ai.indexURL = jsonArray.getJSONObject(i).getString("indexURL");
					// Each deviceTypes element becomes a map with a String under type and a
					// Boolean under controlFlag, added to that audio entry's list.
					JSONArray deviceTypes = jsonArray.getJSONObject(i).getJSONArray("deviceTypes");
					for (int j = 0; j < deviceTypes.length(); j++) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("type", deviceTypes.getJSONObject(j).getString("type"));
						map.put("controlFlag", deviceTypes.getJSONObject(j).getBoolean("controlFlag"));
						ai.deviceTypes.add(map);
					}
					responseData.lst.add(ai);
				}
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (AudioInfoList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 从网关获取单个音箱
	 * 
	 * @param id
	 * @return
	 */
	public static AudioInfo getAudio(String id) {
		// Reads one audio device by id, using the same mapping as a getAudios entry.
		Log.i(className, "getAudio(): id = " + id);
		AudioInfo responseData = new AudioInfo();

		String url = String.format("http://%s:%d/home/baidu/devices/%s?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
				SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "getAudio(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
		Log.i(className, "getAudio(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				// A missing key or wrong type sets code back to 1 with the JSON format error.
				JSONObject json = new JSONObject(httpResponseData.message);
				responseData.id = json.getString("id");
				responseData.openUid = json.getString("openUid");
				responseData.user = json.getString("user");
				responseData.name = json.getString("name");
				responseData.controlFlag = json.getBoolean("controlFlag");
				responseData.manufacturer = json.getString("manufacturer");
				responseData.model = json.getString("model");
				responseData.indexURL = json.getString("indexURL");
				JSONArray deviceTypes = json.getJSONArray("deviceTypes");
				for (int j = 0; j < deviceTypes.length(); j++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("type", deviceTypes.getJSONObject(j).getString("type"));
					map.put("controlFlag", deviceTypes.getJSONObject(j).getBoolean("controlFlag"));
					responseData.deviceTypes.add(map);
				}
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (AudioInfo) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 从网关删除单个音箱
	 * 
	 * @param id
	 * @return
	 */
	public static ResponseData deleteAudio(String id) {
		// Removes an audio device from the gateway; only the status code is checked.
		Log.i(className, "deleteAudio(): id = " + id);
		ResponseData responseData = new ResponseData();

		String url = String.format("http://%s:%d/home/baidu/devices/%s?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
				SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "deleteAudio(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.delete(url);
		Log.i(className, "deleteAudio(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 控制音箱
	 * 
	 * @param id
	 *            音箱id
	 * @param controlFlag
	 *            是否打开状态
	 * @return
	 */
	public static ResponseData controlAudio(String id, boolean controlFlag) {
		// Turns an audio device's control on or off with a PUT to the same URL getAudio and
		// deleteAudio use.
		Log.i(className, "controlAudio(): id = " + id);
		ResponseData responseData = new ResponseData();

		String url = String.format("http://%s:%d/home/baidu/devices/%s?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
				SDKConfig.port, id, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		JSONObject data = new JSONObject();
		try {
			// The body holds only controlFlag as a JSON boolean.
			data.put("controlFlag", controlFlag);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(className, "controlAudio(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.put(url, data.toString());
		Log.i(className, "controlAudio(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				JSONObject json = new JSONObject(httpResponseData.message);
				// getString turns a boolean reply into the text true or false, so obj holds the
				// flag the gateway reports as a string.
				responseData.obj = json.getString("controlFlag");
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	/**
	 * 获取告警列表
	 * 
	 * @return
	 */
	public static AlarmInfoList getAlarms() {
		// Reads the gateway's alarm history, which arrives grouped by date, and flattens it into
		// one list.
		Log.i(className, "getAlarms(): ");
		AlarmInfoList responseData = new AlarmInfoList();

		String url = String.format("http://%s:%d/home/notice/alarms?vpnaccount=%s&vpnpassword=%s", SDKConfig.host,
				SDKConfig.port, SDKConfig.vpnusername, SDKConfig.vpnpassword);
		url = SmartHomeHelper.convertGWUrl(url);
		Log.i(className, "getAlarms(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.get(url);
		Log.i(className, "getAlarms(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				JSONArray jsonArray = new JSONArray(httpResponseData.message);
				for (int i = 0; i < jsonArray.length(); i++) {
					// Each group carries a date and a historys array.
					String date = jsonArray.getJSONObject(i).getString("date");
					JSONArray historys = jsonArray.getJSONObject(i).getJSONArray("historys");
					for (int j = 0; j < historys.length(); j++) {
						AlarmInfo ai = new AlarmInfo();
						// The group's date and the item's time are joined with a space; for a
						// group with date D and an item with time T, the alarm's time is "D T".
						ai.time = date + " " + historys.getJSONObject(j).getString("time");
						ai.title = historys.getJSONObject(j).getString("title");
						ai.content = historys.getJSONObject(j).getString("content");
						responseData.lst.add(ai);
					}
				}
			} catch (Exception e) {
				// One bad group or item fails the whole list, and alarms added before it stay in
				// lst.
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (AlarmInfoList) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}
		return responseData;
	}

	public static WifiBackhaul getWifiBackhaul() {
		Log.i(className, "getWifiBackhaul(): ");
		// The WIFI_CTRL calls talk to SDKConfig.psurl directly, without convertGWUrl or vpn
		// credentials. They return null, not an error bean, when psurl is null or empty.
		if (TextUtils.isEmpty(SDKConfig.psurl)) {
			return null;
		}
		WifiBackhaul responseData = new WifiBackhaul();
		// Every WIFI_CTRL request posts to the same path, and the function key in the body selects
		// the operation.
		String url = SDKConfig.psurl + "/WIFI_CTRL";
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("function", "getWifiBackhaul");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i(className, "getWifiBackhaul(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.post(url, sendObj.toString());
		Log.i(className, "getWifiBackhaul(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			// Code 0 means only that the exchange and the parse worked. The device's own result is
			// in back_errorCode and back_errorMsg, which callers must check separately.
			responseData.code = 0;
			try {
				JSONObject jsonObject = new JSONObject(httpResponseData.message);
				responseData.back_function = jsonObject.getString("function");
				responseData.back_errorCode = jsonObject.getString("errorCode");
				responseData.back_errorMsg = jsonObject.getString("errorMsg");
				// The settings sit in a nested data object, and all five are read as strings.
				JSONObject data = jsonObject.getJSONObject("data");
				responseData.AuthType = data.getString("AuthType");
				responseData.Enable = data.getString("Enable");
				responseData.Password = data.getString("Password");
				responseData.SSID = data.getString("SSID");
				responseData.Status = data.getString("Status");
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (WifiBackhaul) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	public static WifiWorkMode getWifiWorkMode() {
		Log.i(className, "getWifiWorkMode(): ");
		// Returns null when psurl is empty, like the other WIFI_CTRL calls.
		if (TextUtils.isEmpty(SDKConfig.psurl)) {
			return null;
		}
		WifiWorkMode responseData = new WifiWorkMode();
		String url = SDKConfig.psurl + "/WIFI_CTRL";
		JSONObject sendObj = new JSONObject();
		try {
			// The function name getWifiWorkMode selects the read on the shared WIFI_CTRL path.
			sendObj.put("function", "getWifiWorkMode");
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i(className, "getWifiWorkMode(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.post(url, sendObj.toString());
		Log.i(className, "getWifiWorkMode(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			responseData.code = 0;
			try {
				JSONObject jsonObject = new JSONObject(httpResponseData.message);
				responseData.back_function = jsonObject.getString("function");
				responseData.back_errorCode = jsonObject.getString("errorCode");
				responseData.back_errorMsg = jsonObject.getString("errorMsg");
				// Unlike getWifiBackhaul, WorkMode sits at the top level of the reply, not in
				// data.
				responseData.WorkMode = jsonObject.getString("WorkMode");
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (WifiWorkMode) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	public static WifiResponse setWifiBackhaul(String AuthType, String Enable, String Password, String SSID) {
		Log.i(className, "setWifiBackhaul(): ");
		// Returns null when psurl is empty.
		if (TextUtils.isEmpty(SDKConfig.psurl)) {
			return null;
		}
		WifiResponse responseData = new WifiResponse();
		String url = SDKConfig.psurl + "/WIFI_CTRL";
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("function", "setWifiBackhaul");
			// The four settings go into a nested data object beside function, the same layout
			// getWifiBackhaul reads back.
			JSONObject data = new JSONObject();
			data.put("AuthType", AuthType);
			data.put("Enable", Enable);
			data.put("Password", Password);
			data.put("SSID", SSID);
			sendObj.put("data", data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i(className, "setWifiBackhaul(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.post(url, sendObj.toString());
		Log.i(className, "setWifiBackhaul(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			// Only the function, errorCode and errorMsg echo is read, so callers must look at
			// back_errorCode to learn whether the device applied the change.
			responseData.code = 0;
			try {
				JSONObject jsonObject = new JSONObject(httpResponseData.message);

				responseData.back_function = jsonObject.getString("function");
				responseData.back_errorCode = jsonObject.getString("errorCode");
				responseData.back_errorMsg = jsonObject.getString("errorMsg");
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (WifiResponse) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/**
	 * 设置WiFi工作模式
	 * 
	 * @param mode
	 * @return
	 */
	public static WifiResponse setWifiWorkMode(String mode) {
		Log.i(className, "setWifiWorkMode(): mode = " + mode);
		// Returns null when psurl is empty.
		if (TextUtils.isEmpty(SDKConfig.psurl)) {
			return null;
		}
		WifiResponse responseData = new WifiResponse();
		String url = SDKConfig.psurl + "/WIFI_CTRL";
		JSONObject sendObj = new JSONObject();
		try {
			sendObj.put("function", "setWifiWorkMode");
			// mode sits at the top level beside function, not inside a data object.
			sendObj.put("mode", mode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.i(className, "setWifiWorkMode(): url = " + url);
		HTTPResponseData httpResponseData = HttpClientBySocket.post(url, sendObj.toString());
		Log.i(className, "setWifiWorkMode(): httpResponseData = " + httpResponseData);
		if (httpResponseData.code == 0) {
			// As in setWifiBackhaul, code 0 only reflects transport and parsing; the device's
			// verdict is in back_errorCode and back_errorMsg.
			responseData.code = 0;
			try {
				JSONObject jsonObject = new JSONObject(httpResponseData.message);
				responseData.back_function = jsonObject.getString("function");
				responseData.back_errorCode = jsonObject.getString("errorCode");
				responseData.back_errorMsg = jsonObject.getString("errorMsg");
			} catch (Exception e) {
				e.printStackTrace();
				responseData.code = 1;
				responseData.errorCode = ErrorInfo.Failed_JSON_FORMAT_Code;
				responseData.message = ErrorInfo.Failed_JSON_FORMAT_Message;
			}
		} else {
			responseData = (WifiResponse) SmartHomeHelper.getErrorInfo(responseData, httpResponseData);
		}

		return responseData;
	}

	/******************* 其他 Stop ********************/
}
