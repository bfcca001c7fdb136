/*
 * Reads and writes int, string and boolean values plus removals in one shared preferences file
 * named "info", opened in multi-process mode on every call. Values written with one put method are
 * read back with the matching get method.
 */
package com.selvemex.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingUtil {
    /** preferences file name */
    private static final String SP_SETTING = "info";

    /** return integer option */
    public static int getInt(Context context,String key){
        // The file is reopened on each call so that multi-process mode can pick up changes made by
        // other processes.
        SharedPreferences sf = context.getSharedPreferences(SP_SETTING, Context.MODE_MULTI_PROCESS);
        // A missing key reads as 0.
        return sf.getInt(key, 0);
    }

    /** store integer */
    public static void putInt(Context context,String key,int value){
        SharedPreferences sf = context.getSharedPreferences(SP_SETTING, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = sf.edit();
        // commit writes synchronously before returning; its success flag is ignored here.
        edit.putInt(key, value).commit();
    }

    /** return string value */
    public static String getString(Context context,String key){
        SharedPreferences sf = context.getSharedPreferences(SP_SETTING, Context.MODE_MULTI_PROCESS);
        // A missing key reads as an empty string.
        return sf.getString(key, "");
    }

    /** store string */
    public static void putString(Context context,String key,String value){
        SharedPreferences sf = context.getSharedPreferences(SP_SETTING, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = sf.edit();
        edit.putString(key, value).commit();
    }

    /** * return Boolean */
    public static Boolean getBoolean(Context context, String key){
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING, Context.MODE_MULTI_PROCESS);
        // A missing key reads as false.
        return sp.getBoolean(key, false);
    }

    /** * save Boolean */
    public static void putBoolean(Context context, String key, Boolean value){
        SharedPreferences sp = context.getSharedPreferences(SP_SETTING, Context.MODE_MULTI_PROCESS);
        // The Boolean is unboxed when passed to putBoolean, so a null value throws
        // NullPointerException.
        sp.edit().putBoolean(key, value).commit();
    }

    /** delete value */
    public static boolean remove(Context context,String key){
        SharedPreferences sf = context.getSharedPreferences(SP_SETTING, Context.MODE_MULTI_PROCESS);
        // Returns commit's result: true once the removal is written, including when the key was
        // already absent.
        return sf.edit().remove(key).commit();
    }
}
