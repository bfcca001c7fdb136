package com.selvemex.smarthome.util;

/**
 * Time texts for the client layer's logs. The date forms are those of
 * com.selvemex.android.util.TimeUtil ("yyyy-MM-dd HH:mm:ss").
 */
public class TimeUtil {

    public static String ms2date(long ms) {
        return com.selvemex.android.util.TimeUtil.ms2date(ms);
    }

    public static String currentdate() {
        return com.selvemex.android.util.TimeUtil.currentdate();
    }

    /**
     * A span in seconds as "HH:mm:ss", e.g. 3725 gives "01:02:05". Hours are not wrapped at 24,
     * so 90000 gives "25:00:00".
     */
    public static String second2hhmmss(long second) {
        return String.format("%02d:%02d:%02d", second / 3600, second % 3600 / 60, second % 60);
    }
}
