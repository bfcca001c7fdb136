/*
 * Drives a password-reset screen where the user asks for a phone verification code and then
 * submits the mobile number, the code and a new password typed twice. In onClick, each tap checks
 * the fields, shows a waiting dialog and calls execute with a string flag. DataRequest switches on
 * that flag to call SmartHomeClient and hands the result to pushData under the same flag, and
 * DataResponse switches on the flag again to cancel the dialog and act on the reply. A successful
 * code request starts a one-second countdown on the get-code label through a Handler. The page is
 * a lazily created singleton that records the page shown before it and puts it back on close.
 */
package com.selvemex.smarthome.page;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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

public class PasswordPage extends FloatPage implements View.OnClickListener {

	private String TAG = PasswordPage.class.getSimpleName();
	/**
	 * Single shared instance from getInstance; because it is reused, fields such as countdownStep
	 * and previousPage keep their values between loads.
	 */
	private static PasswordPage instancePage;
	private EditText etMobile;
	private EditText etCode;
	private EditText etPassword;
	private EditText etPassword2;
	private TextView tvGetCode;
	/**
	 * Set just before each execute call in onClick and cancelled in DataResponse, so a response is
	 * only expected after a click has created it.
	 */
	private Dialog waitingDialog;

	/**
	 * Page that was current when this one loaded; close makes it AbstractPage.currentPage again.
	 */
	private AbstractPage previousPage;

	private static final int HANDLE_COUNT_DOWN = 1;
	/**
	 * Delay in milliseconds between countdown ticks.
	 */
	private static final int TIME_COUNT_DOWN = 1000;
	/**
	 * Seconds left before another code may be requested; zero means no countdown is running.
	 */
	private int countdownStep = 0;
	/**
	 * Value countdownStep is reset to after a successful code request.
	 */
	private int countdownMax = 60;

