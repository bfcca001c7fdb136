/*
 * Shows a floating page where the user replaces the SSID and password of one Wi-Fi network and
 * sends the change to the smart-home service. OnLoadpage takes the network's WiFiInfo from the
 * page data, builds and sizes the layout and fills in the current values. The OK button checks the
 * three fields and opens AdminPage. On RESULT_OK, callback shows a waiting dialog and runs the
 * "modifywifi" request. DataRequest calls SmartHomeClient.modifyWifi and pushes the result under
 * that same key to DataResponse, which closes the dialog and reports the outcome. The shared
 * currentPage is switched on load and restored on close.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.WiFiInfo;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class EditWiFiPage extends FloatPage implements View.OnClickListener {

    private String TAG = EditWiFiPage.class.getSimpleName();

    /**
     * The single shared instance, so fields such as wi, the edit boxes and waitingDialog carry
     * over from one opening to the next until reassigned.
     */
    private static EditWiFiPage instancePage;

    /**
     * Page that was current before this one loaded, kept so close() can hand control back to it.
     */
    private AbstractPage previousPage;

    private EditText etNewSSID;
    private EditText etNewPassword;
    private EditText etNewPassword2;

    private SelvemexDialog waitingDialog;

    /**
     * Cancelled after a successful change in DataResponse, and only if it is non-null.
     */
    private SelvemexDialog dialog;

    /**
     * Network being edited. Its status, type, wifiType and showEnable are sent back unchanged
     * alongside the new SSID and password.
     */
    private WiFiInfo wi;

    private EditWiFiPage() {

    }

    /**
     * Creates the page on the first call and returns that same object on every later call.
     */
    public static EditWiFiPage getInstance() {
        if (instancePage == null) {
            instancePage = new EditWiFiPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int flag) {
    }

    @Override
    public void OnLoadpage(final FloatActivity activity) throws Exception {
        // Records the page order before taking over, and close() reverses it.
        previousPage = currentPage;
        currentPage = this;

        // The page data must be a WiFiInfo or this cast throws. Its wifiType must be non-null,
        // since equals is called on it below.
        wi = (WiFiInfo) data;

        // Inflated with no parent and then added to the float activity's own container.
        View route = activity.getLayoutInflater().inflate(R.layout.edit_wifi, null);
        activity.addView(route);

        // Each view gets its own Base360Util.setViewLayoutParames call here, so a view added to
        // the layout but left off this list does not get that call.
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_title_div));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_title_back));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_title_text));

        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_body));

        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now_title));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now_name));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now_name_title));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now_name_text));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now_name_line));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now_password));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now_password_title));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now_password_text));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_now_password_show));

        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new_title));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new_name));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new_name_title));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new_name_text));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new_name_line));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new_password));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new_password_title));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new_password_text));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new_password_show));

        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new2_title));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new2));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new2_password));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new2_password_title));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new2_password_text));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_new2_password_show));

        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_btn));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_btn_cancel));
        Base360Util.setViewLayoutParames(route.findViewById(R.id.editwifi_btn_ok));

        // The two cards get white rounded backgrounds. Cancel gets a white fill with a 1-unit
        // 0xFF258FFC border, and OK gets a solid 0xFF258FFC fill.
        ViewUtil.setBackground(route.findViewById(R.id.editwifi_now), ViewUtil.getBackGround(Color.WHITE,
                Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(route.findViewById(R.id.editwifi_new), ViewUtil.getBackGround(Color.WHITE,
                Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(route.findViewById(R.id.editwifi_btn_cancel), ViewUtil.getBackGround(Color.WHITE,
                0xFF258FFC, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
        ViewUtil.setBackground(route.findViewById(R.id.editwifi_btn_ok), ViewUtil.getBackGround(0xFF258FFC,
                Base360Util.getCornetRadius(8)));

        route.findViewById(R.id.editwifi_title_back).setOnClickListener(this);

        // Each eye icon carries, as its tag, the text field it toggles. onClick casts that tag to
        // EditText, so these fields must be EditText in the layout.
        route.findViewById(R.id.editwifi_now_password_show).setTag(route.findViewById(R.id.editwifi_now_password_text));
        route.findViewById(R.id.editwifi_now_password_show).setOnClickListener(this);

        route.findViewById(R.id.editwifi_new_password_show).setTag(route.findViewById(R.id.editwifi_new_password_text));
        route.findViewById(R.id.editwifi_new_password_show).setOnClickListener(this);

        route.findViewById(R.id.editwifi_new2_password_show).setTag(route.findViewById(R.id.editwifi_new2_password_text));
        route.findViewById(R.id.editwifi_new2_password_show).setOnClickListener(this);

        route.findViewById(R.id.editwifi_btn_cancel).setOnClickListener(this);
        route.findViewById(R.id.editwifi_btn_ok).setOnClickListener(this);

        TextView tvTitle = (TextView) route.findViewById(R.id.editwifi_title_text);
        TextView tvNowSSID = (TextView) route.findViewById(R.id.editwifi_now_name_text);
        TextView tvNowPassword = (TextView) route.findViewById(R.id.editwifi_now_password_text);
        etNewSSID = (EditText) route.findViewById(R.id.editwifi_new_name_text);
        etNewPassword = (EditText) route.findViewById(R.id.editwifi_new_password_text);
        etNewPassword2= (EditText) route.findViewById(R.id.editwifi_new2_password_text);

        // The title is a type prefix followed by the "setting" text. For example, wifiType "guest"
        // gives wifi_guest text plus setting text, while an unknown type keeps just the setting
        // text. The checks are exact string matches, so at most one prefix is added.
        String title = floatActivity.getString(R.string.setting);
        if (wi.wifiType.equals("home")) {
            title = floatActivity.getString(R.string.wifi_home) + title;
        } else if (wi.wifiType.equals("child")) {
            title = floatActivity.getString(R.string.wifi_child) + title;
        }
        if (wi.wifiType.equals("guest")) {
            title = floatActivity.getString(R.string.wifi_guest) + title;
        }
        if (wi.wifiType.equals("iot")) {
            title = floatActivity.getString(R.string.wifi_iot) + title;
        }

        tvTitle.setText(title);
        // Current SSID and password are shown as stored in wi.
        tvNowSSID.setText(wi.ssid);
        tvNowPassword.setText(wi.password);

    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // prames[0] is the request key. For "modifywifi", prames[1] and prames[2] are the new SSID
        // and password in the order callback passes them.
        if (prames[0].toString().equals("modifywifi")) {
            try {
                String ssid = (String) prames[1];
                String password = (String) prames[2];
                ResponseData rlt = SmartHomeClient.modifyWifi(ssid, password, wi.status, wi.type, wi.wifiType,
                        wi.showEnable);
                // The result is handed to DataResponse under the same key it was requested with.
                pushData(rlt, "modifywifi");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                // Any failure, including a cast error or a client exception, is pushed as null,
                // which DataResponse turns into the modify_failed toast.
                pushData(null, "modifywifi");
            }

        }

    }

    @Override
    protected void DataResponse(Object data, String datatype) throws Exception {
        if (datatype.equals("modifywifi")) {
            ResponseData rlt = (ResponseData) data;
            Log.i(TAG, "DataResponse(modifywifi): rlt = " + rlt);
            // The waiting dialog is closed first on every outcome. The field is cleared so a later
            // response does not cancel it again.
            if (waitingDialog != null) {
                waitingDialog.cancel();
                waitingDialog = null;
            }
            if (rlt == null) {
                ToastUtil.showToast(floatActivity, R.string.modify_failed);
            } else if (rlt.code == 0) {
                if (dialog != null) {
                    dialog.cancel();
                }
                ToastUtil.showToast(floatActivity, R.string.modify_success);
            } else {
                ToastUtil.showToast(floatActivity, rlt.message);
            }
        }
    }

    @Override
    public void onReceive(int flag, Object obj) {
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Hands the current-page slot back to whatever was current when this page loaded.
        currentPage = previousPage;
    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent intent) throws Exception {
        // AdminPage hands back RESULT_OK once the administrator is verified: the change is sent
        if (resultCode == Activity.RESULT_OK) {
            // The dialog is shown before the request starts and is dismissed only in DataResponse.
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            // Field values are read here when verification returns, not when OK was pressed.
            execute("modifywifi", etNewSSID.getText().toString(), etNewPassword.getText().toString());
        }
    }

    @Override
    public void onClick(View view) {
        Log.i(TAG, "onClick(): v = " + view);
        if (view.getId() == R.id.editwifi_title_back) {
            // Leaves without sending anything, the same as the cancel button.
            floatActivity.exit();
        } else if (view.getId() == R.id.editwifi_now_password_show
                || view.getId() == R.id.editwifi_new_password_show
                || view.getId() == R.id.editwifi_new2_password_show) {
            // toggle between plain text and hidden password input
            EditText tv = (EditText) view.getTag();
            // 0x80 is the password variation bit of the input type. For example, 129 & 0x80 =
            // 0x80, so a hidden field switches to plain TYPE_CLASS_TEXT (1) and shows the "show"
            // icon.
            if ((tv.getInputType() & 0x80) == 0x80) {
                tv.setInputType(InputType.TYPE_CLASS_TEXT);
                ((ImageView) view).setImageResource(R.drawable.icon_show_password);
            } else {
                // 129 is TYPE_CLASS_TEXT (1) plus the password variation (128), which hides the
                // text again.
                tv.setInputType(129);
                ((ImageView) view).setImageResource(R.drawable.icon_hide_password);
            }
        } else if (view.getId() == R.id.editwifi_btn_cancel) {
            floatActivity.exit();
        } else if (view.getId() == R.id.editwifi_btn_ok) {
            // Fields are checked in screen order. The first empty one gets focus and nothing is
            // sent.
            if (TextUtils.isEmpty(etNewSSID.getText())) {
                etNewSSID.requestFocus();
            } else if (TextUtils.isEmpty(etNewPassword.getText())) {
                etNewPassword.requestFocus();
            } else if (TextUtils.isEmpty(etNewPassword2.getText())) {
                etNewPassword2.requestFocus();
            } else {
                String ssid = etNewSSID.getText().toString();
                String password = etNewPassword.getText().toString();
                String password2 = etNewPassword2.getText().toString();
                // A mismatched confirmation only moves focus to the second password box, with no
                // message shown.
                if (password.equals(password2)) {
                    try {
                        // Opens admin verification with no page data, and the change is sent only
                        // from callback. A load failure is just printed, so the page stays open
                        // with its inputs intact.
                        AdminPage.getInstance().load(null, floatActivity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    etNewPassword2.requestFocus();
                }
            }
        }

    }
}
