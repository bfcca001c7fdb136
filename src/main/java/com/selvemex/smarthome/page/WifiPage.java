/*
 * Lets the user point the gateway's Wi-Fi backhaul at the network the phone is on, typing only the
 * password. OnLoadpage builds the form and reads the phone's current SSID only when both location
 * permissions are already held. If a permission is missing, OnLoadpage sends it through
 * PermissionUtil and onResultPermissions takes over; if location services are off, a dialog leads
 * to the system settings, and callback re-reads the SSID for REQUEST_CODE. Pressing OK passes
 * "setwifi" with the SSID and password to execute. DataRequest writes the backhaul and switches
 * the work mode, and DataResponse picks where to go next from previousPage, which is saved on load
 * and restored by close.
 */
package com.selvemex.smarthome.page;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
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
import com.selvemex.smarthome.bean.WifiBackhaul;
import com.selvemex.smarthome.bean.WifiResponse;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.selvemex.smarthome.view.util.PermissionUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

import java.util.ArrayList;
import java.util.List;

public class WifiPage extends FloatPage implements View.OnClickListener {

    private String TAG = WifiPage.class.getSimpleName();
    /**
     * Shared instance created on the first getInstance call and reused on every load.
     */
    private static WifiPage instancePage;

    /**
     * Shows the SSID read from the phone; its text is what OK sends to the gateway.
     */
    private TextView tvSSID;
    private EditText etPassword;
    /**
     * Eye icon that toggles etPassword between masked and visible.
     */
    private ImageView ivPassword;

    /**
     * Page that was current when this one loaded; it steers navigation after saving or leaving,
     * and close makes it current again.
     */
    private AbstractPage previousPage;

    private SelvemexDialog waitingDialog;

    /**
     * Request code for both system settings screens opened here; callback re-reads the SSID when
     * either returns.
     */
    private static int REQUEST_CODE = 777;

    private WifiPage() {
    }

