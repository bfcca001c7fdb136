/*
 * Drives the sign-up screen: the user requests a phone verification code and then submits mobile
 * number, code, nickname and a password typed twice, after ticking a consent checkbox. Each tap is
 * checked in onClick, which shows a waiting dialog and calls execute with a flag; DataRequest
 * calls SmartHomeClient for that flag and hands the reply to pushData under the same flag, and
 * DataResponse cancels the dialog and reacts. A successful code request starts a one-second
 * Handler countdown on the get-code label that blocks repeat requests until it ends. Two links
 * open the user agreement and privacy policy in WebPage. The page is a lazily created singleton
 * that remembers the previously current page and restores it on close.
 */
package com.selvemex.smarthome.page;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.PasswordUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import java.util.HashMap;
import java.util.Map;

public class RegisterPage extends FloatPage implements View.OnClickListener {

	private String TAG = RegisterPage.class.getSimpleName();
	/**
	 * Reused for every load, so countdownStep, previousPage and the handler survive between visits
	 * while the view references are replaced on each OnLoadpage.
	 */
	private static RegisterPage instancePage;
	private EditText etMobile;
	private EditText etCode;
	private EditText etPassword;
	private EditText etPassword2;
	private EditText etNickName;
	private TextView tvGetCode;
	/**
	 * Consent checkbox that must be ticked before the register request is sent.
	 */
	private CheckBox radioButton;
	/**
	 * Created in onClick just before execute and cancelled by DataResponse for both flags.
	 */
	private Dialog waitingDialog;

	/**
	 * Restored as AbstractPage.currentPage by close.
	 */
	private AbstractPage previousPage;

	private static final int HANDLE_COUNT_DOWN = 1;
	/**
	 * Milliseconds between countdown ticks.
	 */
	private static final int TIME_COUNT_DOWN = 1000;
	/**
	 * Seconds remaining before the get-code label accepts taps again; zero when idle.
	 */
	private int countdownStep = 0;
	/**
	 * Starting value of the countdown after a successful code request.
	 */
	private int countdownMax = 60;

