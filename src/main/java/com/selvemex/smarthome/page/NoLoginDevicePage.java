/*
 * Shows a list of smart-home devices read from a gateway, whose host, port, serial and VPN
 * credentials arrive in the page's data map. OnLoadpage builds and scales the view, wires clicks
 * and pull-to-refresh, reads those parameters, and then either shows the no-gateway panel or calls
 * requestData. Requests go out by command name through execute; DataRequest makes the
 * SmartHomeClient call and hands the result, or null on failure, to pushData under the same name,
 * and DataResponse draws rows or the failure panel. Tapping a row opens LCWebPage with the device
 * id as callback; a later callback with that id fetches and redraws just that row. The page is a
 * lazily built singleton, and close restores whichever page was current before it loaded.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.CommUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.Device;
import com.selvemex.smarthome.bean.DeviceList;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoLoginDevicePage extends FloatPage implements View.OnClickListener {
	private String TAG = NoLoginDevicePage.class.getSimpleName();
	
	/**
	 * Built on the first getInstance call and then reused, so fields such as the device list and
	 * connection parameters carry over from one load to the next.
	 */
	private static NoLoginDevicePage pageinstance = null;

	private NoLoginDevicePage() {
	}

	public static NoLoginDevicePage getInstance()
	{
		if(pageinstance == null){
			pageinstance = new NoLoginDevicePage();
		}
		return pageinstance;
	}

	private LinearLayout vDeviceList;
	private View vBlank;
	private View vLoading;
	private View vLoadFail;
	private TextView tvLoadFail;
	private View vNoBindGW;
	private PullToRefreshLayout vPullToRefreshLayout;

	/**
	 * The page that was current when this page loaded; close makes it current again.
	 */
	private  AbstractPage previousPage  ;
	
	@Override
	public void ConfigurationChanged(int orientation) throws Exception {
	}
	
	@Override
	public void OnLoadpage(FloatActivity floatActivity) throws Exception {
		// This must run before currentPage is overwritten on the next line, or the earlier page
		// would be lost and close would restore this page.
		previousPage = this.currentPage;
		this.currentPage = this;
		
		View view = this.floatActivity.getLayoutInflater().inflate(R.layout.nologindevice, null);
		floatActivity.addView(view);

		// Each view listed here gets its layout params scaled by Base360Util; a view added to the
		// layout keeps its raw sizes unless it is also listed.
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_title_div));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_title_back));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_title_text));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_title_add));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_body));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_scroll));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_div));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_blank));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_blank_icon));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_blank_text));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_loading_layout));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_loading_text));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_fail_layout));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_fail_body));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_fail_text));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_fail_ok));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_gw_layout));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_gw_div));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_gw_icon));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_gw_title));
		Base360Util.setViewLayoutParames(view.findViewById(R.id.device_gw_hint));

		// Rounded backgrounds: a white card (radius 8) and a blue button (radius 22) for the
		// failure panel, and a white card (radius 8) for the no-gateway panel.
		ViewUtil.setBackground(view.findViewById(R.id.device_fail_body), ViewUtil.getBackGround(0xffffffff, Base360Util.getCornetRadius(8)));
		ViewUtil.setBackground(view.findViewById(R.id.device_fail_ok), ViewUtil.getBackGround(0xff6b81e5, Base360Util.getCornetRadius(22)));
		ViewUtil.setBackground(view.findViewById(R.id.device_gw_div), ViewUtil.getBackGround(0xffffffff, Base360Util.getCornetRadius(8)));

		view.findViewById(R.id.device_title_back).setOnClickListener(this);
		view.findViewById(R.id.device_fail_ok).setOnClickListener(this);

		// The back button is made visible and the title gets a left margin of
		// Base360Util.getWidth(56) so it sits beside the button.
		view.findViewById(R.id.device_title_back).setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)view.findViewById(R.id.device_title_text).getLayoutParams();
		lp.leftMargin = Base360Util.getWidth(56);
		view.findViewById(R.id.device_title_text).setLayoutParams(lp);

		view.findViewById(R.id.device_title_add).setVisibility(View.GONE);
		view.findViewById(R.id.device_loading_text).setVisibility(View.VISIBLE);
		vDeviceList = (LinearLayout)view.findViewById(R.id.device_div);
		vBlank = view.findViewById(R.id.device_blank);
		vLoading = view.findViewById(R.id.device_loading_layout);
		vLoadFail = view.findViewById(R.id.device_fail_layout);
		tvLoadFail = (TextView)view.findViewById(R.id.device_fail_text);
		vNoBindGW = view.findViewById(R.id.device_gw_layout);
		vPullToRefreshLayout = (PullToRefreshLayout)view.findViewById(R.id.device_pulltorefresh);
		// Only pull-down refresh is used; load-more is turned off and its listener does nothing.
		vPullToRefreshLayout.setCanLoadMore(false);
		vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener() {
			@Override
			public void refresh() {
				requestData();
			}
			@Override
			public void loadMore() {
			}
		});


		{
			// this.data must be a Map holding these keys. Missing string keys leave the fields
			// null, but gw_port is unboxed into an int, so a missing or null port throws
			// NullPointerException here.
			Map<String,Object> map = (Map<String,Object>)this.data;
			vpnusername = (String)map.get("vpnusername");
			vpnpassword = (String)map.get("vpnpassword");
			sn = (String)map.get("sn");
			gw_host = (String)map.get("gw_host");
			gw_port = (Integer)map.get("gw_port");
		}
		
		Log.i(TAG, "OnLoadpage(): vpnusername = " + vpnusername + ", sn = " + sn + ", gw_host = " + gw_host + ", gw_port = " + gw_port);
		// With no gateway serial there is nothing to query, so the no-gateway panel is shown and
		// no request is sent.
		if (TextUtils.isEmpty(sn)) {
			vNoBindGW.setVisibility(View.VISIBLE);
		} else {
			requestData();
		}
	}

	/**
	 * Connection parameters from the data map, used by every gateway request in DataRequest and by
	 * every icon and detail URL built with CommUtil.fmtGWUrl.
	 */
	private String sn;
	private String gw_host;
	private int gw_port;
	private String vpnusername;
	private String vpnpassword;
	/**
	 * The devices currently drawn; set by a successful "getdevices" response and patched entry by
	 * entry by updateDevice.
	 */
	private List<Device> mDeviceList;

	@Override
	protected void DataRequest(Object... prames) throws Exception {
		String cmd = prames[0].toString();
		if (cmd.equals("getdevices")) {
			try {
				DeviceList lst = SmartHomeClient.getDevices(gw_host, gw_port, vpnusername, vpnpassword);
				pushData(lst, "getdevices");
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
				pushData(null, "getdevices");
			}
		} else if (cmd.equals("updatedevice")) {
			try {
				String device_id = prames[1].toString();
				Device d = SmartHomeClient.getDevice(device_id, gw_host, gw_port, vpnusername, vpnpassword);
				pushData(d, "updatedevice");
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
				pushData(null, "updatedevice");
			}
		}
	}

	@Override
	protected void DataResponse(Object object, String cmd) throws Exception {
		if (cmd.equals("getdevices")) {
			try {
				DeviceList lst = (DeviceList)object;
				Log.i(TAG, "DataResponse(getdevices): lst = " + lst);
				// A result counts as success only when it is non-null and its code is 0; null from
				// a failed request and a non-zero code both reach the failure panel.
				if (lst != null && lst.code == 0) {
					hideLoading();
					// mDeviceList is stored together with the rows it describes, and updateDevice
					// relies on its order. The list child at index i shows mDeviceList entry i.
					mDeviceList = lst.lst;
					updateDevices(lst.lst);
				} else {
					hideLoading();
					// close sets vLoadFail to null, so a response that arrives after the page has
					// closed skips the failure panel.
					if (vLoadFail != null) {
						vLoadFail.setVisibility(View.VISIBLE);
						// The gateway's own message is shown when it has one; otherwise a generic
						// load-failed string is used.
						if (lst != null && !TextUtils.isEmpty(lst.message)) {
							tvLoadFail.setText(lst.message);
						} else {
							tvLoadFail.setText(R.string.load_failed_from_gw);
						}
					}
				}
				// Called for both success and failure so the pull-to-refresh indicator always
				// stops after a response.
				vPullToRefreshLayout.finishRefresh();
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
			}
		} else if (cmd.equals("updatedevice")) {
			try {
				Device d = (Device)object;
				Log.i(TAG, "DataResponse(updatedevice): d = " + d);
				// A failed single-device fetch arrives as null and leaves the row as it was.
				if (d != null) {
					updateDevice(d);
				}
			} catch (Exception ex) {
				Log.e(TAG, "", ex);
			}
		}
	}

	@Override
	public void close() throws Exception {
		Log.i(TAG, "close(): previousPage = " + previousPage);

		// Loading and failure views are cleared so that isLoading and any late response see the
		// page as closed.
		this.currentPage = previousPage;
		vLoading = null;
		vLoadFail = null;
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick(): v = " + v);
		if (v.getId() == R.id.device_title_back) {
			floatActivity.exit();
		} else if (v.getId() == R.id.device_fail_ok) {
			// Retry hides the failure panel and sends a fresh full request.
			vLoadFail.setVisibility(View.GONE);
			requestData();
		} else if (v.getId() == R.id.device_item) {
			try {
				// The tag is the Device object that updateDevices attached to this row.
				Device d = (Device)v.getTag();
				Log.i(TAG, "onClick(R.id.device_item): d = " + d);
				if (TextUtils.isEmpty(d.serviceURL)) {
					ToastUtil.showToast(floatActivity, R.string.no_detail_url);
					return;
				}
				// The detail URL is built from the device's serviceURL, its id and the gateway
				// connection parameters.
				String url = CommUtil.fmtGWUrl(d.serviceURL, d.id, gw_host, gw_port, vpnusername, vpnpassword);
				Map<String,Object> map = new HashMap<String,Object>();
				map.put("title", d.name);
				map.put("url", url);
				// The device id is passed as the callback value; it comes back through callback
				// and selects which row to refresh.
				map.put("callback", d.id);
				LCWebPage.getInstance().load(map, floatActivity);
				Log.i(TAG, "onClick(R.id.device_item): call LCWebPage");
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, "onClick(R.id.device_item): e = ", ex);
			}
		}
	}

	@Override
	public void onReceive(int flag, Object data) {
		Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
	}

	@Override
	public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
		Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
		// Single-row updates are skipped while a full list load is showing, since that load
		// redraws every row when its response arrives.
		if (resultCode == Activity.RESULT_OK && data != null && !isLoading()) {
			String callback = data.getStringExtra("callback");
			Log.i(TAG, "callback(): callback = " + callback);
			if (!TextUtils.isEmpty(callback)) {
				// Only a non-empty callback string triggers "updatedevice", with that string as
				// the device id.
				execute("updatedevice", callback);
			}
		}
	}

	/**
	 * The visibility of the loading view serves as the in-progress flag; after close it is null,
	 * so this returns false.
	 */
	private boolean isLoading() {
		return vLoading != null && vLoading.getVisibility() == View.VISIBLE;
	}

	private void showLoading(String msg) {
		if (vLoading != null) {
			vLoading.setVisibility(View.VISIBLE);
		}
	}

	private void hideLoading() {
		if (vLoading != null) {
			vLoading.setVisibility(View.GONE);
		}
	}

	public void requestData() {
		Log.i(TAG, "requestData(): gw_host = " + gw_host);
		String loadingMsg = floatActivity.getString(R.string.reading_device);
		// With no gateway host no request can be built, so the pull indicator is stopped at once
		// instead.
		if (!TextUtils.isEmpty(gw_host)) {
			execute("getdevices");
			// The loading view is shown only when a request was made. The "getdevices" response
			// hides it again.
			showLoading(loadingMsg);
		} else {
			vPullToRefreshLayout.finishRefresh();
		}
	}

	private void updateDevices(List<Device> lst) {
		// The rows are rebuilt from scratch, so child i of vDeviceList always matches entry i of
		// the list passed in.
		vDeviceList.removeAllViews();
		// A null or empty list shows the blank view with no rows.
		if (lst == null || lst.size() == 0) {
			vBlank.setVisibility(View.VISIBLE);
			return;
		}
		vBlank.setVisibility(View.GONE);
		for (int i = 0; i < lst.size(); i++) {
			Device d = lst.get(i);
			View vItem = floatActivity.getLayoutInflater().inflate(R.layout.device_item, null);
			vDeviceList.addView(vItem);
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_bg));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_icon));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_title));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_location));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_status_icon));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_status_text));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_new));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_new_text));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_select));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.device_item_space));

			ViewUtil.setBackground(vItem.findViewById(R.id.device_item_bg), ViewUtil.getBackGround(0xffffffff, 15));
		        ViewUtil.setBackground(vItem.findViewById(R.id.device_item_new_text), ViewUtil.getBackGround(0xffe42c3a, 90));
		        ViewUtil.setBackground(vItem.findViewById(R.id.device_item_select), ViewUtil.getBackGround(0xff6b81e5, 90));

			// Tagging the row with its Device lets onClick recover it without any index lookup.
			vItem.findViewById(R.id.device_item).setTag(d);
			vItem.findViewById(R.id.device_item).setOnClickListener(this);

			ImageView ivIcon = (ImageView)vItem.findViewById(R.id.device_item_icon);
			TextView tvTitle = (TextView)vItem.findViewById(R.id.device_item_title);
			TextView tvLocation = (TextView)vItem.findViewById(R.id.device_item_location);
			View vStatusIcon = vItem.findViewById(R.id.device_item_status_icon);
			TextView tvStatusText = (TextView)vItem.findViewById(R.id.device_item_status_text);

			tvTitle.setText(d.name);
			tvLocation.setText(d.location);
			if (!TextUtils.isEmpty(d.iconURL)) {
				// Rows without an icon URL keep the layout's default image. The cache loads the
				// icon for d.id into this row's ImageView.
				ImageCache.getInstance().loadImage(CommUtil.fmtGWUrl(d.iconURL, gw_host, gw_port, vpnusername, vpnpassword), ivIcon, d.id);
			}

			// Status dot: green with the online label, grey with the offline label.
			if (d.online) {
				ViewUtil.setBackground(vStatusIcon, ViewUtil.getBackGround(0xff3aba7f, 360));
				tvStatusText.setText(R.string.device_online);
			} else {
				ViewUtil.setBackground(vStatusIcon, ViewUtil.getBackGround(0xffa5a8bd, 360));
				tvStatusText.setText(R.string.device_offline);
			}
		}
	}

	/**
	 * Redraws one row in place instead of reloading the whole list. The row is found by a linear
	 * search for a matching id: with ids [a, b, c] and d.id equal to b, index is 1 and child 1 is
	 * redrawn. An unknown id, or no list yet, leaves everything unchanged.
	 */
	private void updateDevice(Device d) {
		if (mDeviceList == null) {
			return;
		}
		int index = -1;
		for (int i = 0; i < mDeviceList.size(); i++) {
			if (mDeviceList.get(i).id.equals(d.id)) {
				index = i;
				break;
			}
		}
		if (index < 0) {
			return;
		}
		View vItem = vDeviceList.getChildAt(index);
		ImageView ivIcon = (ImageView)vItem.findViewById(R.id.device_item_icon);
		TextView tvTitle = (TextView)vItem.findViewById(R.id.device_item_title);
		TextView tvLocation = (TextView)vItem.findViewById(R.id.device_item_location);
		View vStatusIcon = vItem.findViewById(R.id.device_item_status_icon);
		TextView tvStatusText = (TextView)vItem.findViewById(R.id.device_item_status_text);

		tvTitle.setText(d.name);
		tvLocation.setText(d.location);
		if (!TextUtils.isEmpty(d.iconURL)) {
			ImageCache.getInstance().loadImage(CommUtil.fmtGWUrl(d.iconURL, gw_host, gw_port, vpnusername, vpnpassword), ivIcon, d.id);
		}
		if (d.online) {
			ViewUtil.setBackground(vStatusIcon, ViewUtil.getBackGround(0xff3aba7f, 360));
			tvStatusText.setText(R.string.device_online);
		} else {
			ViewUtil.setBackground(vStatusIcon, ViewUtil.getBackGround(0xffa5a8bd, 360));
			tvStatusText.setText(R.string.device_offline);
		}

		// The same Device objects are held by mDeviceList and set as row tags, so copying these
		// fields also updates what a later tap on the row reads.
		mDeviceList.get(index).name = d.name;
		mDeviceList.get(index).location = d.location;
		mDeviceList.get(index).iconURL = d.iconURL;
		mDeviceList.get(index).online = d.online;
		mDeviceList.get(index).appVersion = d.appVersion;
	}
}
