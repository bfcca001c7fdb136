/*
 * Walks the user through finding a gateway on the local network and binding the account to it.
 * OnLoadpage clears SDKConfig.gw_host and new_sn, then a Handler polls gw_host every 2 s up to ten
 * times. If a host appears, discovery is closed and a check-code dialog opens; otherwise a retry
 * panel is shown. Each background step goes through execute, runs in DataRequest under a string
 * flag, and comes back to DataResponse under the same flag via pushData: getGWSN fills new_sn and
 * shows the success panel, makepair binds it, and syncCloud then restarts MQ or asks for an app
 * restart.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.BindInfo;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.SNInfo;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.discover.DiscoverGatewayThread;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.DeviceCache;
import com.torvivex.smarthomemobile.cache.SceneCache;

public class GWSearchPage extends FloatPage implements OnClickListener {
	private String TAG = GWSearchPage.class.getSimpleName();
	/**
	 * One instance is reused across loads, so view and counter fields survive between visits;
	 * OnLoadpage reassigns or resets the ones the flow depends on.
	 */
	private static GWSearchPage instancePage;
	private View vSearching;
	private View vSearchResult;
	private View vSearchSuccess;
	private AbstractPage previousPage;
	/**
	 * True only while this page has closed gateway discovery; close() and the makepair response
	 * use it to start discovery again.
	 */
	private boolean isStopDiscover = false; 

	private static final int HANDLE_EVENT_SEARCH = 0x1;
	private static final int TIME_EVENT_SEARCH = 2*1000;
	/**
	 * With the 2 s interval, ten ticks bound the search to about 20 s after load or retry before
	 * the not-found panel appears.
	 */
	private final int SEARCH_COUNT = 10;
	private int searchIndex;
	private SelvemexDialog waitingDialog;
	private SelvemexDialog dialog;
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that constructs
	 * the page, and the view changes in handleMessage run there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case HANDLE_EVENT_SEARCH:
					Log.i(TAG, "handleMessage(HANDLE_EVENT_SEARCH): SDKConfig.sn = " + SDKConfig.sn 
							+ ", SDKConfig.new_sn = " + SDKConfig.new_sn +", searchIndex = " + searchIndex);
					// The counter is bumped before the check, so the tenth tick (searchIndex 10)
					// ends polling even if gw_host is still empty.
					searchIndex++;
					// Keeps polling while below the limit and no host has been found; e.g. tick 3
					// with an empty host schedules tick 4 two seconds later.
					if(searchIndex < SEARCH_COUNT && TextUtils.isEmpty(SDKConfig.gw_host)){
						handler.sendEmptyMessageDelayed(HANDLE_EVENT_SEARCH, TIME_EVENT_SEARCH);
						return;
					}
					// Reached either when the limit is hit or as soon as a host is found; an empty
					// host here means the search timed out.
					if(TextUtils.isEmpty(SDKConfig.gw_host)){//timeout, search result is null
						vSearching.setVisibility(View.GONE);
						vSearchResult.setVisibility(View.VISIBLE);
						vSearchSuccess.setVisibility(View.GONE);
					}else{
						//先暂停，不加入网关
						try {
							DiscoverGatewayThread.getInstance().closeAll();
							// Recorded so close() knows to restart discovery if the user leaves
							// before binding.
							isStopDiscover = true;
						} catch (Exception e) {
							Log.e(TAG, "DataResponse(getGWSN): e = ", e);
						}
						showCheckCodeDialog();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};

	public static GWSearchPage getInstance() {
		if (GWSearchPage.instancePage == null) {
			GWSearchPage.instancePage = new GWSearchPage();
		}

		return GWSearchPage.instancePage;
	}

	private GWSearchPage() {

	}

	@Override
	public void ConfigurationChanged(int flag) {

	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception {
		// Remembered so close() can hand currentPage back to whatever page was showing before this
		// one.
		this.previousPage = currentPage;
		GWSearchPage.currentPage = this;

		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.gw_search, null);
		activity.addView(v);
		
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_title_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_body));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_icon1));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_hint1));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_searching_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_icon2));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_hint2));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_progress));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_result));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_result_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_result_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_result_hint));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_result_hint1));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_result_hint2));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_result_btn));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_success));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_success_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_success_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_success_hint));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_success_sn));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_success_hint1));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwsearch_success_btn));
		
		// After scaling, the progress view's height is forced to equal its width so it stays
		// square.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.findViewById(R.id.gwsearch_progress).getLayoutParams();
		lp.height = lp.width;
		v.findViewById(R.id.gwsearch_progress).setLayoutParams(lp);
		
		ViewUtil.setBackground(v.findViewById(R.id.gwsearch_result), ViewUtil.getBackGround(Color.WHITE,Base360Util.getCornetRadius(8)));
		ViewUtil.setBackground(v.findViewById(R.id.gwsearch_result_btn), ViewUtil.getBackGround(0xFF6B81E5,Base360Util.getCornetRadius(22)));
		ViewUtil.setBackground(v.findViewById(R.id.gwsearch_success), ViewUtil.getBackGround(Color.WHITE,Base360Util.getCornetRadius(8)));
		ViewUtil.setBackground(v.findViewById(R.id.gwsearch_success_btn), ViewUtil.getBackGround(0xFF6B81E5,Base360Util.getCornetRadius(22)));
		
		
		v.findViewById(R.id.gwsearch_title_back).setOnClickListener(this);
		v.findViewById(R.id.gwsearch_result_btn).setOnClickListener(this);
		v.findViewById(R.id.gwsearch_success_btn).setOnClickListener(this);
		
		vSearching = v.findViewById(R.id.gwsearch_body);
		vSearchResult = v.findViewById(R.id.gwsearch_result);
		vSearchSuccess = v.findViewById(R.id.gwsearch_success);
		// Every load starts on the searching panel, with the result and success panels hidden.
		vSearching.setVisibility(View.VISIBLE);
		vSearchResult.setVisibility(View.GONE);
		vSearchSuccess.setVisibility(View.GONE);
		
		isStopDiscover = false;
		// Cleared before polling so a host or SN left over from an earlier search cannot end this
		// search at once or be bound by mistake.
		SDKConfig.gw_host = null;
		SDKConfig.new_sn = null;
		
		searchIndex = 0;
		// The first check happens 2 s after load, not immediately.
		handler.sendEmptyMessageDelayed(HANDLE_EVENT_SEARCH, TIME_EVENT_SEARCH);
		
		try {
			// A failure to stop the VPN is only logged; the search still runs.
			SmartHomeClient.stopVPN();
		} catch (Exception e) {
			Log.e(TAG, "DataResponse(getGWSN): e = ", e);
		}
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception {
		// prames[0] is the flag that selects the request and must be non-null; DataResponse
		// branches on the same string.
		String flag = prames[0].toString();
		
		if(flag.equals("makepair")){
			try {
				Log.i(TAG, "DataRequest(makepair): SDKConfig.new_sn = " + SDKConfig.new_sn + ", SDKConfig.phoneNumber = " + SDKConfig.phoneNumber);
				//如果手机换绑网关，老网关的绑定信息没删，先清除下老网关的绑定信息
				try {
					// The old binding is removed only when both the current SN and phone number
					// are known, and an error here is logged without stopping the new binding.
					if(!TextUtils.isEmpty(SDKConfig.sn) && !TextUtils.isEmpty(SDKConfig.phoneNumber)){
						ResponseData response = SmartHomeClient.deletePair(SDKConfig.sn, SDKConfig.phoneNumber);
						Log.i(TAG, "DataRequest(makepair): deletePair, response = " + response);
					}
				} catch (Exception e) {
					Log.e(TAG, "DataRequest(makepair): deletePair, e = ", e);
				}
				//绑定新网关
				ResponseData response = SmartHomeClient.makePair(SDKConfig.new_sn);
				pushData(response, "makepair");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				// Any failure is passed on as null, which DataResponse treats as a failed bind.
				pushData(null, "makepair");
			}
		}else if(flag.equals("syncCloud")){
			try {
				BindInfo bindInfo = SmartHomeHelper.syncCloud();
				pushData(bindInfo, "syncCloud");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "syncCloud");
			}
		}else if(flag.equals("getGWSN")){
			try {
				// prames[1] is the check code, which onClick has already checked to be 8
				// characters.
				String checkCode = prames[1].toString();
				// Queries the gateway found during discovery, using the host, port and URL held in
				// SDKConfig.
				SNInfo snInfo = SmartHomeHelper.getGWSNInfo(SDKConfig.gw_host, SDKConfig.gw_port, checkCode, SDKConfig.gw_psurl);
				Log.i(TAG,"DataRequest(getGWSN): snInfo = " + snInfo);
				pushData(snInfo, "getGWSN");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "getGWSN");
			}
		}
	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception {
		if(flag.equals("makepair")){
			try {
				ResponseData response = (ResponseData) result;
				Log.i(TAG, "DataResponse(makepair): response = "+ response);
				// waitingDialog was shown by the bind button just before execute("makepair").
				waitingDialog.cancel();
				
				// Only a non-null response with code 0 counts as success; null from a failed
				// request goes to the failure branch.
				if(response != null && response.code == 0){
					Log.i(TAG, "DataResponse(makepair): SDKConfig.sn = " + SDKConfig.sn + " ,SDKConfig.new_sn = " + SDKConfig.new_sn );
					// The new gateway becomes the current one, and the prompt's OK handler returns
					// it to the caller as the "changegw" extra with RESULT_OK.
					SDKConfig.sn = SDKConfig.new_sn;
					
					String msg = floatActivity.getString(R.string.bind_success);
					DialogUtil.showPromptDialog(floatActivity, msg, new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Dialog dialog = (Dialog) v.getTag();
							dialog.cancel();
							try {
								Intent intent = new Intent();
								intent.putExtra("changegw", SDKConfig.sn);
								floatActivity.setResult(Activity.RESULT_OK, intent);
								floatActivity.exit();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					//清除老绑定信息
					SmartHomeClient.deletePairByOther();
					try {
						SmartHomeClient.stopVPN();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					//绑定新网关后清除页面数据 deviceCache, sceneCache
					SceneCache.getInstance().clear();
					DeviceCache.getInstance().clear();
					
					execute("syncCloud");
				}else{
					String msg = floatActivity.getString(R.string.bind_failed);
					if(response != null && !TextUtils.isEmpty(response.message)){
						// A server message is appended in parentheses, e.g. the bind_failed text
						// followed by "(" + response.message + ")".
						msg = String.format("%s(%s)", msg, response.message);
					}
					DialogUtil.showPromptDialog(floatActivity, msg, new OnClickListener() {
						@Override
						public void onClick(View v) {
							Dialog dialog = (Dialog) v.getTag();
							dialog.cancel();
							try {
								floatActivity.exit();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
				// Discovery is restarted after both success and failure, and the flag is cleared
				// so close() does not start it a second time.
				DiscoverGatewayThread.getInstance().start();
				isStopDiscover = false;
			} catch (Exception e) {
				Log.e(TAG, "DataResponse(makepair): e = ", e);
			}
		}else if(flag.equals("syncCloud")){
			BindInfo bindInfo = (BindInfo) result;
			// Sync counts as successful only if bindInfo is non-null and its syncCloudFlag is set;
			// null from a failed request leaves it false.
			boolean isSyncSuc = false;//同步信息是否成功
			if(bindInfo != null){
				try {
					if(bindInfo.syncCloudFlag){
						isSyncSuc = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			//绑定新网关后，重启MQ连接: once the sync saved the new binding, which MQ reloads
			if(isSyncSuc){
				MainActivity.getInstance().cmdSmartHomeService("restart_mq");
			}
			if(!isSyncSuc){//同步信息不成功，退出重进一次app刷新一次
				String msg = floatActivity.getString(R.string.need_restart_app);
				DialogUtil.showPromptDialog(floatActivity, msg, new OnClickListener() {
					@Override
					public void onClick(View v) {
						Dialog dialog = (Dialog) v.getTag();
						dialog.cancel();
						floatActivity.exit();
						// MainActivity is finished and started again so the app reloads its data
						// from scratch after a failed sync.
						MainActivity.getInstance().finish();
						floatActivity.startActivity(new Intent(floatActivity, MainActivity.class));
					}
				});
			}
		}else if(flag.equals("getGWSN")){
			// waitingDialog was shown by the check-code OK button before execute("getGWSN").
			waitingDialog.cancel();
			SNInfo snInfo = (SNInfo) result;
			// Success needs a non-null result, code 0 and a non-empty SN; anything else shows an
			// error and leaves the check-code dialog open for another try.
			if(snInfo != null && snInfo.code==0 && !TextUtils.isEmpty(snInfo.sn)){
				SDKConfig.new_sn = snInfo.sn;
				
				if(TextUtils.isEmpty(SDKConfig.new_sn)){
					vSearching.setVisibility(View.GONE);
					vSearchResult.setVisibility(View.VISIBLE);
					vSearchSuccess.setVisibility(View.GONE);
				}else{
					// Closes the check-code dialog only after a valid SN, then switches the title
					// and shows the SN on the success panel.
					dialog.cancel();

					TextView tvTitle = (TextView) floatActivity.findViewById(R.id.gwsearch_title_text);
					if(tvTitle != null) tvTitle.setText(R.string.add_gw);
					TextView tvSN = (TextView) vSearchSuccess.findViewById(R.id.gwsearch_success_sn);
					if(tvSN != null) tvSN.setText("SN: "+SDKConfig.new_sn);
					
					vSearching.setVisibility(View.GONE);
					vSearchResult.setVisibility(View.GONE);
					vSearchSuccess.setVisibility(View.VISIBLE);
				}
			}else{
				// The generic check-code error is used when there is no server message; with a
				// message, errorCode G_BASE_002 picks the sn_dismatch text, and any other code
				// shows the server message as is.
				String msg = floatActivity.getString(R.string.checkcode_error);
				if(snInfo != null && !TextUtils.isEmpty(snInfo.message)){
					if(!TextUtils.isEmpty(snInfo.errorCode) && snInfo.errorCode.equals("G_BASE_002")){//请求的SN与设备的SN不匹配
						msg = floatActivity.getString(R.string.sn_dismatch);
					}else{
						msg = snInfo.message;
					}
				}
				DialogUtil.showPromptDialog(floatActivity, msg, new OnClickListener() {
					@Override
					public void onClick(View v) {
						Dialog dialog = (Dialog) v.getTag();
						dialog.cancel();
					}
				});
			}
		}
	}

	@Override
	public void onReceive(int flag, Object data) {

	}

	@Override
	public void onClick(View v) {
		// Back closes this page and opens GWAddPage.
		if(v.getId() == R.id.gwsearch_title_back){//返回
			floatActivity.exit();
			try {
				GWAddPage.getInstance().load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(v.getId() == R.id.gwsearch_result_btn){//重新搜索查询
			vSearching.setVisibility(View.VISIBLE);
			vSearchResult.setVisibility(View.GONE);
			vSearchSuccess.setVisibility(View.GONE);
			
			// Restarting at zero gives another ten ticks (about 20 s); gw_host is not reset here
			// because this panel only appears when it is empty.
			searchIndex = 0;
			handler.sendEmptyMessageDelayed(HANDLE_EVENT_SEARCH, TIME_EVENT_SEARCH);
		}else if(v.getId() == R.id.gwsearch_success_btn){//绑定网关
			// The waiting dialog is kept in the field so the makepair response can cancel it.
			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			execute("makepair");
		}else if(v.getId() == R.id.dialog_checkcode_ok){
			// The OK button's tag is the code field, set in showCheckCodeDialog.
			EditText et = (EditText) v.getTag();
			String checkCode = et.getText().toString();
			// The code must be exactly 8 characters; e.g. "1234567" shows a toast and sends
			// nothing.
			if(TextUtils.isEmpty(checkCode) || checkCode.length() != 8){
				ToastUtil.showToast(floatActivity, R.string.pls_input_checkcode);
				return;
			}
			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			execute("getGWSN", checkCode);
		}else if(v.getId() == R.id.dialog_checkcode_exit){
			// Only the confirm button gets a listener; it closes the confirm dialog and the
			// check-code dialog, then exits the page.
			DialogUtil.showConfirmDialog(floatActivity, null, floatActivity.getString(R.string.confirm_stop_search),
					floatActivity.getString(R.string.btn_ok), floatActivity.getString(R.string.think_again),new OnClickListener() {
				@Override
				public void onClick(View v) {
					Dialog d = (Dialog) v.getTag();
					d.cancel();
					dialog.cancel();
					floatActivity.exit();
				}
			}, null, null);
		}
	}

	@Override
	public void close() throws Exception {
		Log.i(TAG,"close(): previousPage = " + previousPage);
		// Pending poll messages are removed so the handler cannot change this page's views after
		// it closes.
		handler.removeMessages(HANDLE_EVENT_SEARCH);
		// Restores the page that was current before OnLoadpage replaced it.
		AbstractPage.currentPage = previousPage;
		
		try {
			Log.i(TAG, "close(): isStopDiscover = " + isStopDiscover);
			// Discovery is restarted only if this page stopped it and no makepair response has
			// restarted it yet.
			if(isStopDiscover){
				DiscoverGatewayThread.getInstance().start();
				isStopDiscover = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void showCheckCodeDialog(){
		try{
			// Configures the inflated dialog layout; back and outside taps are turned off, so only
			// the OK and exit buttons (both routed to onClick) can close it.
			DialogCall call = new DialogCall() {
				
				@Override
				public void call(Dialog dialog) {
					try {
						dialog.setCancelable(false);
						dialog.setCanceledOnTouchOutside(false);
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_checkcode));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_checkcode_exit));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_checkcode_title));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_checkcode_message));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_checkcode_layout));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_checkcode_text));
						Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_checkcode_ok));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_checkcode), ViewUtil.getBackGround(Color.WHITE,Base360Util.getCornetRadius(8)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_checkcode_text), ViewUtil.getBackGround(Color.WHITE,0xFFA5A8BD,15,Base360Util.getWidth(1)));
						ViewUtil.setBackground(dialog.findViewById(R.id.dialog_checkcode_ok), ViewUtil.getBackGround(0xFF6B81E5,Base360Util.getCornetRadius(22)));
						
						// Attaching the code field as the OK button's tag lets onClick read the
						// entered code without keeping a field.
						dialog.findViewById(R.id.dialog_checkcode_ok).setTag(dialog.findViewById(R.id.dialog_checkcode_text));
						dialog.findViewById(R.id.dialog_checkcode_ok).setOnClickListener(GWSearchPage.this);
						dialog.findViewById(R.id.dialog_checkcode_exit).setOnClickListener(GWSearchPage.this);
					} catch (Exception e) {
						Log.e(TAG,"",e);
						ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), e);
					}
				}
			};
			// Stored in the dialog field so the getGWSN success branch and the exit confirm can
			// cancel it.
			dialog = new SelvemexDialog(floatActivity, R.layout.dialog_checkcode, call);
			dialog.setGravityDirection(Gravity.CENTER);
			// Sized to the full screen, with the content centred.
			dialog.setWidth(BaseUtil.getScreenWidth(false));
			dialog.setHeight(BaseUtil.getScreenHeight(false));
			dialog.show();
		}catch(Exception e){
			Log.e(TAG, "showCheckCodeDialog", e);
		}
	}

}
