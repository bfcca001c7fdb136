/*
 * Links the signed-in phone number to an account given by a device id, card id or user id, shows
 * that link, and can remove it. Loading the page shows a waiting dialog and starts a "getaccount"
 * request. Every call to execute puts a flag string first; DataRequest calls SmartHomeClient for
 * that flag and hands the result to pushData under the same flag, and DataResponse branches on
 * that flag to close the dialog and switch between the bind form and the bound-account panel. A
 * Handler counts the get-code button down once per second, and the page remembers the previous
 * current page so close can restore it.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.GHAccount;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;
import com.karics.library.zxing.android.CaptureActivity;

/**
 * One shared page object handles the clicks of every button it registers. The view fields are
 * reassigned each time OnLoadpage inflates a fresh layout.
 */
public class TorvivexPage extends FloatPage implements View.OnClickListener {
    /**
     * Both scan buttons use this request code, so callback cannot tell them apart and instead
     * picks the target field from whichever tab is visible when the scanner returns.
     */
    public static final int REQUEST_CODE_SCAN = 100;
    /**
     * Created lazily by getInstance and never cleared, so every caller shares one object along
     * with its countdown state.
     */
    private static TorvivexPage instancePage = null;

    private TorvivexPage() {}

    public static TorvivexPage getInstance(){
        if(instancePage == null){
            instancePage = new TorvivexPage();
        }
        return instancePage;
    }

    private String TAG = TorvivexPage.class.getSimpleName();
    /**
     * Set to the page that was current when this one loaded; close makes it current again.
     */
    private AbstractPage previousPage;

    /**
     * Holds the bind form. It and vBindedLayout are set to opposite visibilities by every branch
     * of DataResponse that changes them, so only one shows at a time.
     */
    private View vBindLayout;
    /**
     * Tab headers whose titles and underlines switchItem restyles.
     */
    private View vItemDeviceId, vItemCardId, vItemUserId;
    /**
     * Input rows for the three id kinds; in onClick, the bind type is decided by which of these is
     * visible.
     */
    private View vLayoutDeviceId, vLayoutCardId, vLayoutUserId;
    private EditText etDeviceId, etCardId, etUserId;
    private EditText etCode;
    private TextView tvGetCode;
    private View vBindedLayout;
    /**
     * Bound-account panel fields, filled identically from a GHAccount on a successful get or bind.
     */
    private TextView tvAccId, tvTypeValKey, tvTypeVal, tvCustCode, tvTime;
    /**
     * Holds the dialog from the most recent request; each request start replaces it and each
     * response handler except "code" cancels it inside its try block.
     */
    private SelvemexDialog waitingDialog;

    /**
     * Last text returned by the scanner, also copied into the device-id or card-id field.
     */
    private String scanQRStr;

    /**
     * Order matters here. currentPage is switched before the layout is built, the views are bound
     * before switchItem(0) touches them, and the account request is sent last, after the dialog it
     * closes exists.
     */
    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // Saved so close can restore whatever page was current before this one.
        previousPage = AbstractPage.currentPage;
        currentPage = this;

        View v = activity.getLayoutInflater().inflate(R.layout.torvivex, null);
        activity.addView(v);

        vBindLayout = v.findViewById(R.id.torvivex_body_div);
        vItemDeviceId = v.findViewById(R.id.torvivex_item_deviceid);
        vItemCardId = v.findViewById(R.id.torvivex_item_cardid);
        vItemUserId = v.findViewById(R.id.torvivex_item_userid);
        vLayoutDeviceId = v.findViewById(R.id.torvivex_deviceid_layout);
        vLayoutCardId = v.findViewById(R.id.torvivex_cardid_layout);
        vLayoutUserId = v.findViewById(R.id.torvivex_userid_layout);
        etDeviceId = (EditText)v.findViewById(R.id.torvivex_deviceid_text);
        etCardId = (EditText)v.findViewById(R.id.torvivex_cardid_text);
        etUserId = (EditText)v.findViewById(R.id.torvivex_userid_text);
        etCode = (EditText)v.findViewById(R.id.torvivex_code_text);
        tvGetCode = (TextView)v.findViewById(R.id.torvivex_code_get);
        vBindedLayout = v.findViewById(R.id.torvivex_account_div);
        tvAccId = (TextView)v.findViewById(R.id.torvivex_account_accid_value);
        tvTypeValKey = (TextView)v.findViewById(R.id.torvivex_account_typeval_key);
        tvTypeVal = (TextView)v.findViewById(R.id.torvivex_account_typeval_value);
        tvCustCode = (TextView)v.findViewById(R.id.torvivex_account_custcode_value);
        tvTime = (TextView)v.findViewById(R.id.torvivex_account_time_value);

