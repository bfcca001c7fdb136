/*
 * Help page shown when a gateway's Wi-Fi backhaul never completes. It offers two ways on: search
 * again on the bind page underneath, or open APHintPage. It records the page under it, so that
 * leaving through the back button or back() can also close a GWBindPage found there. close()
 * restores currentPage.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.selvemex.android.util.Base360Util;
import com.selvemex.app.core.AbstractPage;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class GWNoSearchPage extends FloatPage implements View.OnClickListener {
	
	private String TAG = GWNoSearchPage.class.getSimpleName();
	
	/**
	 * Page that was current at load; close() restores it, and onClick and back() check it for a
	 * GWBindPage.
	 */
	private AbstractPage previousPage;

	private GWNoSearchPage() {
	}

	private static GWNoSearchPage instancePage;

	public static GWNoSearchPage getInstance() {
		if (instancePage == null) {
			instancePage = new GWNoSearchPage();
		}
		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int screenType) {

	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception {
		previousPage = currentPage;
		currentPage = this;

		View v = activity.getLayoutInflater().inflate(R.layout.gwnosearch, null);
		// Layout sizes are then scaled by Base360Util for the title, the hint and both option
		// rows.
		activity.addView(v);

		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_title_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_hint));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_wifi_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_wifi_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_wifi_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_wifi_text));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_wifishanglian_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_wifishanglian_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_wifishanglian_title));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.gwnosearch_wifishanglian_text));

		// Whole option rows are clickable, not just their icons or text.
		v.findViewById(R.id.gwnosearch_title_back).setOnClickListener(this);
		v.findViewById(R.id.gwnosearch_wifi_div).setOnClickListener(this);
		v.findViewById(R.id.gwnosearch_wifishanglian_div).setOnClickListener(this);
	}

	@Override
	public void close() throws Exception {
		Log.i(TAG, "close(): previousPage = " + previousPage);
		currentPage = previousPage;
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception {
	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception {

	}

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
		Log.i(TAG, "onClick(): v = " + v);
		// The back button closes this page and, when a GWBindPage is underneath, closes that page
		// too.
		if (v.getId() == R.id.gwnosearch_title_back) {
			floatActivity.exit();
			if (previousPage instanceof GWBindPage) {
				((GWBindPage)previousPage).exit();
			}
		} else if (v.getId() == R.id.gwnosearch_wifi_div) {
			Log.i(TAG, "onClick(): previousPage = " + previousPage);
			// The search restarts on the bind page first, so it is already in its searching state
			// when this page closes over it.
			if (previousPage instanceof GWBindPage) {
				((GWBindPage)previousPage).research();
			}
			floatActivity.exit();
		} else if (v.getId() == R.id.gwnosearch_wifishanglian_div) {
			try {
				// This page closes before APHintPage loads, so a GWBindPage stays underneath the
				// hint page.
				floatActivity.exit();
				APHintPage.getInstance().load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * When the page below is a GWBindPage, back also closes it.
	 */
	@Override
	public void back() {
		if (previousPage instanceof GWBindPage) {
			((GWBindPage)previousPage).exit();
		}
	}

}
