/*
 * Gives a WebView page four JavaScript-callable methods; as written they have no effect, with
 * lc_init returning 0 and the other three returning immediately.
 */
package com.selvemex.smarthomemobile.js;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class LCJS {
    private static final String TAG = LCJS.class.getSimpleName();

    /**
     * Static, so each new instance replaces the WebView held for all instances.
     */
    private static WebView wv;
    private Activity mActivity;

    public LCJS(Activity activity, WebView wv) {
        this.mActivity = activity;
        this.wv = wv;
    }

    @JavascriptInterface
    public int lc_init() {
        return 0;
    }

    @JavascriptInterface
    public void startSearch(String devId, String wifiPwd, int timeout) {

    }

    @JavascriptInterface
    public void stopSearch() {
    }

    @JavascriptInterface
    public void addDevice(String devId, String devSc, String devPwd) {

    }
}
