/*
 * Binds the phone to a gateway found on the local network and swaps it in as the current one. On
 * load, a handler tick runs every 2 s until discovery puts a host in SDKConfig.gw_host. Once a
 * host is there, discovery is stopped and the host is asked for its SN using the entered code. A
 * gateway in "sta" Wi-Fi mode is sent to WifiPage, and its backhaul is later polled through
 * getWifiBackhaul; any other mode pairs at once. DataRequest branches on a flag string and hands
 * its result, or null on any exception, to pushData with that flag, and DataResponse branches on
 * the same flags.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.BindInfo;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.SNInfo;
import com.selvemex.smarthome.bean.WifiBackhaul;
import com.selvemex.smarthome.bean.WifiWorkMode;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.discover.DiscoverGatewayThread;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.DeviceCache;
import com.torvivex.smarthomemobile.cache.SceneCache;

public class GWBindPage extends FloatPage implements View.OnClickListener {
	
	private String TAG = GWBindPage.class.getSimpleName();
	
	/**
	 * Page that was current when this one loaded. It is restored on close and decides where a QR
	 * rescan or a gateway-info refresh goes.
	 */
	private AbstractPage previousPage;
	
	private View vSearching;
	private View vSearchResult ;
	private View vSearchSuccess;
	private int searchIndex;// search attempts so far
	private final int SEARCH_COUNT = 10;// maximum search attempts
	/**
	 * Set once this page has closed the discovery threads, so that close(), research() and the
	 * makepair response restart discovery at most once.
	 */
	private boolean isStopDiscover = false;

	/**
	 * String passed as page data. It goes to the gateway as the check code for getGWSN and is
	 * handed to WifiPage.
	 */
	private String inputSN;
	
	private final static int HANDLE_EVENT_SEARCH = 1;
	/**
	 * Ten ticks of 2 s each give a search of about 20 s before the failure view appears.
	 */
	private final static int TIME_EVENT_SEARCH = 2 * 1000;
	private final static int HANDLE_EVENT_GETWIFI = 2;
	private final static int TIME_EVENT_GETWIFI = 5 * 1000;
	
	/**
	 * Backhaul polls left. getWifiBackhaul sets it, and each GETWIFI tick decrements it.
	 */
	private int getCount;

	/**
	 * Only getInstance creates the page, so one object is reused across loads, and OnLoadpage must
	 * reset its per-search fields.
	 */
	private GWBindPage() {
	}

	private static GWBindPage instancePage;

	public static GWBindPage getInstance() {
		if (instancePage == null) {
			instancePage = new GWBindPage();
		}
		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int screenType) {

	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception {
		// Pages form a chain through currentPage; close() walks it back one step.
		previousPage = currentPage;
		currentPage = this;

		// Cast without a check, so the caller must pass a String (or null) as data.
		inputSN = (String)data;
		Log.i(TAG, "OnLoadpage(): inputSN = " + inputSN);

		View v = activity.getLayoutInflater().inflate(R.layout.gw_bind, null);
		activity.addView(v);

		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_title_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_body));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_icon2));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_hint2));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_result));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_result_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_result_hint));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_result_hint2));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_result_btn));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_success));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_success_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_success_hint));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwbind_success_sn));

		// Rounded white cards for the result and success views and a rounded blue retry button;
		// radii are scaled by Base360Util.
		ViewUtil.setBackground(v.findViewById(R.id.gwbind_result), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));
		ViewUtil.setBackground(v.findViewById(R.id.gwbind_result_btn), ViewUtil.getBackGround(0xFF6B81E5, Base360Util.getCornetRadius(22)));
		ViewUtil.setBackground(v.findViewById(R.id.gwbind_success), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));

		v.findViewById(R.id.gwbind_title_back).setOnClickListener(this);
		v.findViewById(R.id.gwbind_result_btn).setOnClickListener(this);

		vSearching = v.findViewById(R.id.gwbind_body);
		vSearchResult = v.findViewById(R.id.gwbind_result);
		vSearchSuccess = v.findViewById(R.id.gwbind_success);

		vSearching.setVisibility(View.VISIBLE);
		vSearchResult.setVisibility(View.GONE);
		vSearchSuccess.setVisibility(View.GONE);

		// Clearing gw_host makes the tick loop wait for a fresh discovery. Clearing new_sn keeps
		// an SN from an earlier bind from being reused.
		isStopDiscover = false;
		SDKConfig.gw_host = null;
		SDKConfig.new_sn = null;

		searchIndex = 0;
		// The first tick fires 2 s after load; there is no check at time zero.
		handler.sendEmptyMessageDelayed(HANDLE_EVENT_SEARCH, TIME_EVENT_SEARCH);

		try {
			// A VPN failure is only logged; the search goes on either way.
			SmartHomeClient.stopVPN();
		} catch (Exception e) {
			Log.e(TAG, "DataResponse(getGWSN): e = ", e);
		}
	}

	@Override
	public void close() throws Exception {
		Log.i(TAG, "close(): previousPage = " + previousPage);
		// Pending search ticks and backhaul polls are removed here. Discovery is restarted only if
		// this page stopped it and no makepair response has restarted it yet.
		handler.removeMessages(HANDLE_EVENT_SEARCH);
		handler.removeMessages(HANDLE_EVENT_GETWIFI);
		currentPage = previousPage;
		try {
			Log.i(TAG, "close(): isStopDiscover = " + isStopDiscover);
			// Discovery is restarted only if this page stopped it and the makepair response has
			// not already restarted it.
			if (isStopDiscover) {
				DiscoverGatewayThread.getInstance().start();
				isStopDiscover = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception {//prames[0]:request, prames[1]:data

		// prames[0] selects the request. getGWSN also needs prames[1], and a missing one ends in
		// the catch and a null result.
		final String flag = prames[0].toString();
		if (flag.equals("makepair")) {
			try {
				Log.i(TAG, "DataRequest(makepair): SDKConfig.new_sn = " + SDKConfig.new_sn + ", SDKConfig.phoneNumber = "+ SDKConfig.phoneNumber + ", SDKConfig.psurl = " + SDKConfig.psurl);
					try {
						// Drops the pairing with the current gateway first, when both sn and phone
						// number are known. A failure there is logged and pairing still goes
						// ahead.
						if (!TextUtils.isEmpty(SDKConfig.sn) && !TextUtils.isEmpty(SDKConfig.phoneNumber)) {
							ResponseData response = SmartHomeClient.deletePair(SDKConfig.sn, SDKConfig.phoneNumber);
							Log.i(TAG, "DataRequest(makepair): deletePair, response = "+ response);
						}
					} catch (Exception e) {
						Log.e(TAG, "DataRequest(makepair): deletePair, e = ", e);
					}
				// A null response, or any exception below, reaches DataResponse as a failure.
				ResponseData response = SmartHomeClient.makePair(SDKConfig.new_sn);
				pushData(response, flag);// code == 0 means success
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, flag);
			}
		} else if (flag.equals("syncCloud")) {
			try {
				BindInfo bindInfo = SmartHomeHelper.syncCloud();
				pushData(bindInfo, flag);// syncCloudFlag == true means synced
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, flag);
			}
		} else if (flag.equals("getGWSN")) {
			try {
				String checkCode = prames[1].toString();
				// Uses the host and port found by discovery, so this runs only after the search
				// tick has seen a non-empty gw_host.
				SNInfo snInfo = SmartHomeHelper.getGWSNInfo(SDKConfig.gw_host, SDKConfig.gw_port, checkCode, SDKConfig.gw_psurl);
				Log.i(TAG, "DataRequest(getGWSN): snInfo = " + snInfo);
				pushData(snInfo, flag);
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, flag);
			}
		} else if (flag.equals("getWifiWorkMode")) {
			try {
				WifiWorkMode wifiWorkMode = SmartHomeClient.getWifiWorkMode();
				Log.i(TAG, "DataRequest(getWifiWorkMode): wifiWorkMode = " + wifiWorkMode);
				pushData(wifiWorkMode, flag);
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, flag);
			}
		} else if (flag.equals("getWifiBackhaul")) {
			try {
				WifiBackhaul wifiBackhaul = SmartHomeClient.getWifiBackhaul();
				Log.i(TAG, "DataRequest(getWifiBackhaul): wifiBackhau = " + wifiBackhaul);
				pushData(wifiBackhaul, flag);
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, flag);
			}
		}
	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception {
		if (flag.equals("makepair")) {
			try {
				ResponseData response = (ResponseData)result;
				Log.i(TAG, "DataResponse(makepair): response = " + response);
				// Code 0 is the only success; a null response takes the failure branch.
				if (response != null && response.code == 0){
					Log.i(TAG, "DataResponse(makepair): SDKConfig.sn = " + SDKConfig.sn + " ,SDKConfig.new_sn = " + SDKConfig.new_sn);
					// From here the new gateway is the current one for every later SDKConfig.sn
					// user.
					SDKConfig.sn = SDKConfig.new_sn;
					try {
						SmartHomeClient.deletePairByOther();
					} catch (Exception e) {
						Log.e(TAG, "DataResponse(makepair): deletePairByOther, e = ", e);
					}
					try {
						SmartHomeClient.stopVPN();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Scene and device caches of the old gateway are dropped before syncCloud
					// reloads data for the new one.
					SceneCache.getInstance().clear();
					DeviceCache.getInstance().clear();

					execute("syncCloud");

					// the page below learns of the new gateway when this one closes
					Intent intent = new Intent();
					intent.putExtra("changegw", SDKConfig.new_sn);
					floatActivity.setResult(Activity.RESULT_OK, intent);

					vSearching.setVisibility(View.GONE);
					vSearchResult.setVisibility(View.GONE);
					vSearchSuccess.setVisibility(View.VISIBLE);

					// The device page underneath refreshes its gateway info at once, instead of
					// waiting for this page to close.
					if (previousPage instanceof DevicePage) {
						DevicePage devicePage = (DevicePage)previousPage;
						devicePage.updateGWInfo();
					}

				} else {
					// Pairing failure shows the check-Wi-Fi hint, so the result button runs
					// research() rather than a QR rescan.
					TextView tvHint = (TextView) vSearchResult.findViewById(R.id.gwbind_result_hint2);
					if (tvHint != null) {
						tvHint.setText(R.string.pls_check_connect_gw_wifi);
					}

					vSearching.setVisibility(View.GONE);
					vSearchResult.setVisibility(View.VISIBLE);
					vSearchSuccess.setVisibility(View.GONE);
				}
				// Discovery is restarted on both success and failure, and the flag is cleared so
				// close() does not start it a second time.
				DiscoverGatewayThread.getInstance().start();
				isStopDiscover = false;
			} catch (Exception e) {
				Log.e(TAG, "DataResponse(makepair): e = ", e);
			}

		} else if (flag.equals("syncCloud")) {
			BindInfo bindInfo = (BindInfo)result;
			boolean isSyncSuc = false;
			try {
				// A null result (request threw) or a false syncCloudFlag both count as failure.
				if (bindInfo != null && bindInfo.syncCloudFlag) {
					isSyncSuc = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// MQ restarts once the new binding is saved: it reloads the sn from the saved file.
			if (isSyncSuc) {
				MainActivity.getInstance().cmdSmartHomeService("restart_mq");
			}
			if (!isSyncSuc) {
				// On failure the user can only restart: the prompt exits this activity, finishes
				// MainActivity and starts it again.
				String msg = floatActivity.getString(R.string.need_restart_app);
				DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The clicked view's tag is cast to the Dialog it belongs to, which is
						// cancelled before the restart.
						Dialog d = (Dialog)v.getTag();
						d.cancel();

						floatActivity.exit();
						MainActivity.getInstance().finish();
						floatActivity.startActivity(new Intent(floatActivity, MainActivity.class));
					}
				});
			}
		} else if (flag.equals("getGWSN")) {
			SNInfo snInfo = (SNInfo)result;
			// Null, a nonzero code or an empty SN means the entered code was rejected. The
			// pls_check_input_sn hint set here later routes the result button to a QR rescan.
			if(snInfo == null || snInfo.code != 0 || TextUtils.isEmpty(snInfo.sn)){
				TextView tvHint = (TextView) vSearchResult.findViewById(R.id.gwbind_result_hint2);
				if (tvHint != null) {
					tvHint.setText(R.string.pls_check_input_sn);
				}

				vSearching.setVisibility(View.GONE);
				vSearchResult.setVisibility(View.VISIBLE);
				vSearchSuccess.setVisibility(View.GONE);
			} else {
				SDKConfig.new_sn = snInfo.sn;

				if (TextUtils.isEmpty(SDKConfig.new_sn)) {
					TextView tvHint = (TextView) vSearchResult.findViewById(R.id.gwbind_result_hint2);
					if (tvHint != null) {
						tvHint.setText(R.string.pls_check_connect_gw_wifi);
					}

					vSearching.setVisibility(View.GONE);
					vSearchResult.setVisibility(View.VISIBLE);
					vSearchSuccess.setVisibility(View.GONE);
				} else {
					// A gateway working as a Wi-Fi client ("sta") is first given its upstream
					// Wi-Fi (WifiPage); any other answer pairs at once. The success view is shown
					// only by the makepair response. The SN label is filled in beforehand.
					execute("getWifiWorkMode");

					TextView tvSN = (TextView) vSearchSuccess.findViewById(R.id.gwbind_success_sn);
					if (tvSN != null) {
						tvSN.setText("SN: " + SDKConfig.new_sn);
					}

				}
			}
		} else if (flag.equals("getWifiWorkMode")) {
			WifiWorkMode wifiWorkMode = (WifiWorkMode)result;
			// Only a successful answer with WorkMode "sta" goes to WifiPage. A null result, an
			// error code or any other mode pairs at once.
			if(wifiWorkMode != null && wifiWorkMode.code == 0 && !TextUtils.isEmpty(wifiWorkMode.WorkMode) && wifiWorkMode.WorkMode.equals("sta")){
				WifiPage.getInstance().load(inputSN);
			} else{

				execute("makepair");

				TextView tvSN = (TextView)vSearchSuccess.findViewById(R.id.gwbind_success_sn);
				if (tvSN != null) {
					tvSN.setText("SN: " + SDKConfig.new_sn);
				}
			}
		} else if (flag.equals("getWifiBackhaul")) {
			WifiBackhaul wifiBackhaul = (WifiBackhaul)result;
			// Status is compared ignoring case. Anything other than COMPLETED, including a null
			// result, schedules another poll in 5 s.
			if (wifiBackhaul != null && wifiBackhaul.code == 0 && !TextUtils.isEmpty(wifiBackhaul.Status) && wifiBackhaul.Status.equalsIgnoreCase("COMPLETED")) {
				execute("makepair");

				TextView tvSN = (TextView)vSearchSuccess.findViewById(R.id.gwbind_success_sn);
				if (tvSN != null) {
					tvSN.setText("SN: " + SDKConfig.new_sn);
				}
			} else {
				handler.sendEmptyMessageDelayed(HANDLE_EVENT_GETWIFI, TIME_EVENT_GETWIFI);
			}
		}
	}

	/**
	 * The no-argument Handler posts to the looper of the thread that builds the page, so ticks run
	 * on that thread and can touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (msg.what == HANDLE_EVENT_SEARCH) {
					Log.i(TAG, "handleMessage(HANDLE_EVENT_SEARCH): SDKConfig.sn = " + SDKConfig.sn + ", SDKConfig.new_sn = " + SDKConfig.new_sn + ", searchIndex = " + searchIndex);
					// Example: discovery finds the host before the third tick, so the third tick
					// (about 6 s) asks for the SN. With no host, the tenth tick (about 20 s) shows
					// the failure view.
					searchIndex++;
					if (searchIndex < SEARCH_COUNT && TextUtils.isEmpty(SDKConfig.gw_host)) {
						handler.sendEmptyMessageDelayed(HANDLE_EVENT_SEARCH, TIME_EVENT_SEARCH);
					} else {
						if (TextUtils.isEmpty(SDKConfig.gw_host)) {
							TextView tvHint = (TextView) vSearchResult.findViewById(R.id.gwbind_result_hint2);
							if (tvHint != null) {
								tvHint.setText(R.string.pls_check_connect_gw_wifi);
							}

							vSearching.setVisibility(View.GONE);
							vSearchResult.setVisibility(View.VISIBLE);
							vSearchSuccess.setVisibility(View.GONE);
						} else {
							try {
								// Discovery is closed before talking to the gateway; the flag
								// records that it must be restarted later.
								DiscoverGatewayThread.getInstance().closeAll();
								isStopDiscover = true;
							} catch (Exception e) {
								Log.e(TAG, "DataResponse(getGWSN): e = ", e);
							}

							execute("getGWSN", inputSN);
						}
					}
				} else if (msg.what == HANDLE_EVENT_GETWIFI) {
					// getWifiBackhaul sets 6 and sends one request. Each failed poll leads to a
					// tick, and ticks at 5 down to 1 send requests 2 to 6. The tick reaching 0,
					// about 30 s in, opens GWNoSearchPage instead.
					getCount--;
					if (getCount <= 0) {
						GWNoSearchPage.getInstance().load(null);
					} else {
						execute("getWifiBackhaul");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onReceive(int what, Object data) {
		Log.i(TAG, "onReceive(): flag = " + what + ", data = " + data);
	}

	@Override
	public void callback(Activity activity, int requestCode, int resultCode,	Intent data) throws Exception {
		Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = "+ resultCode);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.gwbind_title_back) {
			floatActivity.exit();
		} else if (v.getId() == R.id.gwbind_result_btn) {
			TextView tvHint = (TextView) vSearchResult.findViewById(R.id.gwbind_result_hint2);
			// Which failure happened is read back from the hint text. A rejected SN closes this
			// page and reopens the QR scanner on a GWPage or DevicePage below; any other failure
			// searches again.
			if (tvHint != null && tvHint.getText().equals(floatActivity.getString(R.string.pls_check_input_sn))) {
				floatActivity.exit();
				if (previousPage instanceof GWPage) {
					((GWPage)previousPage).startQrCode();
				} else if (previousPage instanceof DevicePage) {
					((DevicePage)previousPage).startQrCode();
				}
			} else {
				research();
			}
		}
	}

	/**
	 * After WifiPage gave the gateway its upstream Wi-Fi: polls the backhaul every 5 s until it
	 * is COMPLETED (then pairs) or the polls run out (then GWNoSearchPage offers help).
	 */
	public void getWifiBackhaul() {
		Log.i(TAG, "getWifiBackhaul(): ");
		// Six polls, 5 s apart.
		getCount = 3 * 2;
		execute("getWifiBackhaul");
	}

	/**
	 * Searches again from the first tick, with discovery running, for a gateway found from now on.
	 */
	public void research() {
		vSearching.setVisibility(View.VISIBLE);
		vSearchResult.setVisibility(View.GONE);
		vSearchSuccess.setVisibility(View.GONE);

		// Clearing the host makes the tick loop wait for a fresh discovery.
		SDKConfig.gw_host = null;
		if (isStopDiscover) {
			DiscoverGatewayThread.getInstance().start();
			isStopDiscover = false;
		}
		searchIndex = 0;
		// Removing the pending tick first keeps two tick chains from running at once.
		handler.removeMessages(HANDLE_EVENT_SEARCH);
		handler.sendEmptyMessageDelayed(HANDLE_EVENT_SEARCH, TIME_EVENT_SEARCH);
	}

	/** Closes the bind page, as the help pages over it ask when they are left. */
	public void exit() {
		floatActivity.exit();
	}
}
