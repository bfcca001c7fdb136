/*
 * Plays one stream at a time with the libVLC MediaPlayer inside a layout supplied by the caller,
 * keeping all state in static fields. playVideo records the URL, context and layout and shows the
 * loading view found inside that layout. It then defers until surfaceChanged marks the surface
 * ready and replays the call with the stored arguments. Once ready it rewrites RTSP URLs for
 * credentials and host, replaces any previous player, and prepares asynchronously, starting on the
 * surface when prepared. Errors are only logged, and stopVideo keeps the layout, context and
 * loading-view references.
 */
package com.selvemex.smarthome.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.torvivex.smarthomemobile.R;

import org.videolan.libvlc.media.MediaPlayer;

public class VLCPlayerInWindow {

    private static final String TAG = VLCPlayerInWindow.class.getSimpleName();

    private static RelativeLayout rootView;

    private static SurfaceView surfaceView;

    private static View vLoading;

    private static org.videolan.libvlc.media.MediaPlayer vlcPlayer;

    private static VLCPlayerCallback callback;

    private static Context context;

    /**
     * True only between surfaceChanged and the next surfaceCreated or surfaceDestroyed; playVideo
     * stops early while it is false.
     */
    public static boolean isSurfaceReady = false;

    public static String playUrl;

    /**
     * The given layout must contain a view with the loading id; its lookup result is used without
     * a null check.
     */
    public static void playVideo(String url, Context context, RelativeLayout rootView) {

        Log.i(TAG, "playVideo():  play url = " + url + ", isSurfaceReady = " + isSurfaceReady);

        playUrl = url;

        VLCPlayerInWindow.context = context;

        VLCPlayerInWindow.rootView = rootView;

        VLCPlayerInWindow.rootView.setVisibility(View.VISIBLE);

        vLoading = VLCPlayerInWindow.rootView.findViewById(R.id.main_player_loading);

        vLoading.setVisibility(View.VISIBLE);

        if (callback == null) {

            callback = new VLCPlayerCallback();
        }

        // The surface is built once and added to the layout of that first call; later calls with
        // another layout reuse it where it already is.
        if (surfaceView == null) {

            surfaceView = new SurfaceView(context);

            surfaceView.setKeepScreenOn(true);

            rootView.addView(surfaceView, 0);
        }

        surfaceView.getHolder().addCallback(callback);

        if (!isSurfaceReady) {

            return;
        }

        if (url.startsWith("rtsp://") && !url.contains("@")) {

            String ip = url.substring("rtsp://".length());

            url = "rtsp://admin:YOUR_PASSWORD@" + ip;
        }

        Log.i(TAG, "playVideo():  SDKConfig.host = " + SDKConfig.host + ", SDKConfig.port = " +
                SDKConfig.port + ", SDKConfig.gw_host = " + SDKConfig.gw_host);

        if (url.startsWith("rtsp://") && !TextUtils.isEmpty(SDKConfig.host) &&
                (SDKConfig.gw_host == null || !SDKConfig.gw_host.equals(SDKConfig.host))) {

            int start = url.indexOf("@");

            if (start > 0) {

                int end = url.indexOf(":", start);

                if (end > start) {

                    url = url.substring(0, start + 1) + SDKConfig.host + url.substring(end);

                    url = SmartHomeHelper.convertGWUrl(url);

                    Log.i(TAG, "playVideo():  play url = " + url.replaceFirst(":[^:/@]*@", ":***@"));
                }
            }
        }

        if (surfaceView != null) {

            surfaceView.setVisibility(View.VISIBLE);
        }

        try {

            // Any earlier player is stopped and released, so each ready call, including every
            // surfaceChanged, starts a fresh one.
            if (vlcPlayer != null) {

                vlcPlayer.stop();

                vlcPlayer.release();

                vlcPlayer = null;
            }

            vlcPlayer = new org.videolan.libvlc.media.MediaPlayer(context);

            vlcPlayer.reset();

            vlcPlayer.setLooping(true);

            vlcPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // The surface is attached only after preparation, just before start.
            vlcPlayer.setOnPreparedListener(new org.videolan.libvlc.media.MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(org.videolan.libvlc.media.MediaPlayer mediaPlayer) {

                    Log.i(TAG, "onPrepared(): mediaPlayer = " + mediaPlayer);

                    if (vLoading != null) {

                        vLoading.setVisibility(View.GONE);
                    }

                    vlcPlayer.setSurfaceView(surfaceView);

                    vlcPlayer.start();
                }
            });

            vlcPlayer.setOnVideoSizeChangedListener(new org.videolan.libvlc.media.MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(org.videolan.libvlc.media.MediaPlayer mp, int width, int height) {

                    Log.i(TAG, "onVideoSizeChanged(): width = " + width + ", height = " + height);
                }
            });

            // Only logs; the loading view stays visible and no dialog is shown.
            vlcPlayer.setOnErrorListener(new org.videolan.libvlc.media.MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(org.videolan.libvlc.media.MediaPlayer mp, int what, int extra) {

                    Log.i(TAG, "onError(): what = " + what + ", extra = " + extra);

                    return false;
                }
            });

            vlcPlayer.setDataSource(context, Uri.parse(url));

            vlcPlayer.prepareAsync();
        } catch (Exception e) {

            // Setup failures are printed only, leaving the loading view shown.
            e.printStackTrace();
        }
    }

    /**
     * Releases the player and removes the surface from the layout; rootView, context, vLoading and
     * playUrl keep their values.
     */
    public static void stopVideo() {

        Log.i(TAG, "stopVideo(): " + "vlcPlayer = " + vlcPlayer + ", rootView = " + rootView + ", surfaceView = " + surfaceView);

        if (vlcPlayer != null) {

            vlcPlayer.stop();

            vlcPlayer.release();

            vlcPlayer = null;
        }

        if (rootView != null && surfaceView != null) {

            rootView.removeView(surfaceView);

            surfaceView = null;
        }
    }

    public static boolean isPlaying() {

        return vlcPlayer != null && vlcPlayer.isPlaying();
    }

    public static void pausePlay() {
        if (vlcPlayer != null) {

            vlcPlayer.pause();
        }
    }

    /**
     * Applies the same gain to both channels; ignored when no player exists.
     */
    public static void setVolume(float v) {

        if (vlcPlayer != null) {

            vlcPlayer.setVolume(v, v);
        }
    }

    /**
     * surfaceChanged marks the surface ready and replays playVideo with the stored URL, context
     * and layout.
     */
    static class VLCPlayerCallback implements SurfaceHolder.Callback {

        public void surfaceCreated(SurfaceHolder holder) {

            Log.i(TAG, "surfaceCreated():  ");

            isSurfaceReady = false;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            Log.i(TAG, "surfaceChanged():  width = " + width + ", height = " + height);

            isSurfaceReady = true;

            playVideo(playUrl, context, rootView);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {

            Log.i(TAG, "surfaceDestroyed():  ");

            isSurfaceReady = false;
        }
    }
}
