package com.selvemex.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Decides which links a WebView page loads itself and hands the others to the app that owns
 * their scheme.
 */
public class WebUtil {

    private static final String TAG = WebUtil.class.getSimpleName();

    /**
     * true for the schemes a WebView loads: http, https, file and ftp. The url is lower case.
     */
    public static boolean urlCanLoad(String url) {
        return url.startsWith("http://") || url.startsWith("https://")
                || url.startsWith("file://") || url.startsWith("ftp://");
    }

    /**
     * Opens the url in the app that handles it (tel:, mailto:, an app's own scheme...). Nothing
     * happens when no app does.
     */
    public static void startThirdpartyApp(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "startThirdpartyApp(): url = " + url + ", e = " + e);
        }
    }
}
