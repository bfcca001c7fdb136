/*
 * Shows a floating page with one gateway's name, manufacturer/model and serial number, and lets
 * the user switch to another gateway by scanning a QR code. OnLoadpage builds the view and fills
 * it from the page data when that data is present; otherwise it shows a waiting dialog and calls
 * execute with the tag "getgwinfo". DataRequest handles that same tag, pairs with the server and
 * tags its pushData result the same way, so DataResponse either fills the text views or shows a
 * prompt dialog. The change button opens a confirmation dialog, then startQrCode checks the camera
 * permission and opens the scanner. callback hands the scanned text to GWBindPage.
 */
package com.selvemex.smarthome.page;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.BaseUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.GateWayInfo;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.notify.BroadcastEvent;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.page.dialogs.calls.DialogCall;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.window.ErrWindow;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;
import com.karics.library.zxing.android.CaptureActivity;

public class GWPage extends FloatPage implements View.OnClickListener {

    /**
     * One shared instance, so the view fields and dialogs below persist between loads and are
     * overwritten on each OnLoadpage.
     */
    private static GWPage instancePage = null;
    private String TAG = GWPage.class.getSimpleName();
    private TextView tvName;
    private TextView tvMN;
    private TextView tvSN;

    /**
     * Set to whatever page was current when this page loaded; close puts it back as currentPage.
     */
    private AbstractPage previousPage;

    /**
     * The gateway-change confirmation dialog; onClick cancels it from its yes/no buttons, which
     * only exist once showGatewayDialog has created it.
     */
    private SelvemexDialog dialog;
    /**
     * Non-null only while a "getgwinfo" fetch is pending; DataResponse cancels it and clears it
     * before handling any result.
     */
    private SelvemexDialog waitingDialog;
    /**
     * callback only acts on results that carry this request code, which startQrCode uses when it
     * opens the scanner.
     */
    public static final int REQUEST_CODE_SCAN = 100;
    /**
     * Matched in onResultPermissions to resume the scan after the camera permission prompt.
     */
    private static final int REQ_PERM_CAMERA = 101;//授权请求校检
    /**
     * Last scanned text, passed unchanged to GWBindPage.
     */
    private String scanQRStr;//二维码结果字符串

    /**
     * Private so that the page is only obtained through getInstance.
     */
    private GWPage() {
    }

