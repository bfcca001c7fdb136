package com.selvemex.smarthomemobile.util;

import com.selvemex.android.util.MD5Util;

import java.nio.charset.StandardCharsets;

/**
 * MD5 of a text as 32 lower-case hex digits.
 */
public class Md5Util {

    /**
     * The MD5 of the text's UTF-8 bytes, e.g. "abc" gives "900150983cd24fb0d6963f7d28e17f72".
     * An empty text gives null, as MD5Util does.
     */
    public static String md5(String str) {
        return MD5Util.getDataMD5(str.getBytes(StandardCharsets.UTF_8));
    }
}
