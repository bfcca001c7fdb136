/*
 * Collects a serial number typed by the user on a floating page and passes it to the
 * gateway-binding page. OnLoadpage inflates the input_sn layout, scales its views, sets
 * backgrounds on the card, text box and OK button, and wires both buttons to onClick. The page it
 * replaced is kept in previousPage so that close can restore currentPage, and the back button can
 * call startQrCode on that page when it is a GWPage or DevicePage. The OK path requires exactly
 * eight characters before it calls exit and loads GWBindPage with the text.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class InputSnPage extends FloatPage implements View.OnClickListener {
	private String TAG = InputSnPage.class.getSimpleName();
	private EditText etSN;
	private static InputSnPage instancePage;
	private AbstractPage previousPage;
	private SelvemexDialog waitingDialog;

	private InputSnPage() {

	}

	/**
	 * Lazily creates the one instance on the first call, and each later call returns that same
	 * object, so previousPage and etSN carry over from one load to the next.
	 */
	public static InputSnPage getInstance() {
		if (instancePage == null)
			instancePage = new InputSnPage();
		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int screenOrientation) {
	}

	@Override
	public void OnLoadpage(FloatActivity floatActivity) throws Exception {
		// Must run before currentPage is set to this, otherwise previousPage would point at this
		// page and close could not restore the page beneath it.
		previousPage = currentPage;
		currentPage = this;
		View inputSnView = floatActivity.getLayoutInflater().inflate(
				R.layout.input_sn, null);
		floatActivity.addView(inputSnView);

		Base360Util.setViewLayoutParames(inputSnView
				.findViewById(R.id.input_sn_title_div));
		Base360Util.setViewLayoutParames(inputSnView
				.findViewById(R.id.input_sn_title_back));
		Base360Util.setViewLayoutParames(inputSnView
				.findViewById(R.id.input_sn_title_text));
		Base360Util.setViewLayoutParames(inputSnView
				.findViewById(R.id.input_sn_div));
		Base360Util.setViewLayoutParames(inputSnView
				.findViewById(R.id.input_sn_title));
		Base360Util.setViewLayoutParames(inputSnView
				.findViewById(R.id.input_sn_text));
		Base360Util.setViewLayoutParames(inputSnView
				.findViewById(R.id.input_sn_ok));

		ViewUtil.setBackground(
				inputSnView.findViewById(R.id.input_sn_div),
				ViewUtil.getBackGround(0xFFFFFFFF,
						Base360Util.getCornetRadius(8)));
		/**
		 * 输入框背景颜色
		 */

		ViewUtil.setBackground(
				inputSnView.findViewById(R.id.input_sn_text),
				ViewUtil.getBackGround(0xFFF6F7FA, 0xFFD0D7E0,
						Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(inputSnView.findViewById(R.id.input_sn_ok),
				ViewUtil.getBackGround(0xFF6B81E5, 90));

		inputSnView.findViewById(R.id.input_sn_title_back).setOnClickListener(
				this);
		inputSnView.findViewById(R.id.input_sn_ok).setOnClickListener(this);

		etSN = (EditText) inputSnView.findViewById(R.id.input_sn_text);
		etSN.requestFocus();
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
	public void callback(Activity activity, int requestCode, int resultCode,
			Intent data) throws Exception {
		Log.i(TAG, "callback(): requestCode = " + requestCode
				+ ", resultCode = " + resultCode);

	}

	@Override
	public void onClick(View v) {
		// The back button calls exit and then calls startQrCode on the page beneath, but only when
		// that page is a GWPage or DevicePage; any other previous page, including null, gets no
		// further call.
		if (v.getId() == R.id.input_sn_title_back) {
			floatActivity.exit();
			if(previousPage instanceof GWPage){
				((GWPage)previousPage).startQrCode();
			}else if(previousPage instanceof DevicePage){
				((DevicePage)previousPage).startQrCode();
			}
		}else if(v.getId() == R.id.input_sn_ok) {
			if(TextUtils.isEmpty(etSN.getText())) {
				ToastUtil.showToast(floatActivity, R.string.pls_input_sn);
				return;
			}
			// Any length other than eight shows the same pls_input_sn toast as empty input and
			// leaves the page open; for example, "1234567" has seven characters and is rejected
			// here.
			if(etSN.getText().toString().length() != 8) {
				ToastUtil.showToast(floatActivity, R.string.pls_input_sn);
				return;
			}
			// An exception from exit or from loading GWBindPage is printed and swallowed, so a
			// failure never propagates out of the click.
			try {
				floatActivity.exit();
				GWBindPage.getInstance().load(etSN.getText().toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
