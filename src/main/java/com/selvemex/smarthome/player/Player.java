/*
 * Runs a single background thread that turns queued string commands into Android MediaPlayer
 * actions. Callers get the shared instance through getInstance and push either a media URL or the
 * word "stop" with addOpt. The worker wakes, keeps only the most recently queued entry, and calls
 * startPlay or stopPlay. startPlay prepares a fresh MediaPlayer asynchronously, and onPrepared
 * later draws onto the SurfaceView given to setSurfaceView and starts it, so setSurfaceView must
 * come before any prepare completes. The instance monitor guards the command list, the wait/notify
 * handshake and the synchronized playback methods, and stopThread ends the loop and drops the
 * instance.
 */
package com.selvemex.smarthome.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the control of video playing
 *
 *
 */
public class Player extends Thread implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = Player.class.getSimpleName();

    /**
     * Null before the first start and after stopPlay or onError; startPlay replaces it with a new
     * object each time.
     */
    private MediaPlayer mMediaPlayer;

    private SurfaceView mSurfaceView;

    private Context mContext;

    private SurfaceHolderCallbackImpl mSurfaceCb = new SurfaceHolderCallbackImpl();

    /**
     * Set only in onPrepared after start and cleared by startPlay and stopPlay; seek is ignored
     * while it is false.
     */
    private boolean isVideoPlaying = false;

    private static Player player;

    private volatile boolean isRun = true;

    private long len = 0l;

    /**
     * While true, the worker holds a fetched command back and polls every 50 ms until the loop
     * ends.
     */
    private volatile boolean isStoping = false;

    private boolean isActive = false;

    /**
     * Pending commands, each a URL or "stop"; the worker acts on the last entry only.
     */
    private List<String> lst = new ArrayList<String>();

    private Player() {
    }

    /**
     * Creates and starts the worker on the first call, or on the first call after stopThread;
     * later calls return that same instance.
     */
    public static Player getInstance() {

        if (player == null) {

            player = new Player();

            player.start();
        }

        return player;
    }

    /**
     * Ends the worker loop and forgets the instance so the next getInstance starts a new thread;
     * the current MediaPlayer is left untouched.
     */
    public static void stopThread() {

        Log.i(TAG, "stopThread(): instance = " + player);

        if (player != null) {

            player.exit();

            player.isStoping = true;
        }

        player = null;
    }

    public void setSurfaceView(Context context, SurfaceView surfaceView) {

        mContext = context;

        mSurfaceView = surfaceView;

        initSurfaceView();
    }

    public synchronized void pausePlay() {

        Log.i(TAG, "pausePlay(): ");

        if (mMediaPlayer != null) {

            mMediaPlayer.pause();
        }
    }

    public synchronized void resumePlay() {

        Log.i(TAG, "resumePlay(): ");

        if (mMediaPlayer != null) {

            mMediaPlayer.start();
        }
    }

    /**
     * Takes whole seconds, so seek(90) moves to 90000 ms; it works only after onPrepared has
     * started playback, and it resumes a paused player after moving.
     */
    public synchronized void seek(int seconds) {

        Log.i(TAG, "seek(): seconds = " + seconds);

        if (mMediaPlayer != null && isVideoPlaying == true) {

            mMediaPlayer.seekTo(seconds * 1000);

            Log.i(TAG, "seek(): isPlaying = " + mMediaPlayer.isPlaying());

            if (!mMediaPlayer.isPlaying()) {

                mMediaPlayer.start();
            }
        }
    }

    /**
     * Returns once preparation is queued: the old player is released, a new one gets this object
     * as prepared, error and completion listener, and playback starts later in onPrepared. A null
     * or empty URL only clears isVideoPlaying and leaves any current player in place; setup
     * exceptions are printed.
     */
    public synchronized void startPlay(String url) {

        Log.i(TAG, "startPlay(): url = " + url + ", mMediaPlayer = " + mMediaPlayer);

        try {

            isVideoPlaying = false;

            if (TextUtils.isEmpty(url)) {

                return;
            }

            // 如果MediaPlayer已存在，则释放资源
            if (mMediaPlayer != null) {

                mMediaPlayer.release();

                mMediaPlayer = null;
            }

            // 如果MediaPlayer没有初始化
            if (mMediaPlayer == null) {

                mMediaPlayer = new MediaPlayer();

                mMediaPlayer.reset();
            }

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mMediaPlayer.setOnPreparedListener(this);

            mMediaPlayer.setOnErrorListener(this);

            mMediaPlayer.setOnCompletionListener(this);

            mMediaPlayer.setDataSource(url);

            // 将mMediaPlayer设置为异步处理模式
            mMediaPlayer.prepareAsync();

            Log.i(TAG, "startPlay(): end");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The release sits in finally so the player is freed and the field cleared even if stop throws
     * in a state where stopping is not allowed.
     */
    public synchronized void stopPlay() {

        try {

            Log.i(TAG, "stopPlay(): mMediaPlayer = " + mMediaPlayer);

            isVideoPlaying = false;

            if (mMediaPlayer != null) {

                try {

                    mMediaPlayer.stop();
                } finally {

                    mMediaPlayer.release();

                    mMediaPlayer = null;
                }
            }

            Log.i(TAG, "stopPlay(): end");
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Muting sets both channel gains to 0 and unmuting sets them back to 1.0; the music stream
     * volume is only logged, and unmuting needs the context from setSurfaceView.
     */
    public void setMute(boolean isMute) {

        if (mMediaPlayer != null) {

            if (isMute) {

                mMediaPlayer.setVolume(0, 0);
            } else {

                AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

                int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                Log.i(TAG, "setMute(): volume = " + volume);

                mMediaPlayer.setVolume(1.0f, 1.0f);
            }
        }
    }

    /**
     * Duration in milliseconds as reported by the player, or -1 with no player or on an exception.
     */
    public int getVideoDuration() {

        int duration = -1;

        try {

            Log.i(TAG, "getVideoDuration(): mMediaPlayer = " + mMediaPlayer);

            if (mMediaPlayer != null) {

                duration = mMediaPlayer.getDuration();
            }

            Log.i(TAG, "getVideoDuration(): duration = " + duration);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return duration;
    }

    public int getVideoCurrentPosition() {

        int pos = -1;

        try {

            Log.i(TAG, "getVideoCurrentPosition(): mMediaPlayer = " + mMediaPlayer);

            if (mMediaPlayer != null) {

                pos = mMediaPlayer.getCurrentPosition();
            }

            Log.i(TAG, "getVideoCurrentPosition(): pos = " + pos);
        } catch (Exception e) {

            e.printStackTrace();
        }

        return pos;
    }

    /**
     * Any string other than "stop" is later treated as a URL; adding and notifying share the
     * monitor the worker waits on.
     */
    public synchronized void addOpt(String opt) {

        try {

            lst.add(opt);

            playNotify();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    private void initSurfaceView() {

        SurfaceHolder surfaceHolder = mSurfaceView.getHolder();

        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // 设置Surface在播放时保持屏幕常亮
        surfaceHolder.setKeepScreenOn(true);

        surfaceHolder.addCallback(mSurfaceCb);

        Log.i(TAG, "initSurfaceView(): " + "viewId = " + mSurfaceView.getId() + ", mp = " + mMediaPlayer);
    }

    private void exit() {

        isRun = false;

        playNotify();
    }

    /**
     * Blocks while no command is pending, otherwise runs the newest one on this thread; exceptions
     * are printed and the loop goes on.
     */
    public void run() {

        Log.i(TAG, "run(enter): instance = " + this);

        isActive = true;

        while (isRun) {

            try {

                Log.i(TAG, "run(): waiting");

                if (lst.size() == 0) {

                    playWait();

                    continue;
                }

                Log.i(TAG, "run(): isStoping = " + isStoping);

                while (isStoping && isRun) {

                    sleep(50);

                    Log.i(TAG, "run(): sleep(50)");
                }

                if (!isRun) {

                    break;
                }

                long temp_len = len;

                len = System.currentTimeMillis();

                String opt;

                // Read and clear under the monitor so no addOpt lands between them; queuing url1,
                // url2 and stop therefore runs only stop.
                synchronized (this) {

                    opt = lst.get(lst.size() - 1);

                    lst.clear();
                }

                if (opt.equals("stop")) {

                    stopPlay();
                } else {

                    startPlay(opt);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        isActive = false;

        Log.i(TAG, "run(exit): instance = " + this);
    }

    /**
     * Re-checks the list under the monitor before waiting: addOpt holds the same lock, so its
     * entry is either already visible here or its notify comes after this wait begins.
     */
    private synchronized void playWait() {

        try {

            if (lst.size() == 0 && isRun) {

                wait();
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Wakes one waiter; only the worker waits on this monitor.
     */
    private synchronized void playNotify() {

        try {

            notify();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    class SurfaceHolderCallbackImpl implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {

            Log.i(TAG, "surfaceCreated(): ");
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
                                   int width, int height) {

            Log.i(TAG, "surfaceChanged(): ");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

            Log.i(TAG, "surfaceDestroyed(): ");
        }
    }

    /**
     * Nothing happens at the end of playback; the player stays allocated until the next startPlay
     * or stopPlay.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Releases and clears the player and shows a toast with the stored context; returning false
     * tells MediaPlayer the error was not handled, so onCompletion is called next.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        try {

            Log.i(TAG, "onError(): mMediaPlayer = " + mMediaPlayer);

            if (mMediaPlayer != null) {

                mMediaPlayer.release();

                mMediaPlayer = null;
            }

            Log.i(TAG, "onError(): mMediaPlayer = " + mMediaPlayer);
        } catch (Exception e) {

            Log.e(TAG, "onError(): e = ", e);
        }

        Toast.makeText(mContext, "Play Failed", Toast.LENGTH_LONG).show();

        return false;
    }

    /**
     * Binds output to the stored view's holder and starts, then marks playback so seek works; a
     * failure is logged and leaves the flag false.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        try {

            Log.i(TAG, "onPrepared(): mp = " + mp + ", isVideoPlaying = " + isVideoPlaying);

            mp.setDisplay(mSurfaceView.getHolder());

            mp.start();

            isVideoPlaying = true;
        } catch (Exception e) {

            Log.e(TAG, "onPrepared(): e = ", e);
        }
    }
}