	// Ticks the "get code" button countdown once per second until it can be pressed again
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == HANDLE_COUNT_DOWN) {
				// Before OnLoadpage has found the label there is nothing to update, and returning
				// without rescheduling ends the countdown.
				if (tvGetCode == null) {
					return;
				}

				// Trace: starting at 60, the first tick makes it 59, shows it and reschedules; the
				// tick that reaches 0 restores the get_code text and stops, so the label reads
				// get_code again about 60 seconds after the request.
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

	private PasswordPage() {
	}

	/**
	 * Creates the instance on the first call only; every later call returns that same object.
	 */
	public static PasswordPage getInstance() {
		if (instancePage == null) {
			instancePage = new PasswordPage();
		}

		return instancePage;
	}

	@Override
	public void ConfigurationChanged(int mode) {
	}

	@Override
	public void OnLoadpage(FloatActivity activity) throws Exception {
		// currentPage must be read before it is overwritten, or close would have no earlier page
		// to restore.
		previousPage = currentPage;
		currentPage = this;

		View v = activity.getLayoutInflater().inflate(R.layout.password, null);
		activity.addView(v);

		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_title_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_title_back));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_title_text));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_icon));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_app_name));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_mobile_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_mobile_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_code_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_code_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_code_click));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_password_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_password_text));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_password_hint));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_password2_div));
		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_password2_text));

		Base360Util.setViewLayoutParames(v.findViewById(R.id.password_ok));

		// Each input field gets an opaque white fill with a border, corner radius 8 and border
		// width 1, scaled through Base360Util; the OK button gets a solid fill with radius 22.
		ViewUtil.setBackground(v.findViewById(R.id.password_mobile_text),
				ViewUtil.getBackGround(0xffFFFFFF, 0xffA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(v.findViewById(R.id.password_code_text),
				ViewUtil.getBackGround(0xffFFFFFF, 0xffA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(v.findViewById(R.id.password_password_text),
				ViewUtil.getBackGround(0xffFFFFFF, 0xffA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(v.findViewById(R.id.password_password2_text),
				ViewUtil.getBackGround(0xffFFFFFF, 0xffA5A8BD, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
		ViewUtil.setBackground(v.findViewById(R.id.password_ok),
				ViewUtil.getBackGround(0xff6B81E5, Base360Util.getCornetRadius(22)));

		// Kept as fields so onClick can read and focus them and the countdown can rewrite the
		// label.
		etMobile = (EditText) v.findViewById(R.id.password_mobile_text);
		etCode = (EditText) v.findViewById(R.id.password_code_text);
		etPassword = (EditText) v.findViewById(R.id.password_password_text);
		etPassword2 = (EditText) v.findViewById(R.id.password_password2_text);
		tvGetCode = (TextView) v.findViewById(R.id.password_code_click);

		// All three clickable views share this page as listener, and onClick tells them apart by
		// id.
		v.findViewById(R.id.password_title_back).setOnClickListener(this);
		v.findViewById(R.id.password_code_click).setOnClickListener(this);
		v.findViewById(R.id.password_ok).setOnClickListener(this);
	}

	@Override
	protected void DataRequest(Object... prames) throws Exception {
		// prames[0] is the flag that execute received first; the rest follow the order onClick
		// passes them in.
		String flag = prames[0].toString();
		if (flag.equals("password")) {
			try {
				// Read in the order mobile, code, password as onClick passes them, while
				// modifyPassword takes the password before the code.
				String mobile = (String) prames[1];
				String code = (String) prames[2];
				String password = (String) prames[3];
				ResponseData rlt = SmartHomeClient.modifyPassword(mobile, password, code);
				pushData(rlt, "password");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "password");
			}
		} else if (flag.equals("code")) {
			try {
				String mobile = (String) prames[1];
				ResponseData rlt = SmartHomeClient.getPhoneCode(mobile);
				pushData(rlt, "code");
			} catch (Exception e) {
				Log.e(TAG, "", e);
				pushData(null, "code");
			}
		}
	}

	@Override
	protected void DataResponse(Object result, String flag) throws Exception {

		if (flag.equals("password")) {
			ResponseData rlt = (ResponseData) result;
			Log.i(TAG, "DataResponse(password): rlt = " + rlt);
			// Cancelled before branching, so the dialog closes on every outcome, including a null
			// result.
			waitingDialog.cancel();
			if (rlt == null) {
				ToastUtil.showToast(floatActivity, R.string.password_failed);
			} else if (rlt.code == 0) {
				floatActivity.exit();
			} else {
				ToastUtil.showToast(floatActivity, rlt.message);
			}
		} else if (flag.equals("code")) {
			ResponseData rlt = (ResponseData) result;
			Log.i(TAG, "DataResponse(code): rlt = " + rlt);
			waitingDialog.cancel();
			if (rlt == null) {
				ToastUtil.showToast(floatActivity, R.string.code_failed);
			} else if (rlt.code == 0) {
				// The countdown starts only on success; the label shows 60 at once and the first
				// tick comes one second later.
				countdownStep = countdownMax;
				tvGetCode.setText(String.format(floatActivity.getString(R.string.fmt_second), countdownStep));
				handler.sendEmptyMessageDelayed(HANDLE_COUNT_DOWN, TIME_COUNT_DOWN);
			} else {
				// Default text is code_failed, replaced by the server message when that is
				// non-empty, and replaced again by invalid_mobile only when errorCode is C_SMS_002
				// and the message contains MOBILE_NUMBER_ILLEGAL; for example C_SMS_002 with any
				// other message shows the server text unchanged.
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
		// Puts back the page that was current when OnLoadpage ran.
		AbstractPage.currentPage = previousPage;
	}

	@Override
	public void onReceive(int type, Object object) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.password_title_back) {
			floatActivity.exit();
		} else if (v.getId() == R.id.password_code_click) {
			// While counting, the label shows seconds and only turns back to get_code at zero, so
			// taps during the countdown are ignored here.
			if (!tvGetCode.getText().toString().equals(floatActivity.getString(R.string.get_code))) {
				return;
			}

			// Only emptiness is checked; the number's format is left to the server reply handled
			// in DataResponse.
			if (TextUtils.isEmpty(etMobile.getText())) {
				ToastUtil.showToast(floatActivity, R.string.input_mobile);
				etMobile.requestFocus();
				return;
			}
			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			execute("code", etMobile.getText().toString());
		} else if (v.getId() == R.id.password_ok) {
			// Checks run in this order and stop at the first failure, showing a toast and focusing
			// the offending field.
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

			// The rule itself lives in PasswordUtil and is applied to the first entry only; the
			// second entry must then match it exactly.
			if (!PasswordUtil.isValid(etPassword.getText().toString())) {
				ToastUtil.showToast(floatActivity, R.string.pls_input_password_6);
				etPassword.requestFocus();
				return;
			}

			if (!etPassword.getText().toString().equals(etPassword2.getText().toString())) {
				ToastUtil.showToast(floatActivity, R.string.dissame_password);
				// A mismatch shows a toast but leaves focus where it is.
				return;
			}

			waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
			// Arguments must stay in the order DataRequest reads them: flag, mobile, code,
			// password.
			execute("password", etMobile.getText().toString(), etCode.getText().toString(), etPassword.getText().toString());
		}
	}
}
