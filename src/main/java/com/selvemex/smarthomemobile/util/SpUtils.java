package com.selvemex.smarthomemobile.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in a named preferences file (SettingUtil keeps the app's own file "info").
 */
public class SpUtils {

    public static String get(Context context, String name, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static void put(Context context, String name, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }
}
