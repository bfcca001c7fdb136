/*
 * Plays one video at a time inside the activity's web_body layout on a SurfaceView kept at child
 * index 0, and reports status to the web page through WebJS.onVideoStatus (1 started, 2 error, 3
 * completed). All state is static, so there is one player per process. playVideo must run first:
 * pausePlay, resumePlay, seek, setVolume and ConfigurationChanged act only on the player or
 * surface it creates and do nothing otherwise. stopVideo releases the player and removes the
 * surface. isUseVLC chooses between the platform MediaPlayer and the libVLC player, and the libVLC
 * path waits until the surface reports a size before it starts.
 */
package com.selvemex.smarthome.player;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ScreenUtil;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthomemobile.js.WebJS;
import com.torvivex.smarthomemobile.R;

public class LocalPlayer {
    private static final String TAG = LocalPlayer.class.getSimpleName();
    
    /**
     * Kept so that a deferred libVLC start from surfaceChanged can call playVideo again.
     */
    private static Activity activity;

    private static RelativeLayout rootView = null;
    private static SurfaceView surfaceView = null;

    public static final String RecorderPath = "ghshrecorder";

    private static MediaPlayer mMediaPlayer = null;

    /**
     * Position in milliseconds, saved by pausePlay.
     */
    private static int currentPosition = 0;

    /**
     * The last URL after rewriting; surfaceChanged replays it for libVLC.
     */
    public static String playUrl = null;

    /**
     * When true, every method takes the libVLC branch; otherwise android.media.MediaPlayer is
     * used.
     */
    private static boolean isUseVLC = false;

    private static VLCPlayerCallback callback;
	
	private static org.videolan.libvlc.media.MediaPlayer vlcPlayer = null;
	
	/**
	 * Set by VLCPlayerCallback: true from surfaceChanged until the next surfaceCreated or
	 * surfaceDestroyed.
	 */
	public static boolean isSurfaceReady = false;

    /**
     * 定义视频模式竖屏时 顶部边距
     */
    private static int view_top_portrait = 56;
    /**
     * 定义视频模式竖屏时 高度
     */
    private static int view_height_portrait = 202;

