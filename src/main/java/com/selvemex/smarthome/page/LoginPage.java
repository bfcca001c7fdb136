/*
 * Login screen page that reuses one instance for every load. Loading builds the view, wires the
 * buttons and reads the stored phone number, VPN credentials and serial. If a phone number is
 * stored, it starts a background thread that keeps checking whether the matching gateway answers
 * on the local network. That thread sets isHomeNetwork, which the passwordless-entry button reads.
 * A login click checks the input, shows a waiting dialog and calls execute("login", ...).
 * DataRequest then produces a result code that reaches DataResponse through pushData. close stops
 * the discovery thread and gives currentPage back to the page that was shown before.
 */
package com.selvemex.smarthome.page;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.NetWorkUtil;
import com.selvemex.android.util.PasswordUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.BindInfo;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthomemobile.util.Config;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginPage extends FloatPage implements View.OnClickListener {
	private String TAG  = LoginPage.class.getSimpleName();
	private EditText etMobile;
	private EditText etPassword;
	private TextView tvError;
	private Dialog waitingDialog;
	/**
	 * Captured on load so close can put it back as currentPage.
	 */
	private AbstractPage previousPage;
	private DiscoverGatewayThread discoverGatewayThread;
	private String gw_host;
	private int gw_port;
	/**
	 * Written only by the discovery thread and read on click, so it holds the result of the latest
	 * discovery pass.
	 */
	private boolean isHomeNetwork;
	private String gw_psurl;
	
	private String vpnusername;
	private String vpnpassword;
	private String sn;
	
	/**
	 * Private, so getInstance is the only way to get a page.
	 */
	private LoginPage(){
		
	}
	private static LoginPage instancePage = null;
	/**
	 * The first call creates the page and later calls return the same object, so field values
	 * carry over from one load to the next.
	 */
	public static LoginPage getInstance() {
		if(instancePage == null){
			instancePage = new LoginPage();
		}
		return instancePage;
	}
	
	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception {
		// Saved before this page takes over, because close restores currentPage from it.
		previousPage = currentPage;
		currentPage = this;
		
		View userView = activity.getLayoutInflater().inflate(R.layout.login, null);
		activity.addView(userView);
		
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_title_div));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_title_register));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_icon));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_app_name));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_mobile_div));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_mobile_text));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_mobile_line));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_password_div));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_password_text));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_password_line));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_div));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_register));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_forget_password));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_error));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_ok));
		
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_other_div));
		Base360Util.setViewLayoutParames(userView.findViewById(R.id.login_other_nologin));
		

		ViewUtil.setBackground(userView.findViewById(R.id.login_mobile_text), ViewUtil.getBackGround(Color.WHITE,  0xFFA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(userView.findViewById(R.id.login_password_text), ViewUtil.getBackGround(Color.WHITE,  0xFFA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(userView.findViewById(R.id.login_ok), ViewUtil.getBackGround(0xFF6B81E5, Base360Util.getCornetRadius(22)));
	
		etMobile = (EditText)userView.findViewById(R.id.login_mobile_text);
		etPassword = (EditText)userView.findViewById(R.id.login_password_text);
		tvError = (TextView)userView.findViewById(R.id.login_error);
		
		userView.findViewById(R.id.login_ok).setOnClickListener(this);
		userView.findViewById(R.id.login_register).setOnClickListener(this);
		userView.findViewById(R.id.login_forget_password).setOnClickListener(this);
		userView.findViewById(R.id.login_other_nologin).setOnClickListener(this);
		userView.findViewById(R.id.login_title_register).setOnClickListener(this);
		
		// 如果网关已添加过
		String phoneNumber = SettingUtil.getString(this.floatActivity.getApplicationContext(), "phoneNumber");
		vpnusername = SettingUtil.getString(this.floatActivity.getApplicationContext(), "vpnusername");
		vpnpassword = SettingUtil.getString(this.floatActivity.getApplicationContext(), "vpnpassword");
		sn = SettingUtil.getString(this.floatActivity.getApplicationContext(), "sn");
		Log.i(TAG, "OnLoadpage(): vpnusername = " + vpnusername + ", sn = " + sn + ", phoneNumber = " + phoneNumber);

		if((TextUtils.isEmpty(phoneNumber) == false)) {
			// Clears gateway state left by an earlier load of this same instance before discovery
			// starts again.
			gw_host = "";
			gw_port = 0;
			isHomeNetwork = false;
			
			// 检测WIFI是否可用,发现网关
			discoverGatewayThread = new DiscoverGatewayThread();
			// Each load starts a new thread; close is what stops it.
			discoverGatewayThread.start();
		} else {
			// 网关未添加过，不允许免密登录
			userView.findViewById(R.id.login_other_nologin).setVisibility(View.GONE);
		}
		
		// The page data is an error string. "1" shows the account error, any other non-empty text
		// is shown as is, and an empty string shows a server or network error depending on
		// connectivity. A null shows nothing.
		String errorCode = (String)data;
		if(errorCode != null) {
			if(errorCode.equals("1")) {
				ToastUtil.showToast(floatActivity, R.string.account_error);
			} else if ((TextUtils.isEmpty(errorCode) == false)) {
				ToastUtil.showToast(floatActivity, errorCode);
			} else if(NetWorkUtil.isValidNetwork(floatActivity)){
				ToastUtil.showToast(floatActivity, R.string.connect_server_error);
			} else {
				ToastUtil.showToast(floatActivity, R.string.network_error);
			}
		}
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception {
		// The first argument is the request flag; for "login" the mobile and password follow.
		String flag = prames[0].toString();

		if(flag.equals("login")) {
			// Stays -1 if login throws, and DataResponse then treats it as a general failure.
			int rlt = -1;
			try {
				String mobile = (String)prames[1];
				String password = (String)prames[2];

				rlt = SmartHomeClient.login(mobile,password);
				// Only on code 0 is the phone number recorded and the bind status fetched. A
				// failure there is only logged and does not change rlt.
				if(rlt == 0) {
					try {
						SDKConfig.phoneNumber = mobile;
						// 检测用户是否已有绑定的网关
						BindInfo bindInfo = SmartHomeClient.checkBindStatus();
						Log.i(TAG, "DataRequest(login): bindInfo = " + bindInfo);
					} catch (Exception e) {
						Log.e(TAG, "DataRequest(login): e = ", e);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Hands rlt back with the same flag, which routes it to the "login" branch of
			// DataResponse.
			pushData(rlt, "login");
		}
	}
	
	@Override
	protected void DataResponse(Object result, String flag) throws Exception {
		if(flag.equals("login")) {
			int rlt = (Integer)result;
			Log.i(TAG, "DataResponse(login): rlt = " + rlt);
			// This dialog was created in onClick just before execute, so it is present whenever a
			// login result arrives.
			waitingDialog.cancel();
			// 0 leaves this activity for the main one, and 1 is a bad account. Any other code,
			// including -1, reports a failure or no network depending on connectivity.
			if(rlt == 0 ) {
				floatActivity.exit();
				floatActivity.startActivity(new Intent(floatActivity,MainActivity.class));
			} else if(rlt == 1) {
				ToastUtil.showToast(floatActivity, R.string.account_error);
			} else if(NetWorkUtil.isValidNetwork(floatActivity)){
				ToastUtil.showToast(floatActivity, R.string.login_failed);
			} else {
				ToastUtil.showToast(floatActivity, R.string.network_error);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Checks run in order: empty mobile, empty password, then PasswordUtil.isValid. The first
		// one that fails focuses its field and returns before any dialog or request.
		if(v.getId() == R.id.login_ok) {
			if(TextUtils.isEmpty(etMobile.getText())){
				ToastUtil.showToast(floatActivity, R.string.input_mobile);
				etMobile.requestFocus();
				return;
			}
			
			if(TextUtils.isEmpty(etPassword.getText())){
				ToastUtil.showToast(floatActivity, R.string.pls_input_password);
				etPassword.requestFocus();
				return;
			}
			
			if(!PasswordUtil.isValid(etPassword.getText().toString())){
				ToastUtil.showToast(floatActivity, R.string.pls_input_password_6);
				etPassword.requestFocus();
				return;
			}
			
			Log.i(TAG, "onClick(R.id.login_ok): logining");
			
			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			execute("login", etMobile.getText().toString(), etPassword.getText().toString());
		} else if(v.getId() == R.id.login_forget_password) {
			try {
				PasswordPage.getInstance().load(null, floatActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(v.getId() == R.id.login_title_register || v.getId() == R.id.login_register) {
			try {
				RegisterPage.getInstance().load(null, floatActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		// 免密登录
		} else if (v.getId() == R.id.login_other_nologin) {
			try {
				// Only true after the discovery thread found a gateway whose serial equals the
				// stored one. Its host, port and the stored credentials are passed to the next
				// page.
				if (isHomeNetwork) {
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("vpnusername", vpnusername);
					data.put("vpnpassword", vpnpassword);
					data.put("sn", sn);
					data.put("gw_host", gw_host);
					data.put("gw_port", gw_port);
					NoLoginDevicePage.getInstance().load(data, floatActivity);
				} else {
					ToastUtil.showToast(floatActivity, R.string.pls_connect_gw_wifi);
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void close() throws Exception {
		Log.i(TAG, "close(): previousPage = " + previousPage);
		// Clears the shared logging-in flag when the page closes.
		Config.isLogining = false;
		currentPage = previousPage;
		
		// closeAll only lowers the run flag, so the thread ends after its current discovery wait
		// and sleep.
		if(discoverGatewayThread != null) {
			discoverGatewayThread.closeAll();
		}
	}

	@Override
	public void onReceive(int flag, Object data) {
		
	}

	@Override
	public void ConfigurationChanged(int flag) {
		
	}
	
	class DiscoverGatewayThread extends Thread {
		/**
		 * Volatile so the loop sees closeAll's write from another thread.
		 */
		private volatile boolean isRun = true;

		public void closeAll() {
			Log.i(TAG, "closeAll(): close multicast");
			isRun = false;
		}
		
		public void run() {
			// It is incremented before use, so the first pass runs with i = 2.
			int i = 1;
			int retry_count = 0;
			
			while(isRun) {
				// Wraps the counter back to 1 so it never overflows.
				if((++i) == Integer.MAX_VALUE) {
					i = 1;
				}
				
				// 等待网关回复的时间
				long time_delay = 2000;
				// Passes with i = 2, 3 and 4 wait 2 s for a reply, and later passes wait 5 s.
				if(i > 4) {
					time_delay = 5 * 1000;
				}
				
				// 发现网关，收到一个网关回复报文
				JSONObject jsonObject = com.selvemex.smarthome.discover.DiscoverGatewayThread.findGateway(time_delay);
				Log.i(TAG, "send discover..... i = " + i + ", gw response:" + jsonObject);
				if(jsonObject == null) {
					// 连续多次没有接收到网关回复才判定不在局域网
					if(i > 4) {
						if(retry_count == 3) {
							isHomeNetwork = false;
							retry_count = 0;
						} else {
							retry_count ++;
						}
					} else {
						isHomeNetwork = false;
					}
				} else {
					// Any reply resets the miss count.
					retry_count = 0;
					try {
						gw_host = jsonObject.getString("host");
						gw_port = jsonObject.getInt("port");
						if(jsonObject.has("psurl")) {
							gw_psurl = jsonObject.getString("psurl");
						} else {
							gw_psurl = null;
						}
						
						// The gateway's reported serial must equal the stored serial. A different
						// or empty serial counts as not being on the home network.
						String rlt_sn = SmartHomeHelper.getGWSN(gw_host, gw_port, sn, gw_psurl);
						Log.i(TAG, "run(): found GW sn = " + sn + ", rlt_sn = " + rlt_sn);
						
						if((TextUtils.isEmpty(rlt_sn) == false) && rlt_sn.equals(sn)) {
							isHomeNetwork = true;
						} else {
							isHomeNetwork = false;
						}
					} catch (Exception e){
						Log.e(TAG, "run(): parse gw response error", e);
					}
				}
				
				// Skips the sleep when close was called during the discovery wait.
				if(isRun) {
					// Sleeps (i % 10) seconds: i = 2 gives 2 s, i = 9 gives 9 s, and i = 10 gives
					// 0, which becomes 1 s. The pause cycles between 1 and 9 s.
					int time_sleep = (i % 10) * 1000;
					if(time_sleep == 0) {
						time_sleep = 1000;
					}
					
					try {
						sleep(time_sleep);
					} catch (InterruptedException e) {
						Log.e(TAG, "run(): sleep " + time_sleep, e);
					}
				}
			}
			
			Log.i(TAG, "run(): found GW sn = " + sn + ", exit discover thread");
		}
	};
}
