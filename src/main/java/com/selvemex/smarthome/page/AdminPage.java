/*
 * Asks for an administrator account and password and checks them with the cloud before letting the
 * caller continue. onClick validates the two fields, shows a waiting dialog and starts the
 * verifyadmin request. DataRequest turns the boolean check into a ResponseData with code 0 or 1.
 * DataResponse then closes the dialog and either sets RESULT_OK and exits or shows an error toast.
 * While open, the page registers itself as current and restores the earlier page on close.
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
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.oauth.CloudOAuthClient;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class AdminPage extends FloatPage implements View.OnClickListener {
    private String TAG = AdminPage.class.getSimpleName();
    private static AdminPage instancePage = null;
    private EditText etAccount;
    private EditText etPassword;
    private AbstractPage previousPage;
    /**
     * Set by onClick before the request starts, then cancelled and set to null in DataResponse.
     */
    private SelvemexDialog waitingDialog;
    private SelvemexDialog dialog;

    private AdminPage() {
    }

    public static AdminPage getInstance() {
        if (instancePage == null) {
            instancePage = new AdminPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int newConfig) {

    }

    @Override
    public void OnLoadpage(final FloatActivity activity) throws Exception {
        previousPage = AbstractPage.currentPage;
        AbstractPage.currentPage = this;
        View page = activity.getLayoutInflater().inflate(R.layout.admin, null);
        activity.addView(page);

        Base360Util.setViewLayoutParames(page.findViewById(R.id.admin_title_div));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.admin_title_back));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.admin_title_text));

        Base360Util.setViewLayoutParames(page.findViewById(R.id.admin_body));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.admin_body_title));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.admin_body_account));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.admin_body_password));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.admin_ok));

        // Both input boxes get a white fill, a 0xFF475769 outline, radius 10 and a border 1 unit
        // wide, all scaled by Base360Util.
        ViewUtil.setBackground(page.findViewById(R.id.admin_body_account), ViewUtil.getBackGround(0xFFFFFFFF, 0xFF475769, Base360Util.getCornetRadius(10), Base360Util.getWidth(1)));
        ViewUtil.setBackground(page.findViewById(R.id.admin_body_password), ViewUtil.getBackGround(0xFFFFFFFF, 0xFF475769, Base360Util.getCornetRadius(10), Base360Util.getWidth(1)));

        ViewUtil.setBackground(page.findViewById(R.id.admin_ok), ViewUtil.getBackGround(0xFF258FFC, Base360Util.getCornetRadius(8)));

        page.findViewById(R.id.admin_title_back).setOnClickListener(this);
        page.findViewById(R.id.admin_ok).setOnClickListener(this);

        etAccount = (EditText) page.findViewById(R.id.admin_body_account);
        etPassword = (EditText) page.findViewById(R.id.admin_body_password);
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        String flag = prames[0].toString();
        if (flag.equals("verifyadmin")) {
            try {
                // prames[1] and prames[2] are the account and password text from onClick, passed
                // on exactly as entered.
                String admin = (String) prames[1];
                String newMD5 = (String) prames[2];
                // the administrator's account and password, checked by the cloud's login
                ResponseData rlt = new ResponseData();
                // A true check maps to code 0 and a false one to code 1.
                rlt.code = CloudOAuthClient.checkUserPassword(admin, newMD5) ? 0 : 1;
                // The account-error message is set on both outcomes, but DataResponse shows it
                // only for a non-zero code.
                rlt.message = floatActivity.getString(R.string.account_error);
                this.pushData(rlt, "verifyadmin");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                // A thrown check yields null, which DataResponse shows as the modify_failed toast.
                this.pushData(null, "verifyadmin");
            }
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        if (flag.equals("verifyadmin")) {
            ResponseData rlt = (ResponseData) result;
            Log.i(TAG, "DataResponse(verifyadmin): rlt = " + rlt);
            // The dialog is cleared first on every outcome, so it never stays on screen.
            if (waitingDialog != null) {
                waitingDialog.cancel();
                waitingDialog = null;
            }
            if (rlt == null) {
                ToastUtil.showToast(floatActivity, R.string.modify_failed);
            } else {
                if (rlt.code == 0) {
                    // the page that asked for the check (EditWiFiPage) goes on with its change
                    floatActivity.setResult(Activity.RESULT_OK);
                    // setResult runs before exit, so the OK result is already set when the float
                    // activity closes.
                    floatActivity.exit();
                } else {
                    ToastUtil.showToast(floatActivity, rlt.message);
                }
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Puts the earlier page back as current.
        AbstractPage.currentPage = previousPage;
    }

    @Override
    public void onReceive(int flag, Object data) {

    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent intent) throws Exception {

    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick(): v = " + v);
        if (v.getId() == R.id.admin_title_back) {
            floatActivity.exit();
        } else if (v.getId() == R.id.admin_ok) {
            // The account is checked first, and focus moves to the first empty field without
            // sending anything. For example, with both fields empty, only the account field gets
            // focus.
            if (TextUtils.isEmpty(etAccount.getText())) {
                etAccount.requestFocus();
                return;
            }
            if (TextUtils.isEmpty(etPassword.getText())) {
                etPassword.requestFocus();
                return;
            }

            String admin = etAccount.getText().toString();
            String newMD5 = etPassword.getText().toString();
            // The dialog is kept in waitingDialog so DataResponse can cancel it when the result
            // arrives.
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("verifyadmin", admin, newMD5);
        }
    }
}
