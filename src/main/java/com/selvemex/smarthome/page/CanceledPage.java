/*
 * Runs a two-step account deletion inside the floating activity: the user first re-enters their
 * password, which is checked with the cloud OAuth client, and only after that check passes is the
 * confirmation panel shown, whose OK button deletes the account. OnLoadpage inflates, scales and
 * styles the layout and sends every click to onClick. onClick shows a waiting dialog and calls
 * execute with a flag; DataRequest runs the network call matching that flag and pushes its result
 * under the same flag; DataResponse closes the dialog and updates the UI. The page is one lazily
 * created instance, so previousPage, the dialog and the view references carry over between loads
 * and are replaced on each OnLoadpage.
 */
package com.selvemex.smarthome.page;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.oauth.CloudOAuthClient;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;

public class CanceledPage extends FloatPage implements View.OnClickListener {

    private String TAG = CanceledPage.class.getSimpleName();
    private static CanceledPage instancePage;

    private CanceledPage(){
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * load reuses one page and its fields.
     */
    public static CanceledPage getInstance(){
        if( instancePage == null ){
            instancePage = new CanceledPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int newConfig) {
    }

    /**
     * The page that was current when this one loaded; close writes it back into currentPage.
     */
    private AbstractPage previousPage;
    @Override
    public void OnLoadpage(FloatActivity floatActivity) throws Exception {
        // Saved before currentPage is overwritten; swapping these two lines would make close
        // restore this page instead of the one beneath it.
        previousPage = currentPage;
        currentPage = this;

        View v = floatActivity.getLayoutInflater().inflate(R.layout.canceled,null);
        floatActivity.addView(v);

        // Every sized view in both panels goes through Base360Util.setViewLayoutParames, so a view
        // added to this layout needs the same call to match the others.
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_body));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_hint1));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_icon));

        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_hint2));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_hint3));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_hint4));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_hint5));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_hint6));

        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_btn));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_btn_cancel));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_btn_ok));

        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_password));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_password_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_password_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_password_hide));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.canceled_password_next));

        // onClick and DataResponse use these references to switch between the password panel and
        // the confirmation panel and to read the typed password.
        vCanceled = v.findViewById(R.id.canceled_body);
        vPassword = v.findViewById(R.id.canceled_password);
        etPassword = ((EditText)v.findViewById(R.id.canceled_password_text));

        // Rounded backgrounds are built in code: both panels use radius 8 and the filled buttons
        // radius 22, while the outlined OK button and the password box also get a border of width
        // 1.
        ViewUtil.setBackground(v.findViewById(R.id.canceled_body), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.canceled_btn_cancel), ViewUtil.getBackGround(0xff6b81e5, Base360Util.getCornetRadius(22)));
        ViewUtil.setBackground(v.findViewById(R.id.canceled_btn_ok), ViewUtil.getBackGround(0x006b81e5, 0xffd0d7e0, Base360Util.getCornetRadius(22), Base360Util.getWidth(1)));

        ViewUtil.setBackground(v.findViewById(R.id.canceled_password), ViewUtil.getBackGround(Color.WHITE, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.canceled_password_text), ViewUtil.getBackGround(Color.WHITE, 0xffd0d7e0, Base360Util.getCornetRadius(8), Base360Util.getWidth(1)));
        ViewUtil.setBackground(v.findViewById(R.id.canceled_password_next), ViewUtil.getBackGround(0xff6b81e5, Base360Util.getCornetRadius(22)));

        // Each clickable view uses this page as its listener, so onClick tells them apart by view
        // id.
        v.findViewById(R.id.canceled_title_back).setOnClickListener(this);
        v.findViewById(R.id.canceled_btn_cancel).setOnClickListener(this);
        v.findViewById(R.id.canceled_btn_ok).setOnClickListener(this);
        v.findViewById(R.id.canceled_password_hide).setOnClickListener(this);
        v.findViewById(R.id.canceled_password_next).setOnClickListener(this);
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // prames[0] is the flag, and onClick only ever passes "canceled" or "checkpwd"; each
        // branch pushes its result under the same flag that DataResponse checks.
        String flag = prames[0].toString();
        if( flag.equals("canceled") ){
            // The deleteAccount result is only logged and any exception from it is swallowed, so
            // what the user sees depends only on canceledAccout below.
            try{
                ResponseData rd = SmartHomeClient.deleteAccount(SDKConfig.phoneNumber);
                Log.i(TAG, "DataRequest(canceled): deleteAccount, responseData = "+rd);
            }catch(Exception e){
                e.printStackTrace();
            }
            // Any exception becomes a null push, which DataResponse reports with the generic
            // cancellation-failed toast.
            try{
                ResponseData rd = SmartHomeHelper.canceledAccout();
                pushData(rd, "canceled");
            }catch(Exception e){
                pushData(null, "canceled");
            }
        }else if( flag.equals("checkpwd") ){
            try{
                // prames[1] is the text typed into the password field; onClick rejects an empty
                // value before this can run.
                String password = prames[1].toString();
                boolean rst = CloudOAuthClient.checkUserPassword(SDKConfig.phoneNumber, password);
                pushData(rst, "checkpwd");
            }catch(Exception e){
                pushData(null, "checkpwd");
            }
        }
    }

    /**
     * Created in onClick just before each execute call and cancelled in both DataResponse
     * branches, so the dialog stays on screen until its request's result arrives.
     */
    private SelvemexDialog waitingDialog;
    @Override
    protected void DataResponse(Object data, String flag) throws Exception {
        if( flag.equals("canceled") ){
            ResponseData rd = (ResponseData)data;
            Log.i(TAG, "DataResponse(canceled): rlt = "+rd);
            waitingDialog.cancel();
            if( rd == null ){
                ToastUtil.showToast(floatActivity, R.string.account_canceled_failed);
            }else if( rd.code == 0 ){
                SmartHomeClient.logout();
                floatActivity.exit();
                if( MainActivity.getInstance().isLogin ){
                    MainActivity.getInstance().isLogin = false;
                }
                MainActivity.getInstance().logout();
            }else{
                ToastUtil.showToast(floatActivity, rd.message);
            }
        }else if( flag.equals("checkpwd") ){
            // a failed request delivers null, treated as a wrong password
            boolean rst = data != null && (boolean)data;
            Log.i(TAG, "DataResponse(checkpwd): rlt = "+rst);
            waitingDialog.cancel();
            // Only a confirmed password hides the password panel and reveals the confirmation
            // panel with the delete buttons.
            if( rst == true ){
                vPassword.setVisibility(View.GONE);
                vCanceled.setVisibility(View.VISIBLE);
            }else{
                ToastUtil.showToast(floatActivity, R.string.password_error);
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = "+previousPage);
        // Puts back the page that was current before this one loaded.
        currentPage = previousPage;
    }

    @Override
    public void onReceive(int command, Object param) {
    }

    private EditText etPassword;
    private View vCanceled;
    private View vPassword;

    @Override
    public void onClick(View v) {
        if( v.getId() == R.id.canceled_title_back ){
            // Back steps from the confirmation panel to the password panel; only when the password
            // panel is already showing does it leave the floating activity and reload the account
            // page.
            if( vPassword.getVisibility() != View.VISIBLE ){
                vPassword.setVisibility(View.VISIBLE);
                vCanceled.setVisibility(View.GONE);
            }else{
                floatActivity.exit();
                try {
                    AccountPage.getInstance().load(SmartHomeClient.getAccount());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if( v.getId() == R.id.canceled_btn_cancel ){
            floatActivity.exit();
        }else if( v.getId() == R.id.canceled_btn_ok ){
            // Starts the deletion; the result comes back in DataResponse under the "canceled"
            // flag.
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("canceled");
        }else if( v.getId() == R.id.canceled_password_hide ){
            ImageView ivPassword = (ImageView)v;
            // Each tap flips the field between the two input-type values and swaps the show/hide
            // icon to match; any starting value other than 144 falls into the else branch and is
            // set to 144.
            if( etPassword.getInputType() == 144 ){
                ivPassword.setImageResource(R.drawable.icon_hide_password);
                etPassword.setInputType(129);
            }else{
                ivPassword.setImageResource(R.drawable.icon_show_password);
                etPassword.setInputType(144);
            }
        }else if( v.getId() == R.id.canceled_password_next ){
            String password = etPassword.getText().toString();
            // An empty password gets a toast here, so no dialog or request is started.
            if( TextUtils.isEmpty(password) ) {
                ToastUtil.showToast(floatActivity, R.string.pls_input_password);
                return ;
            }
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("checkpwd", password);
        }
    }

}