	// Ticks the "get code" button countdown once per second until it can be pressed again
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLE_COUNT_DOWN) {
				// With no label yet there is nothing to show, and returning without sending the
				// next message ends the countdown.
				if (tvGetCode == null) {

					return;
				}

				// Trace: from 60 the label shows 59, 58 and so on down to 1, one per second; when
				// the value reaches 0 the get_code text returns and no further message is sent.
				countdownStep--;
				if (countdownStep > 0) {
					tvGetCode.setText(String.format(floatActivity.getString(R.string.fmt_second), countdownStep));
					handler.sendEmptyMessageDelayed(HANDLE_COUNT_DOWN, TIME_COUNT_DOWN);
				} else {
					tvGetCode.setText(R.string.get_code);
				}
			}
		}
	};

	private RegisterPage() {
	}

	/**
	 * Creates the page on the first call only; every later caller shares that one object.
	 */
	public static RegisterPage getInstance() {
		if (instancePage == null) {
			instancePage = new RegisterPage();
		}

		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int newConfig) {

	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception {
		// currentPage is saved before this page takes its place so close can hand control back.
		previousPage = currentPage;
		currentPage = this;

		View v = activity.getLayoutInflater().inflate(R.layout.register, null);
		activity.addView(v);

		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_title_text));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_app_name));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_mobile_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_mobile_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_code_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_code_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_code_click));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_password_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_password_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_password2_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_password2_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_nickname_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_nickname_text));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_password_hint));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_hint_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_radio));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_hint_1));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_agreement));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_and));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_private));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.register_ok));

		// Input fields get an opaque white fill with a border at radius 8 and width 1 through
		// Base360Util; the OK button gets a solid fill at radius 22.
		ViewUtil.setBackground(v.findViewById(R.id.register_mobile_text),
				ViewUtil.getBackGround(0xffFFFFFF, 0xffA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(v.findViewById(R.id.register_code_text),
				ViewUtil.getBackGround(0xffFFFFFF, 0xffA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(v.findViewById(R.id.register_password_text),
				ViewUtil.getBackGround(0xffFFFFFF, 0xffA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(v.findViewById(R.id.register_password2_text),
				ViewUtil.getBackGround(0xffFFFFFF, 0xffA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(v.findViewById(R.id.register_nickname_text),
				ViewUtil.getBackGround(0xffFFFFFF, 0xffA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(v.findViewById(R.id.register_ok),
				ViewUtil.getBackGround(0xff6B81E5, Base360Util.getCornetRadius(22)));

		// Fields read and focused by onClick validation; tvGetCode is also rewritten by the
		// countdown.
		etMobile = (EditText) v.findViewById(R.id.register_mobile_text);
		etCode = (EditText) v.findViewById(R.id.register_code_text);
		etPassword = (EditText) v.findViewById(R.id.register_password_text);
		etPassword2 = (EditText) v.findViewById(R.id.register_password2_text);
		etNickName = (EditText) v.findViewById(R.id.register_nickname_text);
		tvGetCode = (TextView) v.findViewById(R.id.register_code_click);
		radioButton = (CheckBox) v.findViewById(R.id.register_radio);

		// Five views route taps to onClick, which tells them apart by id.
		v.findViewById(R.id.register_title_back).setOnClickListener(this);
		v.findViewById(R.id.register_code_click).setOnClickListener(this);
		v.findViewById(R.id.register_ok).setOnClickListener(this);
		v.findViewById(R.id.register_agreement).setOnClickListener(this);
		v.findViewById(R.id.register_private).setOnClickListener(this);
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception {
		// prames[0] holds the flag passed first to execute; the values after it keep the order
		// used in onClick.
		String flag = prames[0].toString();
		if (flag.equals("register")) {
			// Read as mobile, code, password, nickname, while register takes the nickname before
			// the password.
			String mobile = (String) prames[1];
			String code = (String) prames[2];
			String password = (String) prames[3];
			String nickname = (String) prames[4];
			// Exceptions from the client calls propagate to the caller of DataRequest instead of
			// being turned into a null result.
			ResponseData rlt = SmartHomeClient.register(mobile, code, nickname, password);
			pushData(rlt, "register");
		} else if (flag.equals("code")) {
			String mobile = (String) prames[1];
			ResponseData rlt = SmartHomeClient.getPhoneCode(mobile);
			pushData(rlt, "code");
		}
	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception {

		if (flag.equals("register")) {
			ResponseData rlt = (ResponseData) result;
			Log.i(TAG, "DataResponse(register): rlt = " + rlt);
			// Dismissed before any branch so every reply, including null, closes the dialog.
			waitingDialog.cancel();
			if (rlt == null) {
				ToastUtil.showToast(floatActivity, R.string.register_failed);
			} else if (rlt.code == 0) {
				// A reply code of 0 means success and leaves the floating activity; other codes
				// show the server message.
				floatActivity.exit();
			} else {
				ToastUtil.showToast(floatActivity, rlt.message);
			}
		} else if (flag.equals("code")) {
			ResponseData rlt = (ResponseData) result;
			Log.i(TAG, "DataResponse(register): rlt = " + rlt);
			waitingDialog.cancel();
			if (rlt == null) {
				ToastUtil.showToast(floatActivity, R.string.code_failed);
			} else if (rlt.code == 0) {
				// Only a successful reply starts the countdown, displaying 60 at once and ticking
				// one second later.
				countdownStep = countdownMax;
				tvGetCode.setText(String.format(floatActivity.getString(R.string.fmt_second), countdownStep));
				handler.sendEmptyMessageDelayed(HANDLE_COUNT_DOWN, TIME_COUNT_DOWN);
			} else {
				// Begins with code_failed, switches to a non-empty server message, and switches
				// again to invalid_mobile only for errorCode C_SMS_002 whose message contains
				// MOBILE_NUMBER_ILLEGAL; any other C_SMS_002 message is shown as sent.
				String msg = floatActivity.getString(R.string.code_failed);
				if (!TextUtils.isEmpty(rlt.message)) {
					msg = rlt.message;

					if (!TextUtils.isEmpty(rlt.errorCode) && rlt.errorCode.equals("C_SMS_002") && rlt.message.contains("MOBILE_NUMBER_ILLEGAL")) {
						msg = floatActivity.getString(R.string.invalid_mobile);
					}
				}

				ToastUtil.showToast(floatActivity, msg);
			}
		}
	}

	@Override
	public void close() throws Exception {
		Log.i(TAG, "close(): previousPage = " + previousPage);
		// Hands currentPage back to the page recorded in OnLoadpage.
		AbstractPage.currentPage = previousPage;
	}

	@Override
	public void onReceive(int type, Object object) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.register_title_back) {
			floatActivity.exit();
		} else if (v.getId() == R.id.register_code_click) {
			// During a countdown the label shows seconds, not get_code, so this guard drops repeat
			// taps until it reaches zero.
			if (!tvGetCode.getText().toString().equals(floatActivity.getString(R.string.get_code))) {
				return;
			}

			// Only an empty number is rejected here; an invalid one is reported from the server
			// reply.
			if (TextUtils.isEmpty(etMobile.getText())) {
				ToastUtil.showToast(floatActivity, R.string.input_mobile);
				etMobile.requestFocus();
				return;
			}
			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			execute("code", etMobile.getText().toString());
		} else if (v.getId() == R.id.register_ok) {
			// Checks run top to bottom and stop at the first failure, with a toast and focus on
			// that field where one applies.
			if (TextUtils.isEmpty(etMobile.getText())) {
				ToastUtil.showToast(floatActivity, R.string.input_mobile);
				etMobile.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(etCode.getText())) {
				ToastUtil.showToast(floatActivity, R.string.pls_input_code);
				etCode.requestFocus();
				return;
			}

			// The nickname is required before either password field is looked at.
			if (TextUtils.isEmpty(etNickName.getText())) {
				ToastUtil.showToast(floatActivity, R.string.pls_input_nickname);
				etNickName.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(etPassword.getText())) {
				ToastUtil.showToast(floatActivity, R.string.pls_input_password);
				etPassword.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(etPassword2.getText())) {
				ToastUtil.showToast(floatActivity, R.string.pls_input_password);
				etPassword2.requestFocus();
				return;
			}

			// The password rule is applied by PasswordUtil to the first entry; the second only has
			// to equal it.
			if (!PasswordUtil.isValid(etPassword.getText().toString())) {
				ToastUtil.showToast(floatActivity, R.string.pls_input_password_6);
				etPassword.requestFocus();
				return;
			}

			// On a mismatch a toast is shown and focus is not moved.
			if (!etPassword.getText().toString().equals(etPassword2.getText().toString())) {
				ToastUtil.showToast(floatActivity, R.string.dissame_password);
				return;
			}

			// Consent is checked last, so all field errors are reported before this one.
			if (!radioButton.isChecked()) {
				ToastUtil.showToast(floatActivity, R.string.pls_read_protocal_private_policy);
				return;
			}

			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			// Argument order must match DataRequest: flag, mobile, code, password, nickname.
			execute("register", etMobile.getText().toString(), etCode.getText().toString(), etPassword.getText().toString(), etNickName.getText().toString());
		} else if (v.getId() == R.id.register_agreement) {
			try {
				// WebPage receives a map with a title and a url key; any exception while loading
				// it is printed rather than propagated.
				Map map = new HashMap<String, Object>();
				map.put("title", floatActivity.getString(R.string.user_protocal));
				map.put("url", "http://www.vendor.example/SmartHomeAPP/protocal.html");
				WebPage.getInstance().load(map, floatActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId() == R.id.register_private) {
			try {
				// Same as the agreement link, but with the privacy policy title and page.
				Map map = new HashMap<String, Object>();
				map.put("title", floatActivity.getString(R.string.private_policy));
				map.put("url", "http://www.vendor.example/SmartHomeAPP/privacy.html");
				WebPage.getInstance().load(map, floatActivity);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
