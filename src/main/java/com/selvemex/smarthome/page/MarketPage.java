/*
 * Shows a pull-to-refresh grid of market tiles, two per row, and opens a tapped tile in LCWebPage.
 * load builds the view and starts the "getmarkets" request. It also fills the grid from a JSON
 * string cached under "marketlist". DataRequest fetches and parses the list, and DataResponse,
 * branching on the same flag string, rebuilds the grid or shows the retry layout. A tile inserted
 * at the front of the grid and a header row both open a service URL built from the encrypted phone
 * number.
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

import com.selvemex.android.util.AesUtils;
import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.EncryptPhone;
import com.selvemex.smarthome.bean.Market;
import com.selvemex.smarthome.bean.MarketList;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthomemobile.util.StatictisUtil;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.ImageCache;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketPage extends AbstractPage implements View.OnClickListener {

	/**
	 * Single shared page, created lazily by getInstance; load rebinds every view field each time
	 * it runs.
	 */
	private static MarketPage pageinstance = null;

	/**
	 * Banner shown only while MainActivity reports no network; see updateFault.
	 */
	private RelativeLayout ivFault;

	private PullToRefreshLayout vPullToRefreshLayout;

	private LinearLayout vMarketList;
	private List<Market> mMarketList;

	private View vLoading;
	private View vLoadFail;

	private SelvemexDialog waitingDialog;

	/**
	 * Two %s slots: the encrypted phone and the customer code; each caller here passes an empty
	 * string for the customer code.
	 */
	private static final String FMT_SERVICE_URL = "https://portal.example/wap/smartHomeBind.action?phone=%s&custCode=%s";

	private MarketPage() {
	}

	public static MarketPage getInstance() {
		if (pageinstance == null) {
			pageinstance = new MarketPage();
		}
		return pageinstance;
	}

	@Override
	public void load(Object data) throws Exception {
		currentPage = this;
		// 第一层的外框
		RelativeLayout.LayoutParams LP_FW = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout vg = (RelativeLayout) getActivity().findViewById(R.id.mainbody);
		// Clears whatever page was in the shared main body before inflating this one into it.
		vg.removeAllViews();
		View v = getActivity().getLayoutInflater().inflate(R.layout.market, null);
		vg.addView(v, LP_FW);

		// Each Base360Util call rescales one view's layout params before the page is shown; the
		// same is done below for the fault, loading and failure layouts.
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_title_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_title_service));

		// 故障
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_fault));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_fault_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_fault_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_fault_right));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_item_torvivex));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_item_torvivex_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_item_torvivex_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_item_torvivex_arrow));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_body));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_scroll));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_div));

		// loading
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_loading_layout));

		// fail retake
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_fail_layout));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_fail_body));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_fail_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.market_fail_ok));

		vMarketList = (LinearLayout) v.findViewById(R.id.market_div);
		vLoading = v.findViewById(R.id.market_loading_layout);
		vLoadFail = v.findViewById(R.id.market_fail_layout);
		ViewUtil.setBackground(v.findViewById(R.id.market_fail_ok),
				ViewUtil.getBackGround(0xff6b81e5, Base360Util.getCornetRadius(22)));
		// Both clicks go to onClick, which tells them apart by view id.
		v.findViewById(R.id.market_item_torvivex).setOnClickListener(this);
		v.findViewById(R.id.market_fail_ok).setOnClickListener(this);

		ivFault = (RelativeLayout) v.findViewById(R.id.market_fault);
		// The right-hand part of the fault banner switches to InvalidNetworkPage; a failure there
		// is only printed.
		v.findViewById(R.id.market_fault_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					InvalidNetworkPage.getInstance().load(null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		vPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.market_pulltorefresh);
		// Only pull-down refresh is used, so loadMore is left empty.
		vPullToRefreshLayout.setCanLoadMore(false);
		vPullToRefreshLayout.setRefreshListener(new BaseRefreshListener() {

			@Override
			public void refresh() {
				// A pull refresh calls execute directly and skips showLoading; DataResponse still
				// calls finishRefresh for it.
				execute("getmarkets");
			}

			@Override
			public void loadMore() {
            }

        });
		
		// The cache below is read after the request is started; if the response then carries no
		// list while the grid holds cached tiles, DataResponse keeps them instead of showing the
		// failure layout.
		requestData();
		updateFault();

		//检查本地缓存
		String cacheMarketList = SettingUtil.getString(getActivity(), "marketlist");
		if (!TextUtils.isEmpty(cacheMarketList)) {
			// A cached string that parseMarkets turns into null is ignored and the grid stays
			// empty.
			MarketList lst = SmartHomeClient.parseMarkets(cacheMarketList);
			if (lst != null) {
				updateMarkets(lst.lst);
			}
		}
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception {

		// prames[0] is the flag given to execute; only "getmarkets" and "encrypt" are handled, and
		// any other flag pushes nothing back.
		String flag = prames[0].toString();
		if (flag.equals("getmarkets")) {
			MarketList lst = null;
			try {

				ResponseData responseData = SmartHomeClient.getMarkets(0, 0);
				if (responseData != null) {

					// Only a code-0 body is parsed and written to the cache that load reads; any
					// other code leaves lst null, which DataResponse treats like a failure.
					if (responseData.code == 0) {
						lst = SmartHomeClient.parseMarkets((String) responseData.obj);

						//缓存到本地
						SettingUtil.putString(getActivity(), "marketlist", (String) responseData.obj);
					}
				}

				pushData(lst, "getmarkets");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				// An exception still pushes null under the same flag so DataResponse can stop the
				// loading view and the refresh spinner.
				pushData(null, "getmarkets");
			}
		} else if (flag.equals("encrypt")) {
			try {
				EncryptPhone ep = SmartHomeClient.getEncryptPhone();
				pushData(ep, "encrypt");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "encrypt");
			}
		}
	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception {
		if (flag.equals("getmarkets")) {
			try {
				// Loading and the refresh spinner stop for every result, including null.
				hideLoading();
				vPullToRefreshLayout.finishRefresh();
				MarketList lst = (MarketList) result;
				Log.i(TAG, "DataResponse(getmarkets): lst = " + lst);
				if (lst != null) {
					// A parsed list with a non-zero code changes nothing on screen: the grid keeps
					// its tiles and no failure layout appears.
					if (lst.code == 0) {
						updateMarkets(lst.lst);
						 StatictisUtil.submitStatistics("jd");
					} 
				} else if (vMarketList.getChildCount() == 0) {
					// nothing to show: the failure layout offers the retry
					vLoadFail.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		} else if (flag.equals("encrypt")) {
			EncryptPhone ep = (EncryptPhone) result;
			Log.i(TAG, "DataResponse(encrypt): ep = " + ep);
			waitingDialog.cancel();
			waitingDialog = null;
			if (ep != null) {
				// Needs code 0 and a non-empty encryptStr; otherwise, as for a null result, only a
				// load_failed toast is shown.
				if (ep.code == 0 && !TextUtils.isEmpty(ep.encryptStr)) {
					try {
						// The customer code is left empty, so the URL ends with "custCode=".
						String url = String.format(FMT_SERVICE_URL, ep.encryptStr, "");
						Log.i(TAG, "DataResponse(encrypt): url = " + url);
						Map map = new HashMap();
						map.put("title", getActivity().getString(R.string.market_service));
						map.put("url", url);
						LCWebPage.getInstance().load(map);
						StatictisUtil.submitStatistics("gh");
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					ToastUtil.showToast(getActivity(), R.string.load_failed);
				}
			} else {
				ToastUtil.showToast(getActivity(), R.string.load_failed);
			}
		}
	}

	@Override
	public void close() throws Exception {
		Log.i(TAG, "close(): ");
	}

	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick(): v = " + v);
		// Retry hides the failure layout and repeats the full request, loading view included.
		if (v.getId() == R.id.market_fail_ok) {
			vLoadFail.setVisibility(View.GONE);
			requestData();
		} else if (v.getId() == R.id.market_item_torvivex) {
			try {
				// The header row encrypts the phone number locally with AesUtils instead of using
				// the "encrypt" request, then opens the service page.
				String encryptMobile = AesUtils.encrypt(SDKConfig.phoneNumber, "<AES_KEY>");
				Log.i(TAG, "onClick(): encryptMobile = " + encryptMobile);
				String url = String.format(FMT_SERVICE_URL, encryptMobile, "");
				Log.i(TAG, "DataResponse(encrypt): url = " + url);
				Map map = new HashMap();
				map.put("title", getActivity().getString(R.string.market_service));
				map.put("url", url);
				LCWebPage.getInstance().load(map);
				StatictisUtil.submitStatistics("gh");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.market_item) {
			try {
				// The Market was attached as this view's tag in updateMarkets.
				Market market = (Market) v.getTag();
				Map map = new HashMap();
				// The tile inserted by updateMarkets is recognised by its localized name and opens
				// the same service page as the header row; every other tile opens its materialUrl
				// under the market title.
				if (!TextUtils.isEmpty(market.goodsName)
						&& market.goodsName.equals(getActivity().getString(R.string.palm_business_hall))) {

					String encryptMobile = AesUtils.encrypt(SDKConfig.phoneNumber, "<AES_KEY>");
					Log.i(TAG, "onClick(): encryptMobile = " + encryptMobile);
					String url = String.format(FMT_SERVICE_URL, encryptMobile, "");
					Log.i(TAG, "DataResponse(encrypt): url = " + url);
					map.put("title", getActivity().getString(R.string.market_service));
					map.put("url", url);
					StatictisUtil.submitStatistics("gh");
				} else {
					map.put("title", getActivity().getString(R.string.market_title));
					map.put("url", market.materialUrl);
				}
				LCWebPage.getInstance().load(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onReceive(final int flag, final Object data) {
		// Flag 0 is only logged, flag 10 rechecks the network state for the fault banner, and
		// other flags are ignored.
		if (flag == 0) {
			Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
		} else if (flag == 10) {
			updateFault();
		}
	}

	@Override
	public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
		Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
	}

	private void updateFault() {
		// ivFault stays null until load has run, so an earlier network event does nothing.
		if (ivFault != null) {
			if (MainActivity.getInstance().hasNetwork) {
				ivFault.setVisibility(View.GONE);
			} else {
				ivFault.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isLoading() {
		return (vLoading != null) && (vLoading.getVisibility() == View.VISIBLE);
	}

	private void showLoading(String msg) {
		if (vLoading != null) {
			vLoading.setVisibility(View.VISIBLE);
			// The page's own loading layout and MainActivity's loading view are shown and hidden
			// together.
			MainActivity.getInstance().showLoadingView(msg);
		}
	}

	private void hideLoading() {
		if (vLoading != null) {
			vLoading.setVisibility(View.GONE);
			MainActivity.getInstance().hideLoadingView();
		}
	}

	public void requestData() {
		Log.i(TAG, "requestData(): ");
		execute("getmarkets");
		// The loading view is turned off again by hideLoading at the start of the "getmarkets"
		// branch of DataResponse.
		showLoading(getActivity().getString(R.string.hard_loading));
	}

	private void updateMarkets(final List<Market> lst) {
		// Clearing first means a null or empty list leaves the grid blank, and the getChildAt(i /
		// 2) lookup below only sees rows added in this pass.
		vMarketList.removeAllViews();
		if (lst == null || lst.size() == 0) {
			return;
		}

		Market m = new Market();
		m.imgUrl = "";
		m.materialUrl = "";
		m.goodsName = getActivity().getString(R.string.palm_business_hall);
		m.unitPrice = 0.0d;
		// The business-hall tile is inserted at index 0 of the given list itself, so the caller's
		// list grows by one.
		lst.add(0, m);

		// two items per row: even index starts a new row layout
		for (int i = 0; i < lst.size(); ++i) {

			Market d = lst.get(i);
			LinearLayout vLayout = null;
			// Example: three markets plus the inserted tile give four items; i=0 inflates row 0,
			// i=1 reuses row 1/2=0, i=2 inflates row 1, i=3 reuses row 3/2=1. An odd count leaves
			// the last row with a single tile.
			if ((i % 2) == 0) {
				View v = getActivity().getLayoutInflater().inflate(R.layout.market_layout, null);
				vMarketList.addView(v);
				Base360Util.setViewLayoutParames(v.findViewById(R.id.market_layout));
				Base360Util.setViewLayoutParames(v.findViewById(R.id.market_layout_space));
				v = v.findViewById(R.id.market_layout);
				vLayout = (LinearLayout) v;
			} else {
				vLayout = (LinearLayout) vMarketList.getChildAt(i / 2).findViewById(R.id.market_layout);
			}

			View vItem = getActivity().getLayoutInflater().inflate(R.layout.market_item, null);
			vLayout.addView(vItem);
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.market_item));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.market_item_icon));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.market_item_title));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.market_item_unit));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.market_item_price));
			Base360Util.setViewLayoutParames(vItem.findViewById(R.id.market_item_space));
			ViewUtil.setBackground(vItem.findViewById(R.id.market_item), ViewUtil.getBackGround(0xffffffff, 15));
			vItem.findViewById(R.id.market_item).setTag(d);
			vItem.findViewById(R.id.market_item).setOnClickListener(this);

			ImageView ivIcon = (ImageView) vItem.findViewById(R.id.market_item_icon);
			TextView tvTitle = (TextView) vItem.findViewById(R.id.market_item_title);
			TextView tvPrice = (TextView) vItem.findViewById(R.id.market_item_price);

			tvTitle.setText(d.goodsName);
			// The inserted tile gets the bundled logo and hides its unit and price; its empty
			// imgUrl would not load an image anyway.
			if (!TextUtils.isEmpty(d.goodsName) && d.goodsName.equals(getActivity().getString(R.string.palm_business_hall))) {
				// 掌厅
				ivIcon.setImageResource(R.drawable.logo_torvivex);
				vItem.findViewById(R.id.market_item_unit).setVisibility(View.GONE);
				tvPrice.setVisibility(View.GONE);
			} else {
				tvPrice.setText(d.unitPrice + "");
				if (!TextUtils.isEmpty(d.imgUrl)) {
					// Other tiles show the raw double price, so 12 is shown as "12.0". The image
					// is loaded only when imgUrl is set, keyed by skuId as text.
					ImageCache.getInstance().loadImage(d.imgUrl, ivIcon, d.skuId + "");
				}
			}
		}
	}

}
