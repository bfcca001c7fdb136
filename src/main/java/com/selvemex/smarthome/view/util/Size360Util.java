package com.selvemex.smarthome.view.util;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Scales overlay windows' layouts from the 360 x 640 design (640 x 360 in landscape) to the
 * screen, as Base360Util does for pages, but from a WindowManager instead of an Activity: the
 * windows live outside any Activity. The screen metrics come from SizeUtil.init, so init() must
 * run before any other method; until then every scaled size is 0.
 */
public class Size360Util {

    private static final String TAG = Size360Util.class.getSimpleName();

    private static final double UI_DESIGN_PORT_WIDTH = 360.0;
    private static final double UI_DESIGN_PORT_HEIGHT = 640.0;
    /** swapped by init for landscape */
    private static double UI_DESIGN_WIDTH = UI_DESIGN_PORT_WIDTH;
    private static double UI_DESIGN_HEIGHT = UI_DESIGN_PORT_HEIGHT;

    public static void init(WindowManager wm, boolean isLand) {
        if (isLand) {
            UI_DESIGN_WIDTH = UI_DESIGN_PORT_HEIGHT;
            UI_DESIGN_HEIGHT = UI_DESIGN_PORT_WIDTH;
        } else {
            UI_DESIGN_WIDTH = UI_DESIGN_PORT_WIDTH;
            UI_DESIGN_HEIGHT = UI_DESIGN_PORT_HEIGHT;
        }
        SizeUtil.init(wm);
        Log.i(TAG, "init(): isLand = " + isLand);
    }

    /**
     * Design width units to pixels, e.g. 116 on a 1080 px wide portrait screen gives 348.
     */
    public static int scaleWidthSize(int size) {
        return (int) (size * SizeUtil.screenWidth / UI_DESIGN_WIDTH);
    }

    /**
     * Design height units to pixels, e.g. 106 on a 1920 px tall portrait screen gives 318.
     */
    public static int scaleHeightSize(int size) {
        return (int) (size * SizeUtil.screenHeight / UI_DESIGN_HEIGHT);
    }

    /**
     * dp to pixels by density alone, as Base360Util.getCornetRadius: 8 at density 3.0 gives 24.
     */
    public static int getCornetRadius(int cornetRadius) {
        return (int) (cornetRadius * SizeUtil.density);
    }

    /**
     * Scales the view's positive size, margins, padding and text in place, as
     * Base360Util.setViewLayoutParames does. The view's layout params must be MarginLayoutParams.
     */
    public static void setViewLayoutParames(View view) {
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        double w = (SizeUtil.screenWidth * 1.0) / UI_DESIGN_WIDTH;
        double h = (SizeUtil.screenHeight * 1.0) / UI_DESIGN_HEIGHT;

        if (param.height > 0) param.height = (int) (param.height * h);
        if (param.width > 0) param.width = (int) (param.width * w);
        if (param.leftMargin > 0) param.leftMargin = (int) (param.leftMargin * w);
        if (param.topMargin > 0) param.topMargin = (int) (param.topMargin * h);
        if (param.rightMargin > 0) param.rightMargin = (int) (param.rightMargin * w);
        if (param.bottomMargin > 0) param.bottomMargin = (int) (param.bottomMargin * h);
        view.setPadding((int) (view.getPaddingLeft() * w),
                (int) (view.getPaddingTop() * h),
                (int) (view.getPaddingRight() * w),
                (int) (view.getPaddingBottom() * h));
        if (view instanceof TextView || view instanceof EditText) {
            TextView tv = (TextView) view;
            float fontsize = tv.getTextSize();
            float scale = SizeUtil.density;
            // pixels to whole dp, then scaled by width; below density 2 also divided by it
            int size = (int) (fontsize / scale + 0.5f);
            double tSize = size * SizeUtil.screenWidth / UI_DESIGN_WIDTH;
            fontsize = (float) tSize;
            if (scale < 2)
                fontsize = fontsize / scale;
            tv.setTextSize(fontsize);
        }
    }
}