    public static GWPage getInstance() {
        if (instancePage == null) {
            instancePage = new GWPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int type) {

    }

    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // Saves the page stack before taking it over; the order matters, because swapping these
        // two lines would make previousPage point at this page.
        previousPage = currentPage;
        currentPage = this;
        // A null here means no gateway was handed in, and the info is fetched further down; any
        // non-null value that is not a GateWayInfo throws ClassCastException.
        GateWayInfo gwInfo = (GateWayInfo) data;
        View v = activity.getLayoutInflater().inflate(R.layout.gw, null);
        activity.addView(v);

        // The title bar, info card, each info row with its title, text and divider, and the change
        // button all go through the same layout adjustment before any backgrounds are set.
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_title_text));

        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_info_title));

        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_info));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_name));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_name_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_name_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_name_line));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_mn));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_mn_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_mn_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_mn_line));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_sn));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_sn_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_sn_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_sn_line));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.gw_change));


        // White card with radius 8; the change button uses the colour value and radius 22 that the
        // dialog buttons in showGatewayDialog reuse.
        ViewUtil.setBackground(v.findViewById(R.id.gw_info), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.gw_change), ViewUtil.getBackGround(-9731611, Base360Util.getCornetRadius(22)));

        // Both buttons share this page as listener, and onClick tells them apart by view id.
        v.findViewById(R.id.gw_title_back).setOnClickListener(this);
        v.findViewById(R.id.gw_change).setOnClickListener(this);

        // These fields must be assigned before the fetch below, since DataResponse writes into
        // them when the result arrives.
        tvName = (TextView) v.findViewById(R.id.gw_name_text);
        tvMN = (TextView) v.findViewById(R.id.gw_mn_text);
        tvSN = (TextView) v.findViewById(R.id.gw_sn_text);
        // No data: show the spinner and fetch in the background, with the fields left empty until
        // DataResponse runs.
        if (gwInfo == null) {
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            this.execute("getgwinfo");
        } else {
            tvName.setText(gwInfo.name);
            // Joins the non-empty parts with a slash: manufacturer "M1" and model "X2" give
            // "M1/X2", only "X2" gives "X2", and neither gives an empty string.
            String mn = "";
            if (!TextUtils.isEmpty(gwInfo.manufacturer)) {
                mn = gwInfo.manufacturer;
            }
            if (!TextUtils.isEmpty(gwInfo.model)) {
                if (!TextUtils.isEmpty(mn)) {
                    mn += "/";
                }
                mn += gwInfo.model;
            }
            tvMN.setText(mn);

            tvSN.setText(gwInfo.sn);
        }
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // Only the "getgwinfo" tag is handled; prames must contain at least one non-null element
        // or this line throws.
        if (prames[0].toString().equals("getgwinfo")) {
            try {
                Log.i(TAG, "DataRequest(getgwinfo): SDKConfig.new_sn = " + SDKConfig.new_sn + ", SDKConfig.sn = " + SDKConfig.sn + ", SDKConfig.phoneNumber = " + SDKConfig.phoneNumber);
                // Without a serial number or phone number no request is made, and the null result
                // shows up as the failure dialog.
                if (TextUtils.isEmpty(SDKConfig.sn) || TextUtils.isEmpty(SDKConfig.phoneNumber)) {
                    this.pushData(null, "getgwinfo");
                    return;
                }

                // A code of 0 means pairing succeeded, and the gateway details come from a second
                // call; any other response object is passed on whole so DataResponse can read its
                // errorCode and message.
                ResponseData responseData = SmartHomeClient.getPairInfo(SDKConfig.sn, SDKConfig.phoneNumber);
                if (responseData != null) {
                    if (responseData.code == 0) {
                        GateWayInfo gwInfo = SmartHomeClient.getGateWayInfo();
                        this.pushData(gwInfo, "getgwinfo");
                    } else {
                        this.pushData(responseData, "getgwinfo");
                    }
                } else {
                    this.pushData(null, "getgwinfo");
                }

            } catch (Exception e) {
                // Every failure still pushes a result, so DataResponse runs and the waiting dialog
                // is never left open.
                Log.e(TAG, "", e);
                this.pushData(null, "getgwinfo");
            }
        }
    }

    @Override
    protected void DataResponse(Object data, String type) throws Exception {
        if (type.equals("getgwinfo")) {
            try {
                // Runs before any branch, so the spinner closes whether the result is data, an
                // error or null.
                if (waitingDialog != null) {
                    waitingDialog.cancel();
                    waitingDialog = null;
                }
                // Null covers missing credentials, a null response and exceptions alike;
                // confirming the prompt closes the dialog, whose reference is read from the
                // button's tag, and then exits the floating activity.
                if (data == null) {//服务器请求失败
                    String msg = this.getActivity().getString(R.string.fail_get_gwinfo);
                    DialogUtil.showPromptDialog(this.getActivity(), msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Dialog d = (Dialog) view.getTag();
                            d.cancel();
                            GWPage.this.floatActivity.exit();
                        }
                    });
                } else if (data instanceof GateWayInfo) {
                    Log.i(TAG, "DataResponse(gwInfo): result instanceof GateWayInfo");
                    GateWayInfo gwInfo = (GateWayInfo) data;
                    Log.i(TAG, "DataResponse(gwInfo): gwInfo = " + gwInfo);
                    // A GateWayInfo can itself carry a non-zero code; then its own message, if
                    // any, replaces the default failure text.
                    if (gwInfo != null && gwInfo.code == 0) {
                        tvName.setText(gwInfo.name);
                        String mn = "";
                        if (!TextUtils.isEmpty(gwInfo.manufacturer)) {
                            mn = gwInfo.manufacturer;
                        }
                        if (!TextUtils.isEmpty(gwInfo.model)) {
                            if (!TextUtils.isEmpty(mn)) {
                                mn += "/";
                            }
                            mn += gwInfo.model;
                        }
                        tvMN.setText(mn);

                        tvSN.setText(gwInfo.sn);
                    } else {
                        String msg = floatActivity.getString(R.string.fail_get_gwinfo);
                        if (gwInfo != null && !TextUtils.isEmpty(gwInfo.message)) {
                            msg = gwInfo.message;
                        }
                        DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Dialog d = (Dialog) view.getTag();
                                d.cancel();
                                GWPage.this.floatActivity.exit();

                            }
                        });
                    }
                } else if (data instanceof ResponseData) {
                    ResponseData responseData = (ResponseData) data;
                    String msg = floatActivity.getString(R.string.fail_get_gwinfo);
                    if (responseData != null) {
                        // Any errorCode other than "C_DEV_007" falls through to the generic exit
                        // prompt below, with the server message if one is given.
                        if (TextUtils.isEmpty(responseData.errorCode) || !responseData.errorCode.equals("C_DEV_007")) {
                            if (!TextUtils.isEmpty(responseData.message)) {
                                msg = responseData.message;
                            }
                        } else {
                            // For "C_DEV_007" the prompt's button opens GWAddPage instead of
                            // exiting, and the fallback text is the no_family_member string.
                            if (!TextUtils.isEmpty(responseData.message)) {
                                msg = responseData.message;
                            } else {
                                msg = floatActivity.getString(R.string.no_family_member);
                            }
                            DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Dialog d = (Dialog) view.getTag();
                                    d.cancel();
                                    try {
                                        GWAddPage.getInstance().load(null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Returning here keeps the generic exit prompt below from being shown
                            // as well.
                            return;
                        }

                    }
                    // The generic error prompt; confirming it closes the floating activity.
                    DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Dialog d = (Dialog) view.getTag();
                            d.cancel();
                            GWPage.this.floatActivity.exit();
                        }
                    });
                }
            } catch (Exception e) {
                // Errors while building the UI are only logged; the waiting dialog is already gone
                // by then, so the user may see no prompt at all.
                Log.e(TAG, "", e);
            }

        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Restores the page that was current before OnLoadpage, which undoes the swap made there.
        currentPage = previousPage;
    }

    @Override
    public void onReceive(int flag, Object data) {
        Log.i(TAG, "onReceive(): flag = " + flag);
        // Only flag 0 carrying the serial-number-change event starts a new fetch; every other
        // broadcast is ignored.
        if (flag == 0) {
            if (data != null && data.equals(BroadcastEvent.USER_CONFIG_SN_CHANGE)) {
                waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
                this.execute("getgwinfo");
            }
        }
    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Cancelled scans and other request codes are ignored; the scanner's text is read from the
        // "codedContent" extra.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                //返回扫描结果
                scanQRStr = data.getStringExtra("codedContent");
                GWBindPage.getInstance().load(scanQRStr);
            }
        }
    }

    @Override
    public void onResultPermissions(FloatActivity activity, int requestCode, String[] permissions, int[] grantResults) throws Exception {
        if (requestCode == REQ_PERM_CAMERA) {
            // An empty grantResults array, as when the prompt is dismissed, counts as a denial and
            // only shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startQrCode();
            } else {
                Toast.makeText(activity, activity.getString(R.string.pls_open_camera_permission), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick(): v = " + v);
        // Handles the page's back and change buttons as well as the dialog's yes/no buttons, which
        // showGatewayDialog wires to this same listener.
        if (v.getId() == R.id.gw_title_back) {
            this.floatActivity.exit();
        } else if (v.getId() == R.id.gw_change) {
            showGatewayDialog();
        } else if (v.getId() == R.id.dialog_gateway_btn_yes) {
            // The dialog is closed before the scan starts, and a failure to start the scanner is
            // only printed.
            dialog.cancel();
            try {
                startQrCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.dialog_gateway_btn_no) {
            dialog.cancel();
        }
    }

    private void showGatewayDialog() {
        try {
            // The callback receives the created dialog and sets up its views, backgrounds and
            // button listeners; a failure there is logged and shown in an error window.
            DialogCall call = new DialogCall() {
                @Override
                public void call(final Dialog dialog) {
                    try {
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);

                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_title));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_hint));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_btn));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_btn_yes));
                        Base360Util.setViewLayoutParames(dialog.findViewById(R.id.dialog_gateway_btn_no));

                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_gateway), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_gateway_btn_yes), ViewUtil.getBackGround(-9731611, Base360Util.getCornetRadius(22)));
                        ViewUtil.setBackground(dialog.findViewById(R.id.dialog_gateway_btn_no), ViewUtil.getBackGround(-9731611, Base360Util.getCornetRadius(22)));

                        dialog.findViewById(R.id.dialog_gateway_btn_yes).setOnClickListener(GWPage.this);
                        dialog.findViewById(R.id.dialog_gateway_btn_no).setOnClickListener(GWPage.this);

                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        ErrWindow.getInstance().open(AbstractPage.getActivity().getApplicationContext(), e);
                    }
                }
            };
            // The new dialog replaces the dialog field, which onClick uses to cancel it; it is
            // centered and sized to the full screen width and height.
            dialog = new SelvemexDialog(floatActivity, R.layout.dialog_gateway, call);
            dialog.setGravityDirection(Gravity.CENTER);
            dialog.setWidth(BaseUtil.getScreenWidth(false));
            dialog.setHeight(BaseUtil.getScreenHeight(false));
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "showGatewayDialog", e);
        }
    }

    /**
     * When the camera permission is missing, this requests it, showing the rationale toast first
     * when Android asks for one, and returns; onResultPermissions calls this method again once it
     * is granted. With the permission held, it opens the scanner for a result that callback
     * receives under REQUEST_CODE_SCAN.
     */
    public void startQrCode() {
        // 申请相机权限
        if (ContextCompat.checkSelfPermission(floatActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 申请权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(floatActivity, Manifest.permission.CAMERA)) {
                Toast.makeText(floatActivity, floatActivity.getString(R.string.pls_open_camera_permission), Toast.LENGTH_LONG).show();
            }
            ActivityCompat.requestPermissions(floatActivity, new String[]{Manifest.permission.CAMERA}, REQ_PERM_CAMERA);
            return;
        }
        // 二维码扫码
        Intent intent = new Intent(floatActivity, CaptureActivity.class);
        floatActivity.startActivityForResult(intent, REQUEST_CODE_SCAN);
        // Sets the enter and exit animations for the scanner screen; it has to follow
        // startActivityForResult to apply to that transition.
        floatActivity.overridePendingTransition(R.anim.enteranim1, R.anim.exitanim);
    }
}
