/*
 * Binds the phone to a gateway found on the local network. After loading, the page polls every two
 * seconds for a discovered gateway host. It then runs a chain of background requests: getGWSN asks
 * the gateway for its SN, makepair drops the old pairing and pairs with the new SN, and syncCloud
 * re-syncs the bindings. DataResponse starts each step when the one before it succeeds. The steps
 * share state through the static SDKConfig fields gw_host, sn and new_sn, which OnLoadpage clears
 * first. close stops the polling and restarts gateway discovery if the handler had shut it down.
 */
package com.selvemex.smarthome.page;

import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.BindInfo;
import com.selvemex.smarthome.bean.ResponseData;
import com.selvemex.smarthome.bean.SNInfo;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.discover.DiscoverGatewayThread;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.R;
import com.torvivex.smarthomemobile.cache.DeviceCache;
import com.torvivex.smarthomemobile.cache.SceneCache;

public class APBindPage extends FloatPage implements View.OnClickListener {
    private String TAG = APBindPage.class.getSimpleName();
    /**
     * The one shared page handed out by getInstance. Because the object is reused, its fields keep
     * their values from one load to the next.
     */
    private static APBindPage instancePage = null;
    private EditText etPassword;
    private TextView tvWifiSSID;
    /**
     * The page that was current before this one loaded; close puts it back as
     * AbstractPage.currentPage.
     */
    private AbstractPage previousPage;
    /**
     * The SN passed in as page data, sent as the check code of the getGWSN request.
     */
    private String inputSN;

    /**
     * True only while this page has closed the gateway discovery thread, so close knows to start
     * it again.
     */
    private boolean isStopDiscover = false;

