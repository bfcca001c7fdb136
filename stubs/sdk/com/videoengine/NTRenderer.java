/*
 * Stand-in for com.videoengine.NTRenderer (daniulive SmartPlayer SDK): makes the SurfaceView the
 * player renders into. Here it is a plain SurfaceView that nothing draws on.
 */
package com.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class NTRenderer {

    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        return new SurfaceView(context);
    }
}
