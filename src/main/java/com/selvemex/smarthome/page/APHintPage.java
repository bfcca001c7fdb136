/*
 * Shows a hint screen that the user must confirm with a checkbox before the gateway search on the
 * previous page runs again. The OK button goes ahead only when the box is checked; it then asks a
 * previous GWBindPage to research() and closes this page. The title back button and back() both
 * make a previous GWBindPage exit, and the title button also closes this float activity. While
 * open, the page registers itself as current and restores the earlier page on close.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.bean.WifiResponse;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class APHintPage extends FloatPage implements View.OnClickListener {
    private String TAG = APHintPage.class.getSimpleName();
    private static APHintPage instancePage = null;
    private SelvemexDialog waitingDialog;
    /**
     * The page that was current before loading. close restores it, and it is checked for
     * GWBindPage when leaving.
     */
    private AbstractPage previousPage;
    private CheckBox cbCheck;

    private APHintPage() {
    }

    public static APHintPage getInstance() {
        if (instancePage == null) {
            instancePage = new APHintPage();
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
        View page = activity.getLayoutInflater().inflate(R.layout.aphint, null);
        activity.addView(page);

        Base360Util.setViewLayoutParames(page.findViewById(R.id.aphint_title_div));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.aphint_title_back));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.aphint_title_text));

        Base360Util.setViewLayoutParames(page.findViewById(R.id.aphint_hint));

        Base360Util.setViewLayoutParames(page.findViewById(R.id.aphint_image));

        Base360Util.setViewLayoutParames(page.findViewById(R.id.aphint_check));

        Base360Util.setViewLayoutParames(page.findViewById(R.id.aphint_ok));

        // The OK button gets a solid 0xFF6B81E5 fill, with the radius value 90 passed unscaled.
        ViewUtil.setBackground(page.findViewById(R.id.aphint_ok), ViewUtil.getBackGround(0xFF6B81E5, 90));

        page.findViewById(R.id.aphint_title_back).setOnClickListener(this);
        page.findViewById(R.id.aphint_ok).setOnClickListener(this);

        // The confirmation box that the OK handler requires to be checked.
        cbCheck = (CheckBox) page.findViewById(R.id.aphint_check);
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        String flag = prames[0].toString();
        if (flag.equals("setaphint")) {
            try {
                String satartTimer = prames[1].toString();
            } catch (Exception e) {
                Log.e(TAG, "", e);
                this.pushData(null, "setwifi");
            }
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        if (flag.equals("setwifi")) {
            // Cancels the waiting dialog only if one is set.
            if (waitingDialog != null) {
                waitingDialog.cancel();
            }

            WifiResponse wifiResponse = (WifiResponse) result;
            if (wifiResponse != null) {
                wifiResponse.back_errorCode.equals("0");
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
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent intent) throws Exception {
        // Only logs the activity result; no state changes.
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
    }

    @Override
    public void back () {
        // Makes a GWBindPage underneath exit; this method does not close this page itself.
        if (previousPage instanceof GWBindPage) {
            ((GWBindPage) previousPage).exit();
        }
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick(): v = " + v);
        if (v.getId() == R.id.aphint_title_back) {
            // Closing here also closes a GWBindPage underneath, so going back leaves the whole
            // binding flow.
            floatActivity.exit();

            if (previousPage instanceof GWBindPage) {
                ((GWBindPage) previousPage).exit();
            }
        } else if (v.getId() == R.id.aphint_ok) {
            boolean isCheck = cbCheck.isChecked();
            // If the box is unchecked, a toast asks the user to confirm the connection and nothing
            // else happens.
            if (!isCheck) {
                ToastUtil.showToast(floatActivity, R.string.pls_confirm_connect);
                return;
            }

            Log.i(TAG, "onClick(): previousPage = " + previousPage);
            // The previous GWBindPage is asked to research() before this page exits; any other
            // previous page is left alone.
            if (previousPage instanceof GWBindPage) {
                ((GWBindPage) previousPage).research();
            }
            floatActivity.exit();
        }
    }
}