    public static WifiPage getInstance() {
        if (instancePage == null) {
            instancePage = new WifiPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int flag) {

    }

    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // Saved before currentPage is replaced with this page.
        this.previousPage = currentPage;
        currentPage = this;
        View v = activity.getLayoutInflater().inflate(R.layout.wifi, null);
        activity.addView(v);
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_hint));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_ssid));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_ssid_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_ssid_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_ssid_click));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_password));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_password_icon));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_password_title));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_password_click));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifi_ok));

        ViewUtil.setBackground(v.findViewById(R.id.wifi_ssid), ViewUtil.getBackGround(0xffffffff, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.wifi_password), ViewUtil.getBackGround(0xffffffff, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.wifi_ok), ViewUtil.getBackGround(0xFF6B81E5, 90));

        v.findViewById(R.id.wifi_title_back).setOnClickListener(this);
        v.findViewById(R.id.wifi_ssid_click).setOnClickListener(this);
        v.findViewById(R.id.wifi_password_click).setOnClickListener(this);
        v.findViewById(R.id.wifi_ok).setOnClickListener(this);

        tvSSID = (TextView) v.findViewById(R.id.wifi_ssid_title);
        etPassword = (EditText) v.findViewById(R.id.wifi_password_title);
        ivPassword = (ImageView) v.findViewById(R.id.wifi_password_click);

        // Coming from DevicePage, the screen is titled as a reconnect instead of keeping the
        // layout's title.
        if (previousPage instanceof DevicePage) {
            ((TextView) v.findViewById(R.id.wifi_title_text)).setText(R.string.gw_wifi_reconnect);
        }

        // Collects each location permission not yet granted; the SSID is read only after both are
        // held.
        List<String> permissions = new ArrayList<>();
        if (!PermissionUtil.selfPermissionGranted(floatActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!PermissionUtil.selfPermissionGranted(floatActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        Log.i(TAG, "OnLoadpage(): before check permission - permissions.size() = " + permissions.size());

        // If any permission is missing, the request is sent and loading stops here. The SSID is
        // then read later from onResultPermissions, and the location-services check is skipped on
        // this path.
        if (permissions.size() > 0) {
            PermissionUtil.requestPermissions(floatActivity, permissions);
            Log.i(TAG, "OnLoadpage(): after check permission - permissions.size() = " + permissions.size());
            return;
        }

        // With permissions held but location services off, the dialog offers the system settings,
        // and the SSID is still read right away.
        if (!isLocationEnabled()) {
            openPermissionLocation();
        }
        getCurrentSSID();
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // Only "setwifi" is handled; prames must hold the flag, the SSID and the password in that
        // order, as onClick passes them.
        if (prames[0].toString().equals("setwifi")) {
            try {
                String SSID = prames[1].toString();
                String Password = prames[2].toString();
                // Defaults used when the gateway returns no backhaul or leaves a field empty.
                String AuthType = "WPA-WPA2-Personal";
                String Enable = "1";

                // The current backhaul is read first so its AuthType and Enable are kept and only
                // the SSID and password change. Example: a backhaul with AuthType set and an empty
                // Enable keeps that AuthType and sends Enable "1".
                WifiBackhaul wifiBackhaul = SmartHomeClient.getWifiBackhaul();
                Log.i(TAG, "DataRequest(setwifi): wifiBackhaul = " + wifiBackhaul);
                if (wifiBackhaul != null) {
                    if (!TextUtils.isEmpty(wifiBackhaul.AuthType)) {
                        AuthType = wifiBackhaul.AuthType;
                    }
                    if (!TextUtils.isEmpty(wifiBackhaul.Enable)) {
                        Enable = wifiBackhaul.Enable;
                    }
                }

                WifiResponse wifiResponse = SmartHomeClient.setWifiBackhaul(AuthType, Enable, Password, SSID);
                Log.i(TAG, "DataRequest(setwifi): wifiResponse = " + wifiResponse);
                // Only when the backhaul write reports code "0" is the work mode switched to
                // "sta", and the pushed result is then that second response; otherwise the first
                // response is pushed. A null back_errorCode throws here and ends in the catch
                // below.
                if (wifiResponse != null && wifiResponse.back_errorCode.equals("0")) {
                    wifiResponse = SmartHomeClient.setWifiWorkMode("sta");
                }
                pushData(wifiResponse, "setwifi");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                // Any exception becomes a null result, which DataResponse reports as a failed
                // setting.
                pushData(null, "setwifi");
            }
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        if (flag.equals("setwifi")) {
            // Cancelled first so the dialog closes on both success and failure.
            waitingDialog.cancel();
            WifiResponse wifiResponse = (WifiResponse) result;
            // This comparison tolerates a null back_errorCode; only code "0" counts as success.
            if (wifiResponse != null && "0".equals(wifiResponse.back_errorCode)) {
                Log.i(TAG, "setwifi(): previousPage = " + previousPage);
                // GWBindPage and DevicePage are told to reload their backhaul before this page
                // exits. From any other page, exit is followed by loading WiFiConnectPage.
                if (previousPage instanceof GWBindPage) {
                    ((GWBindPage) previousPage).getWifiBackhaul();
                    floatActivity.exit();
                } else if (previousPage instanceof DevicePage) {
                    ((DevicePage) previousPage).getWifiBackhaul();
                    floatActivity.exit();
                }else{
                    floatActivity.exit();
                    WiFiConnectPage.getInstance().load(null);
                }
            } else {
                ToastUtil.showToast(floatActivity, floatActivity.getString(R.string.setting_failed));
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        AbstractPage.currentPage = previousPage;
    }

    @Override
    public void onReceive(int flag, Object data) {
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {
        Log.i(TAG,"callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Both settings screens use REQUEST_CODE and the result code is ignored, so returning from
        // either one re-reads the SSID.
        if (requestCode == REQUEST_CODE) {
            getCurrentSSID();
        }
    }

    @Override
    public void onResultPermissions(FloatActivity floatActivity, int requestCode, String[] permissions, int[] grantResults) throws Exception {
        // Only code 123 is handled; any other request code is ignored.
        if (requestCode == 123) {
            // Counts as granted only if the result array is non-empty and every entry is granted;
            // an empty array counts as denied.
            boolean isGranded = true;
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    Log.i(TAG, String.format("onResultPermissions(%d): permissions[%d] = %s, grantResults[%d] = %d", i, i, permissions[i], i, grantResults[i]));
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isGranded = false;
                    }
                }
            } else {
                isGranded = false;
            }
            if (isGranded) {
                getCurrentSSID();
            } else {
                // A denial shows the location dialog instead of reading the SSID.
                openPermissionLocation();
            }
        }
    }

    @Override
    public void back() {
        // Only the GWBindPage beneath is exited here; for any other previous page nothing is done.
        if (previousPage instanceof GWBindPage) {
            ((GWBindPage) previousPage).exit();
        }
    }

    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick(): v = " + v);
        if (v.getId() == R.id.wifi_title_back) {
            // Back closes this page and, when GWBindPage opened it, that page as well.
            floatActivity.exit();
            if (previousPage instanceof GWBindPage) {
                ((GWBindPage) previousPage).exit();
            }
        } else if (v.getId() == R.id.wifi_ssid_click) {
            try {
                // Opens the system Wi-Fi list so the user can join another network; the SSID is
                // refreshed in callback.
                floatActivity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),REQUEST_CODE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.wifi_password_click) {
            // The field counts as visible only when its input type equals 144 exactly. At 144 a
            // click switches it to 129 with the hidden icon. Any other type, including the one
            // from the layout, makes the next click set 144 with the shown icon.
            if (etPassword.getInputType() == 144) {
                ivPassword.setImageResource(R.drawable.icon_hide_password);
                etPassword.setInputType(129);
            } else {
                ivPassword.setImageResource(R.drawable.icon_show_password);
                etPassword.setInputType(144);
            }
        } else if (v.getId() == R.id.wifi_ok) {
            String password = etPassword.getText().toString();
            // An empty password is refused before any request is made.
            if (TextUtils.isEmpty(password)) {
                ToastUtil.showToast(floatActivity, R.string.pls_input_password);
                return;
            }
            // The SSID is whatever the label shows, so it only makes sense after getCurrentSSID
            // has filled it.
            String ssid = tvSSID.getText().toString();
            // Kept in the field so DataResponse can cancel this dialog.
            waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
            execute("setwifi", ssid, password);
        }
    }

    /**
     * Reads the phone's current connection and shows its SSID. The platform returns a UTF-8 SSID
     * wrapped in double quotes, so removing every quote turns "Home" in quotes into Home. With no
     * connection info the label is left unchanged.
     */
    private void getCurrentSSID() {
        WifiManager wifiManager = (WifiManager) floatActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        Log.i(TAG, "getCurrentSSID(): wifiInfo = " + wifiInfo);
        if (wifiInfo != null) {
            Log.i(TAG, "getCurrentSSID(): SSID = " + wifiInfo.getSSID());
            String ssid = wifiInfo.getSSID().replaceAll("\"", "");
            tvSSID.setText(ssid);
        }
    }

    /**
     * From KitKat on, the location mode setting decides, and a missing setting counts as off. On
     * older versions, any non-empty list of allowed providers counts as on.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(floatActivity.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(floatActivity.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Shows a confirm dialog with no title. Cancel closes this page, and also GWBindPage when that
     * page opened this one. The settings button dismisses the dialog and opens the location
     * settings with REQUEST_CODE, so callback re-reads the SSID.
     */
    public void openPermissionLocation() {
        DialogUtil.showConfirmDialog(floatActivity, "", floatActivity.getString(R.string.pls_open_permission_location),
                floatActivity.getString(R.string.btn_cancel), floatActivity.getString(R.string.setting), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        floatActivity.exit();
                        if (previousPage instanceof GWBindPage) {
                            ((GWBindPage) previousPage).exit();
                        }
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The button's tag is expected to hold its dialog; if it does not, the
                            // exception is only printed and the settings screen does not open.
                            Dialog dlg = (Dialog) v.getTag();
                            dlg.dismiss();
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            floatActivity.startActivityForResult(intent, REQUEST_CODE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
    }

}
