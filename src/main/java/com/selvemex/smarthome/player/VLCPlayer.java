/*
 * Plays one stream at a time with the libVLC MediaPlayer inside the player layout of an activity,
 * keeping all state in static fields. playVideo shows the layout and loading view, adds a single
 * SurfaceView on first use and registers the surface callback. Until the surface reports a size it
 * only records the URL; the callback's surfaceChanged then calls playVideo again with the stored
 * URL and activity. Once the surface is ready, RTSP URLs are rewritten, any previous player is
 * released, and a new one prepares asynchronously, hiding the loading view and starting on the
 * surface when ready. stopVideo releases the player and drops the views and activity, so the next
 * call builds them again.
 */
package com.selvemex.smarthome.player;

import android.app.Activity;
import android.app.Dialog;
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
import com.selvemex.smarthome.view.util.DialogUtil;
import com.torvivex.smarthomemobile.R;

import org.videolan.libvlc.media.MediaPlayer;

public class VLCPlayer {

    private static final String TAG = VLCPlayer.class.getSimpleName();

    private static RelativeLayout rootView;

    private static SurfaceView surfaceView;

    private static View vLoading;

    private static org.videolan.libvlc.media.MediaPlayer vlcPlayer;

    private static VLCPlayerCallback callback;

    private static Activity activity;

    /**
     * Set only by surfaceChanged and cleared by surfaceCreated and surfaceDestroyed; playVideo
     * returns early while it is false.
     */
    public static boolean isSurfaceReady = false;

    /**
     * The URL as last passed to playVideo, before any rewriting; surfaceChanged replays it.
     */
    public static String playUrl;

    public static void playVideo(String url, Activity activity) {

        Log.i(TAG, "playVideo():  play url = " + url + ", isSurfaceReady = " + isSurfaceReady);

        playUrl = url;

        VLCPlayer.activity = activity;

        rootView = (RelativeLayout) activity.findViewById(R.id.main_player_layout);

        rootView.setVisibility(View.VISIBLE);

        vLoading = activity.findViewById(R.id.main_player_loading);

        vLoading.setVisibility(View.VISIBLE);

        if (callback == null) {

            callback = new VLCPlayerCallback();
        }

        // The surface is created once and inserted at index 0, beneath the layout's existing
        // children.
        if (surfaceView == null) {

            surfaceView = new SurfaceView(activity);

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

        // The host is swapped only when SDKConfig.host is set and the gateway host is missing or
        // different.
        if (url.startsWith("rtsp://") && !TextUtils.isEmpty(SDKConfig.host) &&
                (SDKConfig.gw_host == null || !SDKConfig.gw_host.equals(SDKConfig.host))) {

            int start = url.indexOf("@");

            if (start > 0) {

                int end = url.indexOf(":", start);

                if (end > start) {

                    url = url.substring(0, start + 1) + SDKConfig.host + url.substring(end);

                    url = SmartHomeHelper.convertGWUrl(url);

                    // The mask skips the scheme colon, which is followed by '/', and hides the
                    // text between the next ':' and '@', so u:p@ is logged as u:***@.
                    Log.i(TAG, "playVideo():  play url = " + url.replaceFirst(":[^:/@]*@", ":***@"));
                }
            }
        }

        if (surfaceView != null) {

            surfaceView.setVisibility(View.VISIBLE);
        }

        try {

            // Each ready call stops and releases the old player and builds a new one, so every
            // surfaceChanged restarts the stream.
            if (vlcPlayer != null) {

                vlcPlayer.stop();

                vlcPlayer.release();

                vlcPlayer = null;
            }

            vlcPlayer = new org.videolan.libvlc.media.MediaPlayer(activity);

            vlcPlayer.reset();

            vlcPlayer.setLooping(true);

            vlcPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Reads the static fields when called, so the surface is attached just before start,
            // only after preparation succeeds.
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

            // Shows a prompt whose button carries its dialog as the view tag, which the click
            // cancels.
            vlcPlayer.setOnErrorListener(new org.videolan.libvlc.media.MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(org.videolan.libvlc.media.MediaPlayer mp, int what, int extra) {

                    Log.i(TAG, "onError(): what = " + what + ", extra = " + extra);

                    DialogUtil.showPromptDialog(activity, "播放失败", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Dialog dialog = (Dialog) v.getTag();

                            dialog.cancel();
                        }
                    });

                    return false;
                }
            });

            vlcPlayer.setDataSource(activity, Uri.parse(url));

            vlcPlayer.prepareAsync();
        } catch (Exception e) {

            // A setup failure hides the loading view and shows the same prompt.
            e.printStackTrace();

            if (vLoading != null) {

                vLoading.setVisibility(View.GONE);
            }

            DialogUtil.showPromptDialog(activity, "播放失败", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Dialog dialog = (Dialog) v.getTag();

                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Releases the player, removes the surface from the layout and drops the view and activity
     * references; playUrl and isSurfaceReady are left as they are.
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

        rootView = null;

        vLoading = null;

        VLCPlayer.activity = null;
    }

    /**
     * False when no player exists.
     */
    public static boolean isPlaying() {

        return vlcPlayer != null && vlcPlayer.isPlaying();
    }

    public static void pausePlay() {
        if (vlcPlayer != null) {

            vlcPlayer.pause();
        }
    }

    /**
     * Applies the same gain to left and right; ignored when no player exists.
     */
    public static void setVolume(float v) {

        Log.i(TAG, "setVolume(): volume = " + v);

        if (vlcPlayer != null) {

            vlcPlayer.setVolume(v, v);
        }
    }

    /**
     * Drives the deferred start: surfaceChanged marks the surface ready and replays playVideo with
     * the stored URL and activity.
     */
    static class VLCPlayerCallback implements SurfaceHolder.Callback {

        public void surfaceCreated(SurfaceHolder holder) {

            Log.i(TAG, "surfaceCreated():  ");

            isSurfaceReady = false;
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            Log.i(TAG, "surfaceChanged():  width = " + width + ", height = " + height);

            isSurfaceReady = true;

            playVideo(playUrl, activity);
        }

        public void surfaceDestroyed(SurfaceHolder holder) {

            Log.i(TAG, "surfaceDestroyed():  ");

            isSurfaceReady = false;
        }
    }
}
