package com.selvemex.smarthomemobile.util;

import android.util.Log;

/**
 * Info log of the JD device pages and JS bridge.
 */
public class MyLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
