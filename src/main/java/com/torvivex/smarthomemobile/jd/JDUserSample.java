package com.torvivex.smarthomemobile.jd;

import android.text.TextUtils;

import com.selvemex.smarthomemobile.util.Config;
import com.selvemex.smarthomemobile.util.Md5Util;

import java.util.Map;

/**
 * Signing of the JD open-platform calls (routerjson).
 */
public class JDUserSample {

    /**
     * The request signature: MD5 of appSecret, then each parameter's name and value in the map's
     * order (the callers pass a TreeMap, so sorted by name), then appSecret again, as upper-case
     * hex. Parameters with an empty name or value are left out.
     */
    public static String generalSign(Map<String, String> sortedParams) {
        StringBuilder sb = new StringBuilder(Config.appSecret);
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                sb.append(entry.getKey()).append(entry.getValue());
            }
        }
        sb.append(Config.appSecret);
        return Md5Util.md5(sb.toString()).toUpperCase();
    }
}
