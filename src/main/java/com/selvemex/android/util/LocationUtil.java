/*
 * Reports whether device location is switched on. From API 19 it reads the location mode setting;
 * on older releases it checks whether any location provider is allowed.
 */
package com.selvemex.android.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class LocationUtil {

    public static boolean isLocationEnabled(Context ctx) {
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                int locationMode = Settings.Secure.getInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                // A missing mode setting is reported as location off.
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Any non-empty provider list counts as location on.
            return !TextUtils.isEmpty(locationProviders);
        }
    }


}
