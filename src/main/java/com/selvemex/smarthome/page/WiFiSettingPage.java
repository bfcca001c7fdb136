/*
 * Shows the gateway's Wi-Fi networks as read-only cards grouped by network type. OnLoadpage
 * inflates the screen, opens a waiting dialog and passes the "getwifis" flag to execute.
 * DataRequest fetches the list from SmartHomeClient and hands it to pushData under that same flag,
 * or hands null if an exception occurs. DataResponse matches the flag, closes the dialog, and
 * either calls updateWiFis or shows a toast. The page is one shared instance, so previousPage is
 * overwritten on every load, and close makes it current again; clicks from the title, each card's
 * arrow and each card's eye icon all go to onClick.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.WiFiInfo;
import com.selvemex.smarthome.bean.WiFiList;
import com.selvemex.smarthome.page.dialogs.SelvemexDialog;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;
import com.suke.widget.SwitchButton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WiFiSettingPage extends FloatPage implements View.OnClickListener {

    private String TAG = WiFiSettingPage.class.getSimpleName();
    /**
     * Single shared instance created on the first getInstance call; every load reuses it, so
     * fields such as previousPage and mapLocation carry over between visits.
     */
    private static WiFiSettingPage instancePage;

    /**
     * Page that was current when this one loaded; close makes it current again.
     */
    private AbstractPage previousPage;

    /**
     * Container that receives one section view per network type; updateWiFis empties and refills
     * it.
     */
    private LinearLayout vWiFiList;
    /**
     * Maps each wifiType to the inner layout of its section, so later networks of the same type
     * are appended to the section created for the first one.
     */
    private Map<String, LinearLayout> mapLocation = new HashMap<>();
    /**
     * Opened in OnLoadpage and cancelled in DataResponse whatever the result.
     */
    private SelvemexDialog waitingDialog;

    private WiFiSettingPage() {
    }

    public static WiFiSettingPage getInstance() {
        if (instancePage == null) {
            instancePage = new WiFiSettingPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int flag) {

    }

    @Override
    public void OnLoadpage(FloatActivity activity) throws Exception {
        // Saved before currentPage is replaced; reading it after the assignment would store this
        // page itself.
        this.previousPage = currentPage;
        currentPage = this;
        View v = activity.getLayoutInflater().inflate(R.layout.wifi_setting, null);
        activity.addView(v);
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifisetting_title_div));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifisetting_title_back));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifisetting_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifisetting_scroll));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wifisetting_body));

        // Only the back button gets a listener here; the card controls are wired per item in
        // updateWiFis.
        v.findViewById(R.id.wifisetting_title_back).setOnClickListener(this);

        // The body view doubles as the list container, so it must be found before updateWiFis
        // runs.
        vWiFiList = v.findViewById(R.id.wifisetting_body);
        // The dialog is opened before the request starts so DataResponse always has one to cancel.
        waitingDialog = DialogUtil.showWaitingDialog(floatActivity);
        execute("getwifis");
    }
    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // Only the "getwifis" flag is handled; any other flag does nothing and pushes no data.
        if (prames[0].toString().equals("getwifis")) {
            try {
                WiFiList rlt = SmartHomeClient.getWifis();
                pushData(rlt, "getwifis");
            } catch (Exception e) {
                Log.e(TAG, "DataRequest(getwifis) failed", e);
                pushData(null, "getwifis");
            }
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        if (flag.equals("getwifis")) {
            WiFiList rlt = (WiFiList) result;
            Log.i(TAG, "DataResponse(getwifis): rlt = " + rlt);
            // A null result cancels the dialog and shows a load error. A non-zero code shows the
            // server message.
            waitingDialog.cancel();
            // Code 0 is success, and the network list, which may be null, goes straight to
            // updateWiFis.
            if (rlt != null && rlt.code == 0) {
                updateWiFis(rlt.lst);
            } else if (rlt != null) {
                ToastUtil.showToast(floatActivity, rlt.message);
            } else {
                ToastUtil.showToast(floatActivity, R.string.load_failed_from_gw);
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Restores the page saved in OnLoadpage; nothing else is torn down here.
        AbstractPage.currentPage = previousPage;
    }

    @Override
    public void onReceive(int flag, Object data) {

    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode, Intent data) throws Exception {

    }


    @Override
    public void onClick(View v) {
        Log.i(TAG, "onClick(): v = " + v);
        // Back leaves this page through the hosting activity.
        if (v.getId() == R.id.wifisetting_title_back) {
            floatActivity.exit();
        } else if (v.getId() == R.id.wifisetting_item_name_arrow) {
            try {

                // The arrow's tag holds the WiFiInfo set in updateWiFis, so the edit page opens on
                // that card's network; a failure there is only printed.
                WiFiInfo wi = (WiFiInfo) v.getTag();
                EditWiFiPage.getInstance().load(wi, floatActivity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.wifisetting_item_password_show) {
            // The eye icon's tag is the password TextView of the same card, so each icon toggles
            // only its own field.
            TextView tv = (TextView) v.getTag();
            // 0x80 is the password-variation bit that the else branch sets. When the bit is
            // present, the field becomes plain text and the icon shows the revealed state;
            // otherwise masking is restored. Example: after the else branch the type holds that
            // bit, so the next click reveals the text.
            if ((tv.getInputType() & 0x80) == 0x80) {
                tv.setInputType(InputType.TYPE_CLASS_TEXT);
                ((ImageView) v).setImageResource(R.drawable.icon_show_password);
            } else {
                tv.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                ((ImageView) v).setImageResource(R.drawable.icon_hide_password);
            }
        }
    }

    /**
     * Rebuilds all cards from lst. Sections appear in the order their wifiType is first met, and
     * each network becomes a card inside its section. Example: types home, guest, home give two
     * sections, with home holding the first and third networks.
     */
    private void updateWiFis(List<WiFiInfo> lst) {
        // Both the map and the views are emptied so a second call does not append to sections left
        // from the previous one.
        mapLocation.clear();
        vWiFiList.removeAllViews();
        if (lst != null && lst.size() >= 0) {
            Log.i(TAG, "updateWiFis(): lst.size() = " + lst.size());
            for (int i = 0; i < lst.size(); i++) {
                WiFiInfo wi = lst.get(i);
                String wifiType = wi.wifiType;
                // Networks without a type are dropped and get no card.
                if (TextUtils.isEmpty(wifiType)) {
                    continue;
                }
                LinearLayout layout = null;
                if (mapLocation.containsKey(wifiType)) {
                    layout = mapLocation.get(wifiType);
                } else {
                    // This is the first network of its type, so a new section is inflated and its
                    // inner layout is registered in mapLocation.
                    View v = floatActivity.getLayoutInflater().inflate(R.layout.wifi_setting_class, null);
                    vWiFiList.addView(v);
                    Base360Util.setViewLayoutParames(v.findViewById(R.id.wifisetting_class));
                    Base360Util.setViewLayoutParames(v.findViewById(R.id.wifisetting_class_title));
                    Base360Util.setViewLayoutParames(v.findViewById(R.id.wifisetting_class_div));
                    TextView tvLocation = v.findViewById(R.id.wifisetting_class_title);

                    // Only the four known types get a title; any other type gets a section whose
                    // title stays as the layout defines it.
                    if (wifiType.equals("home")) {
                        tvLocation.setText(R.string.wifi_home);
                    } else if (wifiType.equals("child")) {
                        tvLocation.setText(R.string.wifi_child);
                    } else if (wifiType.equals("guest")) {
                        tvLocation.setText(R.string.wifi_guest);
                    } else if (wifiType.equals("iot")) {
                        tvLocation.setText(R.string.wifi_iot);
                    }
                    layout = v.findViewById(R.id.wifisetting_class_div);
                    mapLocation.put(wifiType, layout);
                }

                // Each network gets its own card, appended to its section's inner layout.
                View vItem = floatActivity.getLayoutInflater().inflate(R.layout.wifi_setting_item, null);
                layout.addView(vItem);
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_access));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_access_title));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_access_switch));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_access_line));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_name));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_name_title));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_name_text));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_name_arrow));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_name_line));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_password));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_password_title));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_password_text));
                Base360Util.setViewLayoutParames(vItem.findViewById(R.id.wifisetting_item_password_show));

                ViewUtil.setBackground(vItem.findViewById(R.id.wifisetting_item), ViewUtil.getBackGround(0xffffffff, Base360Util.getCornetRadius(8)));

                // The tag carries the network to onClick, which passes it to EditWiFiPage.
                vItem.findViewById(R.id.wifisetting_item_name_arrow).setTag(wi);
                vItem.findViewById(R.id.wifisetting_item_name_arrow).setOnClickListener(this);
                // The arrow opens EditWiFiPage, whose change is sent once AdminPage verified the
                // administrator.
                vItem.findViewById(R.id.wifisetting_item_name_arrow).setVisibility(View.VISIBLE);

                // Tagging the icon with its own card's password field is what lets one shared
                // onClick handler toggle the right field.
                vItem.findViewById(R.id.wifisetting_item_password_show).setTag(vItem.findViewById(R.id.wifisetting_item_password_text));
                vItem.findViewById(R.id.wifisetting_item_password_show).setOnClickListener(this);

                SwitchButton sb = vItem.findViewById(R.id.wifisetting_item_access_switch);
                TextView tvSSID = vItem.findViewById(R.id.wifisetting_item_name_text);
                TextView tvPassword = vItem.findViewById(R.id.wifisetting_item_password_text);

                // The switch only mirrors showEnable; clicks are disabled so the state cannot be
                // changed here.
                sb.setChecked(wi.showEnable);
                sb.setClickable(false);
                tvSSID.setText(wi.ssid);
                // The password is set as stored; whether it shows masked depends on the field's
                // input type from the layout until the eye icon is pressed.
                tvPassword.setText(wi.password);
            }
        }

    }

}
