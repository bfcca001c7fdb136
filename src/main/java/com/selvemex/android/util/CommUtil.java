/*
 * Static helpers for reading the installed app's version name, turning an exception's stack trace
 * into one line, building gateway and cloud request URLs, comparing dotted version strings,
 * shortening ids and checking array membership. The methods do not call each other and keep no
 * state. The gateway URL builders share one query format and pass their result through
 * SmartHomeHelper.convertGWUrl. Overloads without host arguments read SDKConfig's static fields at
 * call time, so those fields must be set before any URL is built.
 */
package com.selvemex.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.util.SmartHomeHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CommUtil {
    /**
     * get app version
     */
    public static String getAppVersion(Context context) {
        try {
            // Looks up this app's own package with no extra flags. Only the version name is used.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only when the lookup throws, so callers get an empty string instead of a
        // version.
        return "";
    }

    /**
     * extract the stack trace of an exception as a single line
     * @param e  error
     * @return  error info
     */
    public static String getErrorInfo(Throwable e) {
        try {
            Writer writer = new StringWriter();
            // printStackTrace writes every frame and every "Caused by" section into the
            // StringWriter, which then holds the whole trace as text.
            PrintWriter printWriter = new PrintWriter(writer, true);
            e.printStackTrace(printWriter);

            String rlt = writer.toString();
            // CRLF is replaced before LF. In the other order each "\r\n" would become "\r " and
            // keep a stray carriage return.
            rlt = rlt.replace("\r\n", " ");
            rlt = rlt.replace("\n", " ");
            return rlt;
        } catch (Exception error) {
            // Logs the original throwable rather than the one raised here, and returns null
            // instead of text.
            Log.e("CommUtil", "getErrorInfo(): e = ", e);
            return null;
        }
    }
    /**
     * format Gateway protocol address
     * @param path  URL path
     * @return  URL
     */
    public static String fmtGWUrl(String path) {
        String url = String.format("http://%s:%d%s?vpnaccount=%s&vpnpassword=%s", SDKConfig.host, SDKConfig.port, path, SDKConfig.vpnusername, SDKConfig.vpnpassword);
        return SmartHomeHelper.convertGWUrl(url);
    }

    /**
     * format Gateway protocol address for the given gateway
     */
    public static String fmtGWUrl(String path, String host, int port, String vpnusername, String vpnpassword) {
        // Same format as the one-argument overload, but the host, port and credentials come from
        // the caller instead of SDKConfig.
        String url = String.format("http://%s:%d%s?vpnaccount=%s&vpnpassword=%s", host , port, path, vpnusername, vpnpassword);
        return SmartHomeHelper.convertGWUrl(url);
    }

    /**
     * format Gateway protocol address
     * @param path  URL path
     * @param id  equipment ID
     * @return  URL
     */
    public static String fmtGWUrl(String path, String id) {
        // Adds the equipment id as the first query parameter and appends both tokens taken from
        // SDKConfig.
        String url = String.format("http://%s:%d%s?id=%s&vpnaccount=%s&vpnpassword=%s&ghtoken=%s&hwtoken=%s", SDKConfig.host, SDKConfig.port, path, id, SDKConfig.vpnusername, SDKConfig.vpnpassword, SDKConfig.accessToken, SDKConfig.hwCloudToken);
        return SmartHomeHelper.convertGWUrl(url);
    }

    /**
     * format Gateway protocol address
     * @param path  URL path
     * @param id  equipment ID
     * @return  URL
     */
    public static String fmtGWUrl(String path, String id, String host, int port, String vpnusername, String vpnpassword) {
        // Host and credentials come from the arguments, but the two tokens are still read from
        // SDKConfig.
        String url = String.format("http://%s:%d%s?id=%s&vpnaccount=%s&vpnpassword=%s&ghtoken=%s&hwtoken=%s", host , port, path, id, vpnusername, vpnpassword, SDKConfig.accessToken, SDKConfig.hwCloudToken);
        return SmartHomeHelper.convertGWUrl(url);
    }

    /**
     * format cloud address
     * @param path  URL path
     * @return  URL
     */
    public static String fmtYunUrl(String path) {
        // The base URL and path are joined with no separator, so one of them must carry the slash.
        // Unlike the gateway URLs, this one is not passed through convertGWUrl.
        String url = String.format("%s%s?access_token=%s", SDKConfig.eurl, path, SDKConfig.accessToken);
        return url;
    }

    /**
     * compare version
     * @param curVersion  current version
     * @param newVersion  the new version
     * @return  true if newVersion is newer than curVersion
     */
    public static boolean isNewVersion(String curVersion, String newVersion) {
        /**  only the first three parts x.x.x are compared  */
        if (!TextUtils.isEmpty(newVersion)) {
            // When the current version is unknown, any non-empty new version counts as newer.
            if (TextUtils.isEmpty(curVersion)) {
                return true;
            }
            // The dot is escaped because split takes a regex. Trailing empty parts are dropped, so
            // "2." splits to just {"2"}.
            String[] versionArr = newVersion.split("\\.");
            if (versionArr.length == 1) {
                versionArr = new String[] { versionArr[0], "0", "0" };
            } else if (versionArr.length == 2) {
                versionArr = new String[] { versionArr[0], versionArr[1], "0" };
            } else if (versionArr.length >= 3) {
                versionArr = new String[] { versionArr[0], versionArr[1], versionArr[2]};
            }

            String[] curVersionArr = curVersion.split("\\.");
            if (curVersionArr.length == 1) {
                curVersionArr = new String[] { curVersionArr[0], "0", "0" };
            } else if (curVersionArr.length == 2) {
                curVersionArr = new String[] { curVersionArr[0], curVersionArr[1], "0" };
            } else if (curVersionArr.length >= 3) {
                curVersionArr = new String[] { curVersionArr[0], curVersionArr[1], curVersionArr[2] };
            }
            boolean flag = false;
            // Parts are compared as integers, not text. For example, new "1.10.0" against current
            // "1.9.5" ties on 1, then 10 > 9 gives true. Equal versions give false. A part that is
            // reached and is not an integer throws, which leaves the result false.
            try {
                if (Integer.parseInt(versionArr[0]) > Integer.parseInt(curVersionArr[0])) {
                    flag = true;
                } else if (Integer.parseInt(versionArr[0]) == Integer.parseInt(curVersionArr[0])) {
                    if (Integer.parseInt(versionArr[1]) > Integer.parseInt(curVersionArr[1])) {
                        flag = true;
                    } else if (Integer.parseInt(versionArr[1]) == Integer.parseInt(curVersionArr[1])) {
                        if (Integer.parseInt(versionArr[2]) > Integer.parseInt(curVersionArr[2])) {
                            flag = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return flag;
        } else {
            // A null or empty new version is never newer.
            return false;
        }
    }

    /** shorten an id: longer than 9 characters keeps the first and last 3, upper-cased */
    public static String getShortUUID(String uuid) {
        // Null and empty ids both give an empty string.
        if (TextUtils.isEmpty(uuid)) {
            return "";
        }

        // For example, "abcdef123456" (12 characters) becomes "abc...456" and then "ABC...456".
        // Ids of nine characters or fewer are only upper-cased.
        if (uuid.length() > 9) {
            uuid = uuid.substring(0, 3) + "..." + uuid.substring(uuid.length() - 3);
            return uuid.toUpperCase();
        } else {
            return uuid.toUpperCase();
        }
    }

    /** whether the array contains the key */
    public static boolean isContainKey(String[] strs, String key) {
        // A null array gives false.
        if (strs != null) {
            // An empty or null key is never found, even if the array holds an empty string.
            if (TextUtils.isEmpty(key)) {
                return false;
            }
            for (int i = 0; i < strs.length; i++) {
                // Null elements are skipped, so they can never match.
                if (strs[i] != null && strs[i].equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }
}
