/*
 * Polls the device's Wi-Fi backhaul status and shows one of three panels: searching, a failure
 * result, or success. OnLoadpage shows the searching panel, sets a budget of six attempts and
 * starts the first query. DataRequest fetches the status through SmartHomeClient and pushes it to
 * DataResponse, which shows success on a "COMPLETED" status or schedules a retry on the handler
 * five seconds later. The handler decrements the budget and either queries again or, once it runs
 * out, shows the result panel. close restores the previous page and drops any pending retry.
 */
package com.selvemex.smarthome.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ViewUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.SmartHomeClient;
import com.selvemex.smarthome.bean.WifiBackhaul;
import com.torvivex.smarthomemobile.FloatActivity;
import com.torvivex.smarthomemobile.R;

public class WiFiConnectPage extends FloatPage implements View.OnClickListener {
    private String TAG = WiFiConnectPage.class.getSimpleName();

    /**
     * Attempts left; reset to 6 on each load and decremented by the handler after each failed
     * query.
     */
    private int getCount;
    private static WiFiConnectPage instancePage;
    private AbstractPage previousPage;
    private boolean isStopDiscover = false;
    private View vSearching;
    private View vSearchResult;
    private View vSearchSuccess;

    private static final int HANDLE_EVENT_GETWIFI = 1;
    /**
     * Delay in milliseconds between a failed query and the handler message that follows it.
     */
    private static final int TIME_EVENT_GETWIFI = 5000;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds the
     * page and its messages may update views there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (msg.what == HANDLE_EVENT_GETWIFI) {
                    // Trace: load sets 6 and runs query 1; each failure lands here after 5 s, so
                    // failures drop the count 5, 4, 3, 2, 1 while queries 2 to 6 run, and the
                    // sixth failure reaches 0 and shows the result panel, about 30 s of waiting in
                    // all.
                    getCount--;
                    if (getCount <= 0) {
                        vSearching.setVisibility(View.GONE);
                        vSearchResult.setVisibility(View.VISIBLE);
                        vSearchSuccess.setVisibility(View.GONE);
                    } else {
                        execute("getWifiBackhaul");
                    }
                }
            } catch (Exception e) {
                // Exceptions from execute or the views are only printed, so one failure ends this
                // retry chain without crashing.
                e.printStackTrace();
            }
        }
    };

    private WiFiConnectPage() {
    }

    /**
     * Lazily creates the instance; close never clears it, so later loads reuse the same page and
     * OnLoadpage resets its state.
     */
    public static WiFiConnectPage getInstance() {
        if (instancePage == null)
            instancePage = new WiFiConnectPage();
        return instancePage;
    }

    @Override
    public void ConfigurationChanged(int arg0) {
    }

    @Override
    public void OnLoadpage(FloatActivity floatActivity) throws Exception {
        previousPage = currentPage;
        currentPage = this;

        View v = floatActivity.getLayoutInflater().inflate(R.layout.gw_connect,
                null);
        floatActivity.addView(v);

        Base360Util
                .setViewLayoutParames(v.findViewById(R.id.wificonnect_title_div));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_title_back));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_title_text));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wificonnect_body));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_icon2));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_hint2));
        Base360Util.setViewLayoutParames(v.findViewById(R.id.wificonnect_result));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_result_icon));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_result_hint));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_result_hint2));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_result_btn));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_success));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_success_icon));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_success_hint));
        Base360Util.setViewLayoutParames(v
                .findViewById(R.id.wificonnect_success_btn));

        ViewUtil.setBackground(v.findViewById(R.id.wificonnect_result),
                ViewUtil.getBackGround(0xffffffff, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.wificonnect_result_btn),
                ViewUtil.getBackGround(0xff6b81e5, Base360Util.getCornetRadius(22)));
        ViewUtil.setBackground(v.findViewById(R.id.wificonnect_success),
                ViewUtil.getBackGround(0xffffffff, Base360Util.getCornetRadius(8)));
        ViewUtil.setBackground(v.findViewById(R.id.wificonnect_success_btn),
                ViewUtil.getBackGround(0xff6b81e5, Base360Util.getCornetRadius(22)));

        v.findViewById(R.id.wificonnect_title_back).setOnClickListener(this);
        v.findViewById(R.id.wificonnect_result_btn).setOnClickListener(this);
        v.findViewById(R.id.wificonnect_success_btn).setOnClickListener(this);

        vSearching = v.findViewById(R.id.wificonnect_body);
        vSearchResult = v.findViewById(R.id.wificonnect_result);
        vSearchSuccess = v.findViewById(R.id.wificonnect_success);
        vSearching.setVisibility(View.VISIBLE);
        vSearchResult.setVisibility(View.GONE);
        vSearchSuccess.setVisibility(View.GONE);
        // Six attempts spaced five seconds apart; see the handler for how the count is spent.
        getCount = 3 * 2;
        execute("getWifiBackhaul");
    }

    @Override
    protected void DataRequest(Object... prames) throws Exception {
        // Only "getWifiBackhaul" requests are handled, and the first parameter must be present.
        if (prames[0].toString().equals("getWifiBackhaul")) {
            try {
                WifiBackhaul wifiBackhau = SmartHomeClient.getWifiBackhaul();
                Log.i(TAG, "DataRequest(getWifiBackhaul): wifiBackhau = " + wifiBackhau);
                pushData(wifiBackhau, "getWifiBackhaul");
            } catch (Exception e) {
                Log.e(TAG, "", e);
                // A failed fetch pushes null, which DataResponse treats as not yet connected and
                // retries.
                pushData(null, "getWifiBackhaul");
            }
        }
    }

    @Override
    protected void DataResponse(Object result, String requestType) throws Exception {
        if (requestType.equals("getWifiBackhaul")) {
            WifiBackhaul wifiBackhaul = (WifiBackhaul) result;
            // Success needs a non-null result, code 0 and a Status equal to "COMPLETED" ignoring
            // case; any other state schedules the next attempt rather than showing failure
            // straight away.
            if (wifiBackhaul == null || wifiBackhaul.code != 0 || TextUtils.isEmpty(wifiBackhaul.Status) || !wifiBackhaul.Status.equalsIgnoreCase("COMPLETED")) {
                handler.sendEmptyMessageDelayed(HANDLE_EVENT_GETWIFI, TIME_EVENT_GETWIFI);
            } else {
                vSearching.setVisibility(View.GONE);
                vSearchResult.setVisibility(View.GONE);
                vSearchSuccess.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void close() throws Exception {
        Log.i(TAG, "close(): previousPage = " + previousPage);
        AbstractPage.currentPage = previousPage;
        // Dropping the pending message ends the retry loop, so no query or view update runs after
        // the page closes.
        handler.removeMessages(HANDLE_EVENT_GETWIFI);
    }

    @Override
    public void onReceive(int flag, Object data) {
        Log.i(TAG, "onReceive(): flag = " + flag + ", data = " + data);
    }

    @Override
    public void callback(Activity activity, int requestCode, int resultCode,
                         Intent data) throws Exception {
        Log.i(TAG, "callback(): requestCode = " + requestCode + ", resultCode = " + resultCode);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wificonnect_title_back) {
            floatActivity.exit();
        } else if (v.getId() == R.id.wificonnect_result_btn) {
            // The result button closes this page and opens WifiPage with null data; a failure to
            // load it is only printed.
            floatActivity.exit();
            try {
                WifiPage.getInstance().load(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.wificonnect_success_btn) {
            floatActivity.exit();
        }
    }
}
