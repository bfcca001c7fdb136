package com.selvemex.android.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

public class ViewUtil {
    /**
     * get background shape
     */
    public static Drawable getBackGround(int color, int cornetRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius(cornetRadius);

        return gradientDrawable;
    }

    /**
     * get a circular background with a border
     * @param bgColor  the background color
     * @param boundColor  border color
     */
    public static Drawable getCircleBackGround(int bgColor, int boundColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int lineWidth = 1;
        gradientDrawable.setStroke(lineWidth, boundColor);
        gradientDrawable.setColor(bgColor);
        gradientDrawable.setCornerRadius(360);

        return gradientDrawable;
    }

    /**
     * get background shape
     * @param bgColor  the background color
     * @param boundColor  border color
     * @param cornetRadius  corner radius
     */
    public static Drawable getBackGround(int bgColor, int boundColor, int cornetRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        int lineWidth = 1;
        gradientDrawable.setStroke(lineWidth, boundColor);
        gradientDrawable.setColor(bgColor);
        gradientDrawable.setCornerRadius(cornetRadius);

        return gradientDrawable;
    }

    /**
     * get background shape
     * @param bgColor  the background color
     * @param boundColor  border color
     * @param cornetRadius  corner radius
     * @param lineWidth  border width
     */
    public static Drawable getBackGround(int bgColor, int boundColor, int cornetRadius, int lineWidth) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setStroke(lineWidth, boundColor);
        gradientDrawable.setColor(bgColor);
        gradientDrawable.setCornerRadius(cornetRadius);

        return gradientDrawable;
    }

    /**
     * set View background shape
     */
    public static void setBackground(View view, Drawable backgroundDrawable) {
        if (view == null || backgroundDrawable == null) {
            return;
        }

        try {
            int verSion = Build.VERSION.SDK_INT;
            if (verSion < 16/*Build.VERSION_CODES.JELLY_BEAN*/) {
                view.setBackgroundDrawable(backgroundDrawable);
            } else {
                view.setBackground(backgroundDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