        // Each listed view is passed through Base360Util before backgrounds are applied; some of
        // the same helper's widths are used just below for border thickness.
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_body_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_title_line));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_deviceid));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_deviceid_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_deviceid_line));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_cardid));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_cardid_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_cardid_line));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_userid));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_userid_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_item_userid_line));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_deviceid_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_deviceid_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_deviceid_scan));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_cardid_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_cardid_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_cardid_scan));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_userid_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_userid_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_code_layout));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_code_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_code_get));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_ok));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_accid_key));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_accid_value));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_typeval_key));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_typeval_value));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_custcode_key));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_custcode_value));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_time_key));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_account_time_value));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.torvivex_unbind));

        // The four text inputs share one bordered style: white fill, an 0xFFA5A8BD border, 15 as
        // the corner value and a scaled 1-unit width. The get-code button uses a transparent fill
        // with a tinted border.
        ViewUtil.setBackground(v.findViewById(R.id.torvivex_body_div), ViewUtil.getBackGround(Color.WHITE, 15));
        ViewUtil.setBackground(v.findViewById(R.id.torvivex_deviceid_text), ViewUtil.getBackGround(Color.WHITE, 0xFFA5A8BD, 15, Base360Util.getWidth(1)));
        ViewUtil.setBackground(v.findViewById(R.id.torvivex_cardid_text), ViewUtil.getBackGround(Color.WHITE, 0xFFA5A8BD, 15, Base360Util.getWidth(1)));
        ViewUtil.setBackground(v.findViewById(R.id.torvivex_userid_text), ViewUtil.getBackGround(Color.WHITE, 0xFFA5A8BD, 15, Base360Util.getWidth(1)));
        ViewUtil.setBackground(v.findViewById(R.id.torvivex_code_text), ViewUtil.getBackGround(Color.WHITE, 0xFFA5A8BD, 15, Base360Util.getWidth(1)));
        ViewUtil.setBackground(v.findViewById(R.id.torvivex_code_get), ViewUtil.getBackGround(0x00F2F2F2, 0xFFF3D5C7, 15, Base360Util.getWidth(1)));
        ViewUtil.setBackground(v.findViewById(R.id.torvivex_ok), ViewUtil.getBackGround(0xFF6B81E5, 90));
        ViewUtil.setBackground(v.findViewById(R.id.torvivex_unbind), ViewUtil.getBackGround(0xFF6B81E5, 90));

        v.findViewById(R.id.torvivex_title_back).setOnClickListener(this);
        v.findViewById(R.id.torvivex_item_deviceid).setOnClickListener(this);
        v.findViewById(R.id.torvivex_item_cardid).setOnClickListener(this);
        v.findViewById(R.id.torvivex_item_userid).setOnClickListener(this);
        v.findViewById(R.id.torvivex_deviceid_scan).setOnClickListener(this);
        v.findViewById(R.id.torvivex_cardid_scan).setOnClickListener(this);
        v.findViewById(R.id.torvivex_code_get).setOnClickListener(this);
        v.findViewById(R.id.torvivex_ok).setOnClickListener(this);
        v.findViewById(R.id.torvivex_unbind).setOnClickListener(this);

        // Opens on the device-id tab, matching type "3" if the user binds without switching tabs.
        switchItem(0);

        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
        execute("getaccount", SDKConfig.phoneNumber);
    }

    /**
     * Each call's parameters follow the flag in prames. "getaccount" and "unbind" take the mobile
     * number; "setaccount" takes mobile, type, value and code in that order, matching the execute
     * call in onClick.
     */
    @Override
    protected void DataRequest(Object... prames) throws Exception {
        String flag = prames[0].toString();

        // Failures here are logged and pushed as null, which DataResponse treats the same as a
        // nonzero code and shows its failure toast for.
        if (flag.equals("getaccount")) {
            try {
                String mobile = (String) prames[1];
                GHAccount rlt = SmartHomeClient.getGHAccount(mobile);
                pushData(rlt, "getaccount");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                pushData(null, "getaccount");
            }
        } else if (flag.equals("setaccount")) {
            try {
                String mobile = (String) prames[1];
                String type = (String) prames[2];
                String value = (String) prames[3];
                String code = (String) prames[4];
                GHAccount rlt = SmartHomeClient.bindGHAccount(mobile, type, value, code);
                pushData(rlt, "setaccount");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                pushData(null, "setaccount");
            }
        } else if (flag.equals("unbind")) {
            try {
                String mobile = (String) prames[1];
                ResponseData rlt = SmartHomeClient.unbindGHAccount(mobile);
                pushData(rlt, "unbind");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                pushData(null, "unbind");
            }
        } else if (flag.equals("code")) {
            String mobile = (String) prames[1];
            ResponseData rlt = SmartHomeClient.getGHPhoneCode(mobile);
            pushData(rlt, "code");
        }
    }

    /**
     * Every branch casts result to the type its DataRequest branch pushed: GHAccount for get and
     * bind, ResponseData for unbind and code.
     */
    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        if (flag.equals("getaccount")) {
            try {
                GHAccount rlt = (GHAccount) result;
                Log.i(TAG, "DataResponse(getaccount): rlt = " + rlt);
                // Cancelled before the result is checked, so the dialog closes on success, on
                // failure and on a null result alike.
                waitingDialog.cancel();
                // A code of 0 marks success; any other code, or null from a failed request, shows
                // the bind form instead.
                if (rlt != null && rlt.code == 0) {
                    vBindLayout.setVisibility(View.GONE);
                    vBindedLayout.setVisibility(View.VISIBLE);
                    tvAccId.setText(rlt.accId);
                    tvTypeVal.setText(rlt.typeval);
                    tvCustCode.setText(rlt.custCode);
                    tvTime.setText(rlt.createtime);
                    // Built as label plus colon. For example, type "1" yields the card-id string
                    // followed by the colon string, while an unlisted type leaves only the colon.
                    String typeValKey = floatActivity.getString(R.string.colon);
                    // type codes: 3 = device id, 1 = card id, 4 = user id
                    if (rlt.type.equals("3")) {
                        typeValKey = floatActivity.getString(R.string.deviceid)+typeValKey;
                    } else if (rlt.type.equals("1")) {
                        typeValKey = floatActivity.getString(R.string.cardid)+typeValKey;
                    } else if (rlt.type.equals("4")) {
                        typeValKey = floatActivity.getString(R.string.userid)+typeValKey;
                    }
                    tvTypeValKey.setText(typeValKey);
                } else {
                    // The server message, when present, is appended on a new line in parentheses
                    // under the generic text.
                    String msg = floatActivity.getString(R.string.load_failed);
                    if (rlt != null && !TextUtils.isEmpty(rlt.message)) {
                        msg += ("\n(" + rlt.message + ")");
                    }
                    // For this one error code the toast is suppressed, yet the bind form is still
                    // shown below, the same as for other failures.
                    if (rlt != null && !TextUtils.isEmpty(rlt.errorCode) && rlt.errorCode.equals("C_FA_019")) {
                    } else {
                        ToastUtil.showToast(floatActivity, msg);
                    }
                    vBindLayout.setVisibility(View.VISIBLE);
                    vBindedLayout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        } else if (flag.equals("setaccount")) {
            try {
                GHAccount rlt = (GHAccount) result;
                Log.i(TAG, "DataResponse(setaccount): rlt = " + rlt);
                waitingDialog.cancel();
                // Success mirrors the getaccount display and adds a confirmation toast; on failure
                // the form stays visible, keeping the user's input for a retry.
                if (rlt != null && rlt.code == 0) {
                    ToastUtil.showToast(floatActivity, R.string.bind_success);
                    vBindLayout.setVisibility(View.GONE);
                    vBindedLayout.setVisibility(View.VISIBLE);
                    tvAccId.setText(rlt.accId);
                    tvTypeVal.setText(rlt.typeval);
                    tvCustCode.setText(rlt.custCode);
                    tvTime.setText(rlt.createtime);
                    String typeValKey = floatActivity.getString(R.string.colon);
                    if (rlt.type.equals("3")) {
                        typeValKey = floatActivity.getString(R.string.deviceid)+typeValKey;
                    } else if (rlt.type.equals("1")) {
                        typeValKey = floatActivity.getString(R.string.cardid)+typeValKey;
                    } else if (rlt.type.equals("4")) {
                        typeValKey = floatActivity.getString(R.string.userid)+typeValKey;
                    }
                    tvTypeValKey.setText(typeValKey);
                } else {
                    String msg = floatActivity.getString(R.string.bind_failed);
                    if (rlt != null && !TextUtils.isEmpty(rlt.message)) {
                        msg += ("\n(" + rlt.message + ")");
                    }
                    ToastUtil.showToast(floatActivity, msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        } else if (flag.equals("unbind")) {
            try {
                ResponseData rlt = (ResponseData) result;
                Log.i(TAG, "DataResponse(unbind): rlt = " + rlt);
                waitingDialog.cancel();
                // After a successful unbind the form returns with all four inputs emptied, so
                // nothing from the previous bind is shown or resubmitted.
                if (rlt != null && rlt.code == 0) {
                    ToastUtil.showToast(floatActivity, R.string.unbind_success);
                    vBindLayout.setVisibility(View.VISIBLE);
                    vBindedLayout.setVisibility(View.GONE);
                    etDeviceId.setText("");
                    etCardId.setText("");
                    etUserId.setText("");
                    etCode.setText("");
                } else {
                    String msg = floatActivity.getString(R.string.unbind_failed);
                    if (rlt != null && !TextUtils.isEmpty(rlt.message)) {
                        msg += ("\n(" + rlt.message + ")");
                    }
                    ToastUtil.showToast(floatActivity, msg);
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        } else if (flag.equals("code")) {
            ResponseData rlt = (ResponseData) result;
            Log.i(TAG, "DataResponse(register): rlt = " + rlt);
            waitingDialog.cancel();
            // Starts the countdown at countdownMax, shows it on the button at once, and schedules
            // the first tick one TIME_COUNT_DOWN later. While the label differs from the get_code
            // text, onClick ignores presses of the button.
            if (rlt != null && rlt.code == 0) {
                countdownStep = countdownMax;
                tvGetCode.setText(String.format(floatActivity.getString(R.string.fmt_second), countdownStep));
                handler.sendEmptyMessageDelayed(HANDLE_COUNT_DOWN, TIME_COUNT_DOWN);
            } else {
                String msg = floatActivity.getString(R.string.code_failed);
                if (rlt != null && !TextUtils.isEmpty(rlt.message)) {
                    msg += ("\n(" + rlt.message + ")");
                }
                ToastUtil.showToast(floatActivity, msg);
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Hands control back to the page that was current before OnLoadpage ran.
        currentPage = previousPage;
    }

    @Override
    public void onReceive(int flag, Object data) {
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
    }

    @Override
    public void ConfigurationChanged(int flag) {

    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Only a successful scan with data is used; a cancelled scan leaves both fields unchanged.
        if(requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK){
            if(data != null) {
                scanQRStr = data.getStringExtra("codedContent");
                // The visible tab picks the field. When the user-id tab is showing, the scanned
                // text is kept in scanQRStr but placed in no field.
                if(vLayoutDeviceId.getVisibility() == View.VISIBLE){
                    etDeviceId.setText(scanQRStr);
                }else if(vLayoutCardId.getVisibility() == View.VISIBLE){
                    etCardId.setText(scanQRStr);
                }
            }
        }
    }

    @Override
    public void onResultPermissions(FloatActivity floatActivity, int requestCode, String[] permissions, int[] grantResults) throws Exception {
        Log.i(TAG, "onResultPermissions(): requestCode = " + requestCode + ", permissions = " + permissions + ", grantResults = " + grantResults);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.torvivex_title_back) {
            // Back leaves through the activity's exit rather than by calling close directly.
            floatActivity.exit();
        } else if (v.getId() == R.id.torvivex_item_deviceid) {
            switchItem(0);
        } else if (v.getId() == R.id.torvivex_item_cardid) {
            switchItem(1);
        } else if (v.getId() == R.id.torvivex_item_userid) {
            switchItem(2);
        } else if (v.getId() == R.id.torvivex_deviceid_scan) {
            // Opens the scanner with a custom transition; its result arrives through callback with
            // REQUEST_CODE_SCAN.
            Intent intent = new Intent(floatActivity, CaptureActivity.class);
            floatActivity.startActivityForResult(intent, REQUEST_CODE_SCAN);
            floatActivity.overridePendingTransition(R.anim.enteranim1, R.anim.exitanim);
        } else if (v.getId() == R.id.torvivex_cardid_scan) {
            Intent intent = new Intent(floatActivity, CaptureActivity.class);
            floatActivity.startActivityForResult(intent, REQUEST_CODE_SCAN);
            floatActivity.overridePendingTransition(R.anim.enteranim1, R.anim.exitanim);
        } else if (v.getId() == R.id.torvivex_code_get) {
            // Acts as the countdown lock: once the handler has replaced the label with seconds,
            // the text no longer equals get_code and the press is dropped until the label is
            // restored.
            if(!tvGetCode.getText().toString().equals(floatActivity.getString(R.string.get_code))){
                return;
            }
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("code", SDKConfig.phoneNumber);
        } else if (v.getId() == R.id.torvivex_ok) {
            // switchItem makes exactly one of the three layouts visible, so one branch below
            // always sets type and value. The type strings 3, 1 and 4 match the ones DataResponse
            // maps back to labels.
            String type = "";
            String value = "";
            if(vLayoutDeviceId.getVisibility() == View.VISIBLE){
                type = "3";
                value = etDeviceId.getText().toString();
                if(TextUtils.isEmpty(value)){
                    ToastUtil.showToast(floatActivity, R.string.pls_input_deviceid);
                    return;
                }
            }else if(vLayoutCardId.getVisibility() == View.VISIBLE){
                type = "1";
                value = etCardId.getText().toString();
                if(TextUtils.isEmpty(value)){
                    ToastUtil.showToast(floatActivity, R.string.pls_input_cardid);
                    return;
                }
            }else if(vLayoutUserId.getVisibility() == View.VISIBLE){
                type = "4";
                value = etUserId.getText().toString();
                if(TextUtils.isEmpty(value)){
                    ToastUtil.showToast(floatActivity, R.string.pls_input_userid);
                    return;
                }
            }
            // The code is checked after the id, so an empty id is reported first even when both
            // are empty.
            String code = etCode.getText().toString();
            if(TextUtils.isEmpty(code)){
                ToastUtil.showToast(floatActivity, R.string.pls_input_code);
                return;
            }
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("setaccount", SDKConfig.phoneNumber, type, value, code);
        } else if (v.getId() == R.id.torvivex_unbind) {
            // Unbind sends only the phone number; the bound id is not needed for the request.
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("unbind", SDKConfig.phoneNumber);
        }
    }

    /**
     * Index 0, 1 or 2 selects device, card or user id. The chosen tab gets a bold title, a visible
     * underline and its input row, and the other two are reset. Any other index leaves all three
     * normal and hidden.
     */
    private void switchItem(int index){
        ((TextView)vItemDeviceId.findViewById(R.id.torvivex_item_deviceid_title)).setTypeface(
                Typeface.defaultFromStyle(index == 0 ? Typeface.BOLD : Typeface.NORMAL));
        ((TextView)vItemCardId.findViewById(R.id.torvivex_item_cardid_title)).setTypeface(
                Typeface.defaultFromStyle(index == 1 ? Typeface.BOLD : Typeface.NORMAL));
        ((TextView)vItemUserId.findViewById(R.id.torvivex_item_userid_title)).setTypeface(
                Typeface.defaultFromStyle(index == 2 ? Typeface.BOLD : Typeface.NORMAL));
        vItemDeviceId.findViewById(R.id.torvivex_item_deviceid_line).setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        vItemCardId.findViewById(R.id.torvivex_item_cardid_line).setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        vItemUserId.findViewById(R.id.torvivex_item_userid_line).setVisibility(index == 2 ? View.VISIBLE : View.GONE);
        vLayoutDeviceId.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        vLayoutCardId.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        vLayoutUserId.setVisibility(index == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Seconds left on the get-code button; DataResponse sets it to countdownMax and the handler
     * decrements it.
     */
    private int countdownStep = 0;
    /**
     * With TIME_COUNT_DOWN at 1000 ms, this gives a 60-second wait before another code can be
     * requested.
     */
    private int countdownMax = 60;
    private static final int HANDLE_COUNT_DOWN = 1;
    private static final int TIME_COUNT_DOWN = 1000;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the page, and each tick updates tvGetCode from that thread.
     */
    private Handler handler = new Handler() {
        // Each tick decrements once and schedules the next only while time remains. Starting from
        // 60, the first tick shows 59 and the sixtieth reaches 0, which restores the get_code text
        // and so unlocks the button.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLE_COUNT_DOWN) {
                // Skips the tick if no layout has been bound yet, and in that case does not
                // schedule another one.
                if(tvGetCode == null) {
                    return;
                }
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
}
