/*
 * Stand-in for com.daniulive.smartplayer.SmartPlayerJniV2 (daniulive SmartPlayer SDK, a native
 * RTSP/RTMP player). It keeps a handle per SmartPlayerOpen with its URL, surface and event
 * callback, decodes and draws nothing, and reports on the main thread as a player whose stream
 * opened: StartPlay gives start, connecting, connect success and the resolution (the surface's
 * size); StopPlay gives stop play; SwitchPlaybackUrl gives switch url. Recording is accepted but
 * writes no file, so it reports nothing. Results are 0 for success; a closed or unknown handle
 * gives 1.
 */
package com.daniulive.smartplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.eventhandle.NTSmartEventCallbackV2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance keeps its own map from handle to Player, so only the instance that opened a handle
 * knows it; handle numbers come from one static counter shared by all instances. The setters only
 * store state that StartPlay, StopPlay and SwitchPlaybackUrl read later. Every event goes through
 * report, which queues it on the main looper, so a callback always runs after the synchronized
 * call that raised it has returned.
 */
public class SmartPlayerJniV2 {

    private static final int EVENT_START = 16777217;
    private static final int EVENT_CONNECTING = 16777218;
    private static final int EVENT_CONNECTED = 16777220;
    private static final int EVENT_STOP = 16777222;
    private static final int EVENT_RESOLUTION_INFO = 16777223;
    private static final int EVENT_SWITCH_URL = 16777225;

    private static long sNextHandle = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Long, Player> mPlayers = new HashMap<>();

    private static class Player {
        NTSmartEventCallbackV2 callback;
        String url;
        Object surface;
        boolean playing;
    }

    public int SmartPlayerSetSDKClientKey(String key, String secret, long reserve) {
        return 0;
    }

    public synchronized long SmartPlayerOpen(Context context) {
        long handle = sNextHandle++;
        mPlayers.put(handle, new Player());
        return handle;
    }

    public synchronized int SmartPlayerClose(long handle) {
        return mPlayers.remove(handle) != null ? 0 : 1;
    }

    public synchronized int SetSmartPlayerEventCallbackV2(long handle, NTSmartEventCallbackV2 callback) {
        Player p = mPlayers.get(handle);
        if (p == null) {
            return 1;
        }
        p.callback = callback;
        return 0;
    }

    public synchronized int SmartPlayerSetUrl(long handle, String url) {
        Player p = mPlayers.get(handle);
        if (p == null) {
            return 1;
        }
        p.url = url;
        return 0;
    }

    public synchronized int SmartPlayerSetSurface(long handle, Object surface) {
        Player p = mPlayers.get(handle);
        if (p == null) {
            return 1;
        }
        p.surface = surface;
        return 0;
    }

    public synchronized int SmartPlayerStartPlay(long handle) {
        Player p = mPlayers.get(handle);
        if (p == null) {
            return 1;
        }
        p.playing = true;
        // Unlike the real player, which reports the decoded stream's size, this stub reports the
        // surface's size. That size is 0 by 0 when the surface is not a View, or when the View has
        // not been laid out yet.
        int width = 0;
        int height = 0;
        if (p.surface instanceof View) {
            width = ((View) p.surface).getWidth();
            height = ((View) p.surface).getHeight();
        }
        report(handle, p.callback, EVENT_START, 0, 0, null);
        report(handle, p.callback, EVENT_CONNECTING, 0, 0, null);
        report(handle, p.callback, EVENT_CONNECTED, 0, 0, null);
        report(handle, p.callback, EVENT_RESOLUTION_INFO, width, height, null);
        return 0;
    }

    public synchronized int SmartPlayerStopPlay(long handle) {
        Player p = mPlayers.get(handle);
        if (p == null) {
            return 1;
        }
        if (p.playing) {
            p.playing = false;
            report(handle, p.callback, EVENT_STOP, 0, 0, null);
        }
        return 0;
    }

    public synchronized int SmartPlayerSwitchPlaybackUrl(long handle, String url) {
        Player p = mPlayers.get(handle);
        if (p == null) {
            return 1;
        }
        p.url = url;
        report(handle, p.callback, EVENT_SWITCH_URL, 0, 0, url);
        return 0;
    }

    public int SmartPlayerStartRecorder(long handle) {
        return has(handle);
    }

    public int SmartPlayerStopRecorder(long handle) {
        return has(handle);
    }

    public int SmartPlayerCreateFileDirectory(String path) {
        File dir = new File(path);
        return (dir.isDirectory() || dir.mkdirs()) ? 0 : 1;
    }

    public int SmartPlayerSetRecorderDirectory(long handle, String path) {
        return has(handle);
    }

    public int SmartPlayerSetRecorderFileMaxSize(long handle, int size) {
        return has(handle);
    }

    public int SmartPlayerSetRecorderAudioTranscodeAAC(long handle, int isTranscode) {
        return has(handle);
    }

    public int SmartPlayerSetBuffer(long handle, int buffer) {
        return has(handle);
    }

    public int SmartPlayerSetReportDownloadSpeed(long handle, int isReport, int reportInterval) {
        return has(handle);
    }

    public int SmartPlayerSetFastStartup(long handle, int isFastStartup) {
        return has(handle);
    }

    public int SmartPlayerSetRTSPTimeout(long handle, int timeout) {
        return has(handle);
    }

    public int SmartPlayerSetRTSPAutoSwitchTcpUdp(long handle, int isAutoSwitch) {
        return has(handle);
    }

    public int SmartPlayerSaveImageFlag(long handle, int flag) {
        return has(handle);
    }

    public int SmartPlayerSetRenderScaleMode(long handle, int mode) {
        return has(handle);
    }

    public int SmartPlayerSetAudioOutputType(long handle, int type) {
        return has(handle);
    }

    public int SmartPlayerSetMute(long handle, int isMute) {
        return has(handle);
    }

    public int SmartPlayerSetLowLatencyMode(long handle, int mode) {
        return has(handle);
    }

    public int SmartPlayerSetFlipVertical(long handle, int isFlip) {
        return has(handle);
    }

    public int SmartPlayerSetFlipHorizontal(long handle, int isFlip) {
        return has(handle);
    }

    public int SmartPlayerSetRotation(long handle, int degrees) {
        return has(handle);
    }

    private synchronized int has(long handle) {
        return mPlayers.containsKey(handle) ? 0 : 1;
    }

    private void report(final long handle, final NTSmartEventCallbackV2 callback, final int id,
                        final long param1, final long param2, final String param3) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onNTSmartEventCallbackV2(handle, id, param1, param2, param3, null, null);
            }
        });
    }
}
