/*
 * Shows a floating page telling the user the network is unavailable, with a shortcut to the system
 * Wi-Fi settings. OnLoadpage records the page it replaces in previousPage, makes itself current,
 * inflates invalid_network, and passes the statusbar view to setStatusBar. It then scales the
 * title, the four hint lines and the OK button, gives the OK button its background, and wires both
 * buttons to onClick. close restores previousPage as currentPage.
 */
package com.selvemex.smarthome.page;

import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class InvalidNetworkPage extends FloatPage implements View.OnClickListener{
	private String TAG = InvalidNetworkPage.class.getSimpleName();
	private static InvalidNetworkPage instancePage;
	private AbstractPage previousPage;
	private InvalidNetworkPage(){
		
	}
	
	/**
	 * Lazily creates the single instance on the first call; later calls return the same object, so
	 * its previousPage is replaced on every load.
	 */
	public static InvalidNetworkPage getInstance(){
		if(instancePage == null)
			instancePage = new InvalidNetworkPage();
		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int screenOrientation) {
		
	}

	@Override
	public void OnLoadpage(FloatActivity floatActivity) throws Exception {
		// Must come before the assignment below so that previousPage holds the page underneath
		// rather than this one.
		previousPage = currentPage;
		currentPage = this;
		View inputSnView = floatActivity.getLayoutInflater().inflate(R.layout.invalid_network, null);
		floatActivity.addView(inputSnView);
		Base360Util.setStatusBar(inputSnView.findViewById(R.id.statusbar));

		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidnetwork_title_div));
		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidnetwork_title_back));
		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidnetwork_title_text));

		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidnetwork_hint1));
		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidnetwork_hint2));
		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidnetwork_hint3));
		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidnetwork_hint4));

		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidnetwork_ok));

		ViewUtil.setBackground(inputSnView.findViewById(R.id.invalidnetwork_ok),
				ViewUtil.getBackGround(0xFF6B81E5, 90));

		inputSnView.findViewById(R.id.invalidnetwork_title_back).setOnClickListener(this);
		inputSnView.findViewById(R.id.invalidnetwork_ok).setOnClickListener(this);
	}

	@Override
	protected void DataRequest(Object... request) throws Exception {
	}

	@Override
	protected void DataResponse(Object response, String flag) throws Exception {
	}

	@Override
	public void close() throws Exception {
		Log.i(TAG, "close(): previousPage = " + previousPage);
		currentPage = previousPage;
	}

	@Override
	public void onReceive(int action, Object object) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.invalidnetwork_title_back) {
			floatActivity.exit();
		}else if(v.getId() == R.id.invalidnetwork_ok){
			floatActivity.exit();
			try {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				floatActivity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