    /**
     * Reuses or inserts the surface, sizes it for the current orientation and rewrites the URL. It
     * then replaces any existing player with a new one and prepares it asynchronously, so playback
     * starts in the prepared callback.
     */
    public static void playVideo(String url,Activity mactivity) {
        Log.i(TAG, "playVideo():  play url = " + url);

        activity = mactivity;

        rootView = (RelativeLayout) activity.findViewById(R.id.web_body);

        if (callback == null) {
            callback = new VLCPlayerCallback();
        }

        surfaceView = null;
        // A SurfaceView already at index 0 is reused. Otherwise a new one is inserted at index 0,
        // which draws below the later children.
        View v = rootView.getChildAt(0);
        if (v instanceof SurfaceView) {
            surfaceView = (SurfaceView) v;
        }
        Log.i(TAG, "playVideo():  surfaceView = " + surfaceView);
        if(surfaceView==null) {
            surfaceView = new SurfaceView(activity);
            if (surfaceView == null) return;

            surfaceView.setKeepScreenOn(true);

            rootView.addView(surfaceView, 0);
        }

        LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        if (ScreenUtil.isLandscapeScreen(activity)) {
            lp.height = LayoutParams.MATCH_PARENT;
            lp.topMargin = 0;
        } else {
            // In portrait, Base360Util converts the fixed height and top margin, so the video sits
            // in a band instead of filling the screen.
            lp.height = Base360Util.getHeight(view_height_portrait);
            lp.topMargin = Base360Util.getHeight(view_top_portrait);
        }
        // The callback drives isSurfaceReady and, for libVLC, the deferred start.
        surfaceView.getHolder().addCallback(callback);

        if (url.startsWith("http://127.0.0.1:8999")) {
            url = url.replace("http://127.0.0.1:8999", "file://");
            Log.i(TAG, "playVideo():  play url = " + url);
        }
        Log.i(TAG, "playVideo():  SDKConfig.host = " + SDKConfig.host + ", SDKConfig.port = " + SDKConfig.port+ ", SDKConfig.gw_host = " + SDKConfig.gw_host);
        if(url.startsWith("http://") && !TextUtils.isEmpty(SDKConfig.host) && (SDKConfig.gw_host == null || !SDKConfig.gw_host.equals(SDKConfig.host))) {
            int start = "http://".length();
            if(start > 0) {
                int end = url.indexOf(":", start);
                if(end > start) {
                    url =  url.substring(0, start) + SDKConfig.host + url.substring(end);
                    url = SmartHomeHelper.convertGWUrl(url);
                    Log.i(TAG, "playVideo():  play url = " + url);
                }
            }
        }

        playUrl = url;
        
        if(surfaceView != null)
            surfaceView.setVisibility(View.VISIBLE);

        try {
			if (isUseVLC) {
				// With libVLC, nothing starts until the surface has a size; once it does,
				// surfaceChanged calls playVideo again with playUrl.
				if(isSurfaceReady==false)
					return;
				// The old player is stopped and released before a new one is made, so only one
				// libVLC player exists at a time.
				if (vlcPlayer != null) {
					vlcPlayer.stop();
					vlcPlayer.release();
					vlcPlayer = null;
				}
				vlcPlayer = new org.videolan.libvlc.media.MediaPlayer(activity);
				vlcPlayer.reset();
				vlcPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				vlcPlayer.setOnPreparedListener(new org.videolan.libvlc.media.MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(org.videolan.libvlc.media.MediaPlayer mp) {
						Log.i(TAG, "onPrepared(): mediaPlayer = " + mp);
						// Attaches the output to the surface, starts playback and reports status
						// 1.
						vlcPlayer.setDisplay(surfaceView.getHolder());
						vlcPlayer.start();
						WebJS.onVideoStatus(1, null);
					}
				});
				vlcPlayer.setOnErrorListener(new org.videolan.libvlc.media.MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(org.videolan.libvlc.media.MediaPlayer mp, int what, int extra) {
						Log.i(TAG, "onError(): what = " + what+ ", extra = " + extra);
						WebJS.onVideoStatus(2, null);
						return false;
					}
				});
				vlcPlayer.setOnCompletionListener(new org.videolan.libvlc.media.MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(org.videolan.libvlc.media.MediaPlayer mp) {
						Log.i(TAG, "onCompletion(): ");
						WebJS.onVideoStatus(3, null);
					}
				});
				vlcPlayer.setDataSource(activity, Uri.parse(url));
				vlcPlayer.prepareAsync();
			}else{
				// Any previous platform player is released and a fresh one is created, so repeated
				// calls never leave two players alive.
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
					mMediaPlayer = null;
				}
				if(mMediaPlayer == null) {
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.reset();
				}
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						Log.i(TAG, "onPrepared():  ");
						mMediaPlayer.setSurface(surfaceView.getHolder().getSurface());
						mMediaPlayer.start();
						WebJS.onVideoStatus(1, null);
					}
				});
				mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						Log.i(TAG, "onError(): what = " + what);
						WebJS.onVideoStatus(2, null);
						// Returning false means the platform MediaPlayer also calls the completion
						// listener, so the page sees status 2 followed by 3.
						return false;
					}
				});
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.i(TAG, "onCompletion(): ");
						WebJS.onVideoStatus(3, null);
					}
				});
				mMediaPlayer.setDataSource(url);
				mMediaPlayer.prepareAsync();
			}
            Log.i(TAG, "startPlay(): end");
        } catch(Exception e) {
            // An exception during setup, such as a bad data source, is reported to the page as
            // status 2.
            e.printStackTrace();
            WebJS.onVideoStatus(2, null);
        }
    }

    /**
     * Releases whichever player is active and removes the surface from rootView, so the next
     * playVideo inserts a new SurfaceView.
     */
    public static void stopVideo() {

        Log.i(TAG, "stopVideo(): rootView = " + rootView + ", surfaceView = " + surfaceView);

        try {
			if(isUseVLC) {
				Log.i(TAG, "stopPlay(): vlcPlayer = " + vlcPlayer);
				if (vlcPlayer != null) {
					vlcPlayer.stop();
					vlcPlayer.release();
					vlcPlayer = null;
				}
			}else{
				Log.i(TAG, "stopPlay(): mMediaPlayer = " + mMediaPlayer);
				if (mMediaPlayer != null) {
					// stop can throw in some player states; the finally block still releases and
					// clears the player.
					try {
						mMediaPlayer.stop();
					} finally {
						mMediaPlayer.release();
						mMediaPlayer = null;
					}
				}
			}
            Log.i(TAG, "stopPlay(): end");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Runs after the try block, so the surface is removed even if releasing the player failed.
        if(rootView != null && surfaceView != null) {
            rootView.removeView(surfaceView);
            surfaceView = null;
        }
    }

    /**
     * Saves the current position into currentPosition, then pauses.
     */
    public static void pausePlay() {
		if(isUseVLC) {
			if(vlcPlayer!= null){
				currentPosition = vlcPlayer.getCurrentPosition();
				vlcPlayer.pause();
			}
		}else{
			if(mMediaPlayer != null) {
				currentPosition = mMediaPlayer.getCurrentPosition();
				mMediaPlayer.pause();
			}
		}
    }

    /**
     * Continues a paused player from where it stopped.
     */
    public static void resumePlay() {
        if(isUseVLC) {
			if(vlcPlayer != null)
				vlcPlayer.start();
		}else{
			if(mMediaPlayer != null)
				mMediaPlayer.start();
		}
    }

    /**
     * Takes seconds and passes milliseconds; for example, 12 becomes 12000.
     */
    public static void seek(int position) {
        Log.i(TAG, "seek(): position = " + position);
        if(isUseVLC) {
			if(vlcPlayer != null)
				vlcPlayer.seekTo(position * 1000);
		}else{
			if(mMediaPlayer != null)
				mMediaPlayer.seekTo(position * 1000);
		}
    }

    /**
     * Mute sets both channel gains to 0.0 and unmute sets them to 1.0; the device volume is not
     * changed.
     */
    public static void setVolume(boolean isMute) {
        Log.i(TAG, "setVolume(): isMute = " + isMute);
        if(isUseVLC) {
			if(vlcPlayer != null)
				vlcPlayer.setVolume(!isMute ? 1.0f:0.0f, !isMute ? 1.0f:0.0f);
		}else{
			if(mMediaPlayer != null)
				mMediaPlayer.setVolume(!isMute ? 1.0f:0.0f, !isMute ? 1.0f:0.0f);
		}
    }

    /**
     * Flag 1 gives full-screen landscape sizing, and any other value restores the portrait band
     * that playVideo uses. Only the fields of the existing layout params object are changed.
     */
    public static void ConfigurationChanged(final int flag) {
        Log.i(TAG, "ConfigurationChanged(): flag = " + flag + ", surfaceView = " + surfaceView);

        if(surfaceView == null) return;

        if (flag == 1) { // 横屏
            LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = LayoutParams.MATCH_PARENT;
            lp.topMargin = 0;
        } else {
            LayoutParams lp = (LayoutParams) surfaceView.getLayoutParams();
            lp.width = LayoutParams.MATCH_PARENT;
            lp.height = Base360Util.getHeight(view_height_portrait);
            lp.topMargin = Base360Util.getHeight(view_top_portrait);
        }
    }

    /**
     * Tracks surface readiness for playVideo and, for libVLC, starts the deferred playback when no
     * player exists yet.
     */
    static class VLCPlayerCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated():  ");
            // A new surface has no size yet, so readiness waits for surfaceChanged.
            isSurfaceReady=false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged():  width = " + width + ", height = " + height);
			isSurfaceReady = true;
            if(isUseVLC) {
				// Starts only when no libVLC player exists, so size changes during playback do not
				// restart the stream.
				if (vlcPlayer == null)
					playVideo(playUrl, activity);
			}
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "surfaceDestroyed():  ");
            isSurfaceReady = false;
        }

    }

}
