/*
 * Shows a floating notice page for an invalid gateway network, with a title bar, two hint lines
 * and no data exchange. OnLoadpage saves the current page in previousPage, makes this page
 * current, inflates the invalid_gwnetwork layout, passes the statusbar view to setStatusBar,
 * scales the title and hint views, and wires the back button. close puts previousPage back as
 * currentPage. The only action is the back button, which calls exit on the float activity.
 */
package com.selvemex.smarthome.page;

import android.util.Log;
import android.view.View;

import com.selvemex.android.util.Base360Util;
import com.selvemex.app.core.AbstractPage;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class InvalidGWNetworkPage extends FloatPage implements View.OnClickListener{
	private String TAG = InvalidGWNetworkPage.class.getSimpleName();
	private static InvalidGWNetworkPage instancePage;
	private AbstractPage previousPage;
	private InvalidGWNetworkPage(){
		
	}
	
	/**
	 * Lazily builds the single instance on the first call and returns the same object afterwards,
	 * so previousPage is overwritten on each load.
	 */
	public static InvalidGWNetworkPage getInstance(){
		if(instancePage == null)
			instancePage = new InvalidGWNetworkPage();
		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int screenOrientation) {
		
	}

	@Override
	public void OnLoadpage(FloatActivity floatActivity) throws Exception {
		// This is saved before currentPage is replaced so that close can restore it; swapping
		// these two lines would make previousPage refer to this page.
		previousPage = currentPage;
		currentPage = this;
		View inputSnView = floatActivity.getLayoutInflater().inflate(R.layout.invalid_gwnetwork, null);
		floatActivity.addView(inputSnView);
		Base360Util.setStatusBar(inputSnView.findViewById(R.id.statusbar));

		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidgwnetwork_title_div));
		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidgwnetwork_title_back));
		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidgwnetwork_title_text));

		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidgwnetwork_hint1));
		Base360Util.setViewLayoutParames(inputSnView.findViewById(R.id.invalidgwnetwork_hint2));

		inputSnView.findViewById(R.id.invalidgwnetwork_title_back).setOnClickListener(this);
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
		if (v.getId() == R.id.invalidgwnetwork_title_back) {
			floatActivity.exit();
		}
	}
}
