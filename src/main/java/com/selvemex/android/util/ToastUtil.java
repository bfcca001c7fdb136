package com.selvemex.android.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts. Callers run on the UI thread.
 */
public class ToastUtil {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null text shows an empty toast.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
