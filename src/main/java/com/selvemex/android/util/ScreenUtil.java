/*
 * Reports whether the current resource configuration is in landscape orientation.
 */
package com.selvemex.android.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * screen orientation helper
 */
public class ScreenUtil {

    public static boolean isLandscapeScreen(Context ctx) {
        boolean rlt = false;
        int mCurrentOrientation = ctx.getResources().getConfiguration().orientation;
        switch (mCurrentOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                rlt = false;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                rlt = true;
                break;
            // Any orientation other than portrait or landscape also returns false.
            default:
                break;
        }
        return rlt;
    }

}
