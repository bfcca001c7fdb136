/*
 * Holds the screen size and density in static fields and scales design-time pixel values to the
 * real screen. init must run first. Until it does, every field is zero, so the scale methods
 * return 0 and setViewLayoutParames turns every positive size into 0. The scale methods assume a
 * 1920-wide by 1080-tall reference, while setViewLayoutParames assumes 1080 wide by 1920 tall.
 */
package com.selvemex.smarthome.view.util;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class SizeUtil {

    private static final String TAG = SizeUtil.class.getSimpleName();

    public static float density;
    public static int  screenWidth;
    public static int  screenHeight;

    /**
     * Any exception is swallowed, which leaves the fields as they were before the call.
     */
    public static void init(WindowManager wm) {
        try {
            screenWidth  = wm.getDefaultDisplay().getWidth();
            screenHeight = wm.getDefaultDisplay().getHeight();

            DisplayMetrics dms = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dms);
            density = dms.density;

            Log.i(TAG, "init(): screenWidth = " + screenWidth + ", screenHeight = " + screenHeight + ", density = " + density);
        } catch (Exception e) {

        }
    }

    /**
     * Integer arithmetic that truncates: with screenHeight 720 and px 30, this gives 21600 / 1080
     * = 20.
     */
    public static int scaleTextSize(int px) {
        return (screenHeight * px) / 1080;
    }

    public static int scaleWidthSize(int px) {
        return (screenWidth * px) / 1920;
    }

    public static int scaleHeightSize(int px) {
        return (screenHeight * px) / 1080;
    }

    public static void setViewLayoutParames(View v) {
        // Throws ClassCastException if the view's layout params are not margin params, for example
        // a view that has not been attached to a parent yet.
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        double scaleW = (screenWidth * 1.0)/1080;
        double scaleH = (screenHeight * 1.0)/1920;

        // Only positive values are scaled, so MATCH_PARENT, WRAP_CONTENT and zero pass through
        // unchanged.
        if (m.height > 0) {
            m.height = (int)(m.height * scaleH);
        }

        if (m.width > 0) {
            m.width = (int)(m.width * scaleW);
        }

        if (m.leftMargin > 0) {
            m.leftMargin = (int)(m.leftMargin * scaleW);
        }

        if (m.topMargin > 0) {
            m.topMargin = (int)(m.topMargin * scaleH);
        }

        if (m.rightMargin > 0) {
            m.rightMargin = (int)(m.rightMargin * scaleW);
        }

        if (m.bottomMargin > 0) {
            m.bottomMargin = (int)(m.bottomMargin * scaleH);
        }

        v.setPadding((int)(v.getPaddingLeft()*scaleW), (int)(v.getPaddingTop()*scaleH),
                (int)(v.getPaddingRight()*scaleW), (int)(v.getPaddingBottom()*scaleH));

        if (v instanceof TextView || v instanceof EditText) {
            TextView t = (TextView)v;
            float size = t.getTextSize();

            // Converts the pixel text size back to dp, rounding, then scales it by width. dp *
            // screenWidth / 1080 is integer division done before the float assignment: 42 px at
            // density 3 is 14 dp, and 14 * 720 / 1080 gives 9.
            int dp = (int)(size / density + 0.5f);
            size = dp * screenWidth / (1080);

            if (density < 2) {
                size = size / density;
            }

            t.setTextSize(size);
        }
    }
}
