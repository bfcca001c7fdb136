/*
 * Stand-in for org.videolan.libvlc.media.MediaPlayer (libVLC's android.media.MediaPlayer-style
 * player; the real one needs libVLC's native libraries). It keeps the URL and the display it is
 * given, decodes and draws nothing, and reports through the listeners as a player whose stream
 * opened: prepareAsync answers onPrepared on the main thread. The playing state and position
 * follow start/pause/seekTo/stop. The stream's length is unknown, so it never completes.
 */
package org.videolan.libvlc.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;
    private OnCompletionListener mOnCompletionListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    private Uri mUri;
    private SurfaceHolder mDisplay;
    private SurfaceView mSurfaceView;
    private boolean mPrepared;
    private boolean mPlaying;
    private int mPosition;
    private long mStartedAt;
    private float mLeftVolume = 1f;
    private float mRightVolume = 1f;

    public MediaPlayer(Context context) {
    }

    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
        mUri = null;
        mPrepared = false;
        mPlaying = false;
        mPosition = 0;
    }

    public void setLooping(boolean looping) {
        // The stream never ends here, so there is nothing to loop.
    }

    public void setAudioStreamType(int streamType) {
        // Nothing is heard.
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setDataSource(Context context, Uri uri) {
        mUri = uri;
    }

    public void prepareAsync() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPrepared = true;
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(MediaPlayer.this);
                }
            }
        });
    }

    public void setDisplay(SurfaceHolder holder) {
        mDisplay = holder;
    }

    public void setSurfaceView(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    public void start() {
        if (mPrepared && !mPlaying) {
            mPlaying = true;
            mStartedAt = SystemClock.uptimeMillis();
        }
    }

    public void pause() {
        mPosition = getCurrentPosition();
        mPlaying = false;
    }

    public void stop() {
        pause();
        mPrepared = false;
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mPlaying = false;
        mPrepared = false;
        mDisplay = null;
        mSurfaceView = null;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public int getCurrentPosition() {
        if (mPlaying) {
            return mPosition + (int) (SystemClock.uptimeMillis() - mStartedAt);
        }
        return mPosition;
    }

    public void seekTo(int msec) {
        mPosition = msec;
        mStartedAt = SystemClock.uptimeMillis();
    }

    public void setVolume(float leftVolume, float rightVolume) {
        // Nothing is heard; the level is kept as a player keeps it.
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
    }

    @Override
    public String toString() {
        return "MediaPlayer{" + mUri + ", playing=" + mPlaying + "}";
    }
}