    /**
     * Counts the poll messages handled since the last load; OnLoadpage sets it back to 0.
     */
    private int searchIndex;
    /**
     * Caps the number of polls: with the 2000 ms delay, the page waits at most about 20 seconds
     * for a gateway host.
     */
    private final int SEARCH_COUNT = 10;
    private final static int HANDLE_EVENT_SEARCH = 1;
    private final static int TIME_EVENT_SEARCH = 2 * 1000;
    // Polls until the gateway host is discovered or SEARCH_COUNT attempts are used up
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == HANDLE_EVENT_SEARCH) {
                    Log.i(TAG, "handleMessage(HANDLE_EVENT_SEARCH): SDKConfig.sn = " + SDKConfig.sn
                            + ", SDKConfig.new_sn = " + SDKConfig.new_sn
                            + ", searchIndex = " + searchIndex);
                    // The counter is raised before the check, so the tenth message (searchIndex
                    // 10) is the last one. For example, at the third message with no host yet, 3 <
                    // 10, so another poll is scheduled 2 seconds later.
                    searchIndex++;
                    if ((searchIndex < SEARCH_COUNT) && (TextUtils.isEmpty(SDKConfig.gw_host))) {
                        handler.sendEmptyMessageDelayed(HANDLE_EVENT_SEARCH, TIME_EVENT_SEARCH);
                    } else {
                        // This branch is reached when a host was found or when the count ran out.
                        // If the count ran out with no host, nothing more happens and polling
                        // simply stops.
                        if (!TextUtils.isEmpty(SDKConfig.gw_host)) {
                            try {
                                // Discovery is closed once a host is known. isStopDiscover is set
                                // only if closing did not throw, so close restarts discovery only
                                // when it was actually stopped.
                                DiscoverGatewayThread.getInstance().closeAll();
                                isStopDiscover = true;
                            } catch (Exception e) {
                                Log.e(TAG, "DataResponse(getGWSN): e = ", e);
                            }
                            // Starts the request chain, using the SN given to this page as the
                            // check code.
                            execute("getGWSN", inputSN);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private APBindPage() {
    }

    public static APBindPage getInstance() {
        if (instancePage == null) {
            instancePage = new APBindPage();
        }
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int newConfig) {

    }

    @Override
    public void OnLoadpage(final FloatActivity activity) throws Exception {
        // Remembers the caller so close can restore it, then makes this page current.
        previousPage = AbstractPage.currentPage;
        AbstractPage.currentPage = this;
        // data is the object handed to the page when it was opened; it must be a String or null,
        // or the cast throws.
        inputSN = (String) data;
        Log.i(TAG, "OnLoadpage(): inputSN = " + inputSN);
        View page = activity.getLayoutInflater().inflate(R.layout.ap_bind, null);
        activity.addView(page);

        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_title_div));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_title_back));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_title_text));

        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_hint));

        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_wifilist));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_wifilist_icon));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_wifilist_text));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_wifilist_click));

        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_wifipwd));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_wifipwd_icon));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_wifipwd_text));
        Base360Util.setViewLayoutParames(page.findViewById(R.id.apbind_wifipwd_click));


        // White backgrounds for the two rows, with a corner radius of 8 scaled by Base360Util.
        ViewUtil.setBackground(page.findViewById(R.id.apbind_wifilist), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(page.findViewById(R.id.apbind_wifipwd), ViewUtil.getBackGround(0xFFFFFFFF, Base360Util.getCornetRadius(8)));

        page.findViewById(R.id.apbind_title_back).setOnClickListener(this);
        page.findViewById(R.id.apbind_wifilist_click).setOnClickListener(this);
        page.findViewById(R.id.apbind_wifipwd_click).setOnClickListener(this);

        tvWifiSSID = (TextView) page.findViewById(R.id.apbind_wifilist_text);
        etPassword = (EditText) page.findViewById(R.id.apbind_wifipwd_text);

        // The shared instance may have run before, so its discovery state is reset. Clearing
        // gw_host makes the handler wait for a fresh discovery instead of reusing an old host.
        isStopDiscover = false;
        SDKConfig.gw_host = null;
        SDKConfig.new_sn = null;
        searchIndex = 0;
        // The first poll runs two seconds after load.
        handler.sendEmptyMessageDelayed(HANDLE_EVENT_SEARCH, TIME_EVENT_SEARCH);
        try {
            // A failure to stop the VPN is only logged and does not block binding.
            SmartHomeClient.stopVPN();
        } catch (Exception e) {
            Log.e(TAG, "DataResponse(getGWSN): e = ", e);
        }
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // prames[0] is the flag; the getGWSN branch also reads prames[1]. Each branch reports
        // through pushData under its own flag, passing null when it throws, and DataResponse
        // branches on those same flags.
        String flag = prames[0].toString();
        if (flag.equals("makepair")) {
            try {
                Log.i(TAG, "DataRequest(makepair): SDKConfig.new_sn = " + SDKConfig.new_sn + ", SDKConfig.phoneNumber = " + SDKConfig.phoneNumber);
                try {
                    // The old pairing is removed first, but only when both the current SN and the
                    // phone number are known. If the removal fails, it is logged and pairing still
                    // goes ahead.
                    if (!TextUtils.isEmpty(SDKConfig.sn) && !TextUtils.isEmpty(SDKConfig.phoneNumber)) {
                        ResponseData response = SmartHomeClient.deletePair(SDKConfig.sn, SDKConfig.phoneNumber);
                        Log.i(TAG, "DataRequest(makepair): deletePair, response = " + response);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "DataRequest(makepair): deletePair, e = ", e);
                }

                // Pairs with the SN that the getGWSN step stored in SDKConfig.new_sn.
                ResponseData response = SmartHomeClient.makePair(SDKConfig.new_sn);
                this.pushData(response, "makepair");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                this.pushData(null, "makepair");
            }
        } else if (flag.equals("syncCloud")) {
            try {
                BindInfo bindInfo = SmartHomeHelper.syncCloud();
                this.pushData(bindInfo, "syncCloud");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                this.pushData(null, "syncCloud");
            }
        } else if (flag.equals("getGWSN")) {
            try {
                String checkCode = prames[1].toString();
                // Queries the discovered gateway at gw_host and gw_port, with the check code and
                // gw_psurl.
                SNInfo snInfo = SmartHomeHelper.getGWSNInfo(SDKConfig.gw_host, SDKConfig.gw_port, checkCode, SDKConfig.gw_psurl);
                Log.i(TAG, "DataRequest(getGWSN): snInfo = " + snInfo);
                this.pushData(snInfo, "getGWSN");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                this.pushData(null, "getGWSN");
            }
        }
    }

    @Override
    protected void DataResponse(Object result, String flag) throws Exception {
        if (flag.equals("makepair")) {
            try {
                ResponseData response = (ResponseData) result;
                Log.i(TAG, "DataResponse(makepair): response = " + response);
                // A null response (the request threw) or a non-zero code leaves SDKConfig.sn
                // unchanged and shows the user nothing.
                if (response != null) {
                    if (response.code == 0) {
                        Log.i(TAG, "DataResponse(makepair): SDKConfig.sn = " + SDKConfig.sn + " ,SDKConfig.new_sn = " + SDKConfig.new_sn);
                        // Only on code 0 does the new SN become the current one. The scene and
                        // device caches are then cleared so no data from the previous gateway
                        // remains. Next, the cloud sync starts and the MQ service is told to
                        // restart.
                        SDKConfig.sn = SDKConfig.new_sn;
                        SmartHomeClient.deletePairByOther();
                        try {
                            SmartHomeClient.stopVPN();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SceneCache.getInstance().clear();
                        DeviceCache.getInstance().clear();
                        execute("syncCloud");
                        MainActivity.getInstance().cmdSmartHomeService("restart_mq");
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "DataResponse(makepair): e = ", e);
            }
        } else if (flag.equals("syncCloud")) {
            BindInfo bindInfo = (BindInfo) result;
            // The sync counts as successful only if a BindInfo came back with syncCloudFlag set; a
            // null result from a failed request counts as failure.
            boolean isSyncSuc = false;
            try {
                if ((bindInfo != null) && (bindInfo.syncCloudFlag)) {
                    isSyncSuc = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!isSyncSuc) {
                // On failure the user is prompted, and confirming the prompt restarts the app.
                String msg = floatActivity.getString(R.string.need_restart_app);
                DialogUtil.showPromptDialog(floatActivity, msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is read from the clicked view's tag. Then the float page
                        // closes, MainActivity finishes and a new MainActivity is started.
                        Dialog dialog = (Dialog) v.getTag();
                        dialog.cancel();
                        floatActivity.exit();
                        MainActivity.getInstance().finish();
                        floatActivity.startActivity(new Intent(floatActivity, MainActivity.class));
                    }
                });
            }
        } else if (flag.equals("getGWSN")) {
            // The gateway's SN becomes the new SN, and pairing with it starts.
            SNInfo snInfo = (SNInfo) result;
            // A non-null result, code 0 and a non-empty sn are all required; if any is missing,
            // the chain stops here.
            if (snInfo != null && snInfo.code == 0 && !TextUtils.isEmpty(snInfo.sn)) {
                SDKConfig.new_sn = snInfo.sn;
                execute("makepair");
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        // Cancels any pending poll so the handler cannot start a request after the page has
        // closed.
        handler.removeMessages(HANDLE_EVENT_SEARCH);
        AbstractPage.currentPage = previousPage;
        try {
            Log.i(TAG, "close(): isStopDiscover = " + isStopDiscover);
            // Restarts discovery only if the handler stopped it, then clears the flag so a second
            // close does not start it again.
            if (isStopDiscover) {
                DiscoverGatewayThread.getInstance().start();
                isStopDiscover = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(int flag, Object data) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.apbind_title_back) {
            // The title back button closes the float activity.
            floatActivity.exit();
        } else if (v.getId() == R.id.apbind_wifilist_click) {

        } else if (v.getId() == R.id.apbind_wifipwd_click) {
            // The masked text type (the layout's initial textPassword) switches to plain text; any
            // other input type switches back to the masked one.
            if (etPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
        }
    }
}
