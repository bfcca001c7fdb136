/*
 * Thin wrappers over the support library's permission check and request calls. Both request forms
 * pass the same request code, so a result handler cannot tell a single request from a list request
 * by its code.
 */
package com.selvemex.smarthome.view.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Runtime permissions. Every request uses REQUEST_CODE, which the activities' and pages'
 * onRequestPermissionsResult handlers check for.
 */
public class PermissionUtil {

    private static final int REQUEST_CODE = 123;

    public static boolean selfPermissionGranted(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, including denied, gives false.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
    }

    public static void requestPermissions(Activity activity, List<String> permissions) {
        // The list is copied into a String array sized by toArray, keeping the list's order.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_CODE);
    }
}
