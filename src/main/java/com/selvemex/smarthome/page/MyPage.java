/*
 * Shows the account ("my") page inside the activity's mainbody container and sends each tap on its
 * items to the matching page or dialog. Work is started with execute and a flag string:
 * DataRequest gets the data for that flag and hands it to pushData under the same flag, and
 * DataResponse branches on that flag to update views or open pages. The myAccount field, the
 * gateway serial in SDKConfig.sn and the waitingDialog field are shared between these steps. The
 * gateway flow needs an order: onClick shows waitingDialog before execute("getgwinfo"), and
 * DataResponse cancels it.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.Account;
import com.selvemex.smarthome.bean.GateWayInfo;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.UpgradeInfo;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthomemobile.util.OutputClicksUtil;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.ImageCache;

public class MyPage extends AbstractPage implements View.OnClickListener{
	/**
	 * One instance is created on first use by getInstance and reused, so fields such as myAccount
	 * and the tap counter keep their values between loads.
	 */
	private static MyPage pageinstance = null;

	private static final String TAG = MyPage.class.getSimpleName();
	/**
	 * dialog holds the logout confirm dialog so its own button listeners can cancel it;
	 * waitingDialog is set in onClick just before the getgwinfo request and cancelled in
	 * DataResponse.
	 */
	private SelvemexDialog dialog, waitingDialog;

	private ImageView iconView;
	private TextView nameView;

	/**
	 * Stays null until a getmyaccount request succeeds; callback and the icon/name tap read it.
	 */
	private Account myAccount;

	/**
	 * Time of the previous tap on my_blank, in milliseconds; starting at 0 makes the first tap
	 * count as slow.
	 */
	private long msPrevClickBlank = 0;
	private int clickBlankCount = 0;

	private TextView tvNewVersion;

	private MyPage() { }

	/**
	 * Builds the instance lazily on the first call; later calls return the same object.
	 */
	public static MyPage getInstance() {
		if (pageinstance == null) {
			pageinstance = new MyPage();
		}
		return pageinstance;
	}

	/**
	 * Replaces the contents of mainbody with the mypage layout, binds views and listeners, then
	 * starts the account and version requests.
	 */
	public void load(Object data) throws Exception {
		// Only a HomePage is closed before switching; any other current page is left open and
		// simply replaced as currentPage.
		if (currentPage != null && currentPage instanceof HomePage){
			try {
				currentPage.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		currentPage = this;

		android.widget.RelativeLayout.LayoutParams LP_FW = new android.widget.RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
				android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout vg = (RelativeLayout) getActivity().findViewById(R.id.mainbody);
		// Clears the container first so only this page's layout is shown; the new layout fills it
		// through LP_FW.
		vg.removeAllViews();
		View v = getActivity().getLayoutInflater().inflate(R.layout.mypage, null);
		vg.addView(v, LP_FW);

		iconView = (ImageView) v.findViewById(R.id.my_icon);
		nameView = (TextView) v.findViewById(R.id.my_name);
		tvNewVersion = (TextView) v.findViewById(R.id.my_item_version_new);

		// Each view of the layout is passed to Base360Util.setViewLayoutParames before listeners
		// and backgrounds are set.
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_title));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_header));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_name));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_family));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_family_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_family_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_family_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_family_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_family_line));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_gw));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_gw_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_gw_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_gw_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_gw_line));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_authorize));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_authorize_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_authorize_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_authorize_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_authorize_line));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_torvivex));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_torvivex_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_torvivex_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_torvivex_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_torvivex_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_setting));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_setting_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_setting_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_setting_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_setting_line));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_div2));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_suggest));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_suggest_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_suggest_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_suggest_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_suggest_line));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_version));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_version_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_version_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_version_new));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_version_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_version_arrow));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_item_version_line));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_logout));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.my_blank));


		// Every clickable item uses this page as listener, so onClick tells them apart by view id.
		v.findViewById(R.id.my_icon).setOnClickListener(this);
		v.findViewById(R.id.my_name).setOnClickListener(this);
		v.findViewById(R.id.my_item_family).setOnClickListener(this);
		v.findViewById(R.id.my_item_gw).setOnClickListener(this);
		v.findViewById(R.id.my_item_authorize).setOnClickListener(this);
		v.findViewById(R.id.my_item_torvivex).setOnClickListener(this);
		v.findViewById(R.id.my_item_suggest).setOnClickListener(this);
		v.findViewById(R.id.my_item_setting).setOnClickListener(this);
		v.findViewById(R.id.my_item_version).setOnClickListener(this);
		v.findViewById(R.id.my_logout).setOnClickListener(this);
		v.findViewById(R.id.my_blank).setOnClickListener(this);
		// The two item groups get white backgrounds with 8-unit corner radius from
		// Base360Util.getCornetRadius.
		ViewUtil.setBackground(v.findViewById(R.id.my_item_div), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
		ViewUtil.setBackground(v.findViewById(R.id.my_item_div2), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
		// The logout button gets a white fill with a 1-unit border in ARGB 0xFF6B81E5 and radius
		// 22; the version badge gets a 0xFFE42C3A fill.
		ViewUtil.setBackground(v.findViewById(R.id.my_logout), ViewUtil.getBackGround(Color.WHITE, 0xFF6B81E5, Base360Util.getCornetRadius(22), Base360Util.getWidth(1)));
		ViewUtil.setBackground(tvNewVersion, ViewUtil.getBackGround(0xFFE42C3A, Base360Util.getCornetRadius(22)));
		((TextView) v.findViewById(R.id.my_item_version_text)).setText(String.format(getActivity().getString(R.string.fmt_current_version), CommUtil.getAppVersion(getActivity())));

		// Both requests share one try, so if the first execute throws, the version check is not
		// started.
		try {
			execute("getmyaccount");

			execute("version");
		} catch (Exception e) {
			e.printStackTrace();
		}

		setListener();
	}

	/**
	 * Only logs; views and fields are kept, and the next load rebuilds the views.
	 */
	public void close() throws Exception {
		Log.i(TAG, "close(): ");
		
	}

	private void setListener(){

	}

	@Override
	public void onReceive(int flag, Object data) {

	}

	/**
	 * Handles results from activities opened from this page. Only RESULT_OK is acted on: a name
	 * extra updates the label and myAccount.nickname, and an icon extra of true reloads the image
	 * from myAccount.iconURL, keyed by phone number.
	 */
	public void callback(Activity activity, int requestCode, int resultCode, Intent data)
			throws Exception {
		Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode + ", Activity.RESULT_OK = " + Activity.RESULT_OK);
		if(resultCode == Activity.RESULT_OK){
			// Any exception in here, for example when myAccount is still null or data is null, is
			// caught and printed, so the label may already be updated when the icon step fails.
			try {
				Log.i(TAG, "callback(): name = " + data.getStringExtra("name") + ", icon = " + data.getBooleanExtra("icon", false));
				if(data.hasExtra("name")){
					String name = data.getStringExtra("name");
					nameView.setText(name);
					myAccount.nickname = name;
				}
				if(data.hasExtra("icon")){
					boolean icon = data.getBooleanExtra("icon", false);
					if(icon == true){
						ImageCache.getInstance().loadImage(myAccount.iconURL, iconView, myAccount.phoneNumber);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception {
		// The first parameter is the flag given to execute; a flag matching no branch only reaches
		// super.DataRequest.
		String flag = prames[0].toString();
		if(flag.equals("getmyaccount")){
			try {
				// On any exception null is pushed, which DataResponse turns into a toast.
				myAccount = SmartHomeClient.getAccount();

				pushData(myAccount, "getmyaccount");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "getmyaccount");
			}
		}else if(flag.equals("getgwinfo")){
			try {
				Log.i(TAG, "DataRequest(getgwinfo): SDKConfig.new_sn = " + SDKConfig.new_sn + ", SDKConfig.sn = " + SDKConfig.sn + ", SDKConfig.phoneNumber = " + SDKConfig.phoneNumber);
				// Without a serial or phone number no server call is made and null is pushed,
				// giving the generic failure prompt.
				if(TextUtils.isEmpty(SDKConfig.sn) || TextUtils.isEmpty(SDKConfig.phoneNumber)){
					pushData(null, "getgwinfo");
					return;
				}
				// The pair check must succeed with code 0 before gateway info is fetched; a null
				// or failing ResponseData is pushed as it is so DataResponse can read its
				// errorCode.
				ResponseData responseData = SmartHomeClient.getPairInfo(SDKConfig.sn, SDKConfig.phoneNumber);
				Log.i(TAG, "DataRequest(getgwinfo): getPairInfo responseData = " + responseData);
				if(responseData == null || responseData.code != 0){
					pushData(responseData, "getgwinfo");
					return;
				}
				GateWayInfo gwInfo = SmartHomeClient.getGateWayInfo();
				Log.i(TAG, "DataRequest(getgwinfo): getGateWayInfo gwInfo = " + gwInfo);

				pushData(gwInfo, "getgwinfo");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "getgwinfo");
			}
		} else if(flag.equals("logout")) {
			try {
				SmartHomeClient.logout();

				pushData(null, "logout");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "logout");
			}
		} else if(flag.equals("version")){
			// Defaults to false, so a failed check, a thrown exception or a null upgrade all
			// report no new version.
			boolean isNewVersion = false;
			try {
				UpgradeInfo upgrade = SmartHomeHelper.checkUpgrade();
				Log.i(TAG, "DataRequest(getgwinfo): upgrade = " + upgrade);
				// A new version needs all three: code 0, flag true and a non-empty downloadURL.
				if(upgrade.code == 0 && upgrade.flag == true && !TextUtils.isEmpty(upgrade.downloadURL)){
					isNewVersion = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "DataRequest(getgwinfo): e = ", e);
			}
			pushData(isNewVersion, "version");
		}

		// Reached after every branch except the two early returns in the getgwinfo branch, which
		// skip this call.
		super.DataRequest(prames);
	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception {
		if(flag.equals("getmyaccount")){
			// A null account, from the failure path in DataRequest, shows a toast and returns,
			// leaving the name and icon views unchanged.
			Account account = (Account) result;
			if(account == null){
				ToastUtil.showToast(getActivity(), "获取本机信息失败！");
				return;
			}
			Log.i(TAG, "DataRequest(getmyaccount): nickname = " + account.nickname + ", phoneNumber = " + account.phoneNumber + ", account.iconURL" + account.iconURL);
			nameView.setText(account.nickname);

			ImageCache.getInstance().loadImage(account.iconURL, iconView, account.phoneNumber);
		}else if(flag.equals("getgwinfo")){
			try {
				// Cancelled before anything else so the waiting dialog closes on every outcome; it
				// was created in onClick right before execute("getgwinfo").
				waitingDialog.cancel();
				Log.i(TAG, "DataResponse(gwInfo): result = " + result);
				// The result is null, a GateWayInfo or a ResponseData from a failed pair check,
				// and each case is handled below.
				if(result == null){
					String msg = getActivity().getString(R.string.fail_get_gwinfo);
					DialogUtil.showPromptDialog(getActivity(), msg, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Dialog dialog = (Dialog) v.getTag();
							dialog.cancel();
						}
					});
				} else if(result instanceof GateWayInfo) {
					Log.i(TAG, "DataResponse(gwInfo): result instanceof GateWayInfo");
					GateWayInfo gwInfo = (GateWayInfo)result;
					Log.i(TAG, "DataResponse(gwInfo): gwInfo = " + gwInfo);
					// Code 0 opens GWPage with the info; otherwise the prompt uses gwInfo.message
					// when non-empty, or the fail_get_gwinfo string.
					if(gwInfo != null && gwInfo.code == 0){
						GWPage.getInstance().load(gwInfo);
					}else{
						String msg = getActivity().getString(R.string.fail_get_gwinfo);
						if(gwInfo != null && !TextUtils.isEmpty(gwInfo.message)){
							msg = gwInfo.message;
						}
						DialogUtil.showPromptDialog(getActivity(), msg, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Dialog dialog = (Dialog) v.getTag();
								dialog.cancel();
							}
						});
					}
				} else if(result instanceof ResponseData) {
					Log.i(TAG, "DataResponse(gwInfo): result instanceof ResponseData");
					ResponseData data = (ResponseData)result;
					String msg = getActivity().getString(R.string.fail_get_gwinfo);
					if(data != null) {
						// For errorCode C_DEV_007 the prompt shows data.message, or
						// no_family_member if that is empty, and its button opens GWAddPage; the
						// return skips the generic prompt below.
						if(!TextUtils.isEmpty(data.errorCode) && data.errorCode.equals("C_DEV_007")){
							if(!TextUtils.isEmpty(data.message)) {
								msg = data.message;
							} else {
								msg = getActivity().getString(R.string.no_family_member);
							}

							DialogUtil.showPromptDialog(getActivity(), msg, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Dialog dialog = (Dialog) v.getTag();
									dialog.cancel();
									try {
										GWAddPage.getInstance().load(null);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							return;
						}

						// For any other error the server message replaces the default
						// fail_get_gwinfo text when it is non-empty.
						if(!TextUtils.isEmpty(data.message)) {
							msg = data.message;
						}
					}
					DialogUtil.showPromptDialog(getActivity(), msg, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Dialog dialog = (Dialog) v.getTag();
							dialog.cancel();
						}
					});
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		} else if(flag.equals("logout")){
			// Both logout paths in DataRequest push null, so the login flag is cleared and
			// MainActivity.logout runs even when SmartHomeClient.logout threw.
			if(MainActivity.getInstance().isLogin){
				MainActivity.getInstance().isLogin = false;
			}
			MainActivity.getInstance().logout();
		} else if(flag.equals("version")){
			// The badge is only made visible here; a false result leaves its visibility as the
			// layout or an earlier load set it.
			boolean isNewVersion = (boolean) result;
			if(isNewVersion) {
				if(null != tvNewVersion) {
					tvNewVersion.setVisibility(isNewVersion ? View.VISIBLE : View.GONE);
				}
			}
		}
		// The early returns in the getmyaccount and C_DEV_007 cases skip this call.
		super.DataResponse(result, flag);
	}

	@Override
	public void onClick(View v) {
		// The icon and name open AccountPage with myAccount, which may still be null if the
		// account request has not finished or failed.
		if(v.getId() == R.id.my_icon || v.getId() == R.id.my_name){
			try {
				AccountPage.getInstance().load(myAccount);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.my_item_family){
			try {
				// Most items first check hasNetwork and open InvalidNetworkPage instead; the
				// icon/name, setting, logout and blank items skip this check.
				if(!MainActivity.getInstance().hasNetwork){
					InvalidNetworkPage.getInstance().load(null);
					return;
				}
				FamilyPage.getInstance().load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.my_item_gw){
			try {
				Log.i(TAG, "onClick(R.id.my_item_gw): ");
				if(!MainActivity.getInstance().hasNetwork){
					InvalidNetworkPage.getInstance().load(null);
					return;
				}
				// With no gateway serial, the gateway item goes straight to GWAddPage. The
				// authorize and my_item_torvivex items show the no_family_member prompt instead.
				if(TextUtils.isEmpty(SDKConfig.sn)){
					GWAddPage.getInstance().load(null);
					return;
				}
				// Stored in the field so DataResponse can cancel it once the getgwinfo result
				// arrives.
				waitingDialog = DialogUtil.showWaitingDialog(getActivity());
				execute("getgwinfo");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.my_item_authorize){
			try {
				if(!MainActivity.getInstance().hasNetwork){
					InvalidNetworkPage.getInstance().load(null);
					return;
				}
				// Authorization needs a gateway serial; without one a prompt is shown and
				// AuthorizePage is not opened.
				if(TextUtils.isEmpty(SDKConfig.sn)){
					String msg = getActivity().getString(R.string.no_family_member);
					DialogUtil.showPromptDialog(getActivity(), msg, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Dialog dialog = (Dialog) v.getTag();
							dialog.cancel();
						}
					});
					return;
				}
				AuthorizePage.getInstance().load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.my_item_torvivex){
			try {
				if(!MainActivity.getInstance().hasNetwork){
					InvalidNetworkPage.getInstance().load(null);
					return;
				}
				// Same serial check as the authorize item, guarding TorvivexPage.
				if(TextUtils.isEmpty(SDKConfig.sn)){
					String msg = getActivity().getString(R.string.no_family_member);
					DialogUtil.showPromptDialog(getActivity(), msg, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Dialog dialog = (Dialog) v.getTag();
							dialog.cancel();
						}
					});
					return;
				}
				TorvivexPage.getInstance().load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.my_item_suggest){
			try {
				if(!MainActivity.getInstance().hasNetwork){
					InvalidNetworkPage.getInstance().load(null);
					return;
				}
				FeedbackPage.getInstance().load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.my_item_setting){
			try {
				SettingPage.getInstance().load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.my_item_version){
			try {
				if(!MainActivity.getInstance().hasNetwork){
					InvalidNetworkPage.getInstance().load(null);
					return;
				}
				// Records the tap with OutputClicksUtil before asking the activity's update
				// manager to check for updates.
				OutputClicksUtil.doAction("检查更新", "");

				((MainActivity) getActivity()).mUpdateManager.checkUpdateInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.my_logout){
			// Kept in the dialog field because the anonymous button listeners cancel it through
			// that field; the confirm button starts the logout request and the other button only
			// closes the dialog.
			dialog = DialogUtil.showConfirmDialog(getActivity(),
					getActivity().getString(R.string.logout), getActivity()
							.getString(R.string.confirm_logout),
					getActivity().getString(R.string.confirm_exit),
					getActivity().getString(R.string.think_again),
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.cancel();
							execute("logout");
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.cancel();
						}
					}, null);
		}else if(v.getId() == R.id.my_blank){
			// ten quick taps on the blank area open the log output page
			long ms = msPrevClickBlank;
			// Math.abs also treats a clock that moved backwards by under a second as a quick tap.
			msPrevClickBlank = System.currentTimeMillis();
			// A tap within 1000 ms of the previous one adds one; a slower tap resets the count to
			// 0.
			if(Math.abs(msPrevClickBlank - ms) < 1000){
				clickBlankCount++;
			}else{
				clickBlankCount = 0;
			}
			// Example: tapping every 300 ms, the first tap sets the count to 0, so the page opens
			// on the eleventh tap; the count is not reset afterwards, so each further quick tap
			// opens it again.
			if(clickBlankCount >= 10){
				try {
					OutputLogcatPage.getInstance().load(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
