/*
 * Plays RTSP camera streams through one shared native player that lives in static state. playVideo
 * and playTopVideo place or reuse a SurfaceView in a host layout, rewrite the URL's credentials
 * and host, open a handle through InitAndSetConfig and start the stream. Recording runs on the
 * same handle, so stopping either playback or recording closes the handle only when the other is
 * not running, and release tears both down. EventHandeV2 turns native events into WebJS status
 * codes, hides the loading view, saves a PNG thumbnail for a new recording and warns on stalled
 * downloads. getRecFileList and deleteAllRecFile list and clear those thumbnails together with
 * their matching MP4 files.
 */
package com.selvemex.smarthome.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.selvemex.android.util.Base360Util;
import com.selvemex.android.util.ImageUtil;
import com.selvemex.android.util.ScreenUtil;
import com.selvemex.android.util.TimeUtil;
import com.selvemex.android.util.ToastUtil;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.util.SmartHomeHelper;
import com.selvemex.smarthomemobile.js.WebJS;
import com.selvemex.smarthomemobile.util.Config;
import com.daniulive.smartplayer.SmartPlayerJniV2;
import com.eventhandle.NTSmartEventCallbackV2;
import com.torvivex.smarthomemobile.R;
import com.videoengine.NTRenderer;
import com.videoengine.NTUserDataCallback;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SmartPlayer {
    private static final String TAG = SmartPlayer.class.getSimpleName();
    /**
     * Zero means no native player is open. InitAndSetConfig, release and the close paths write
     * this value, and the setters skip their native call while it is zero.
     */
    private static long playerHandle = 0;
    /**
     * Created by the first play call and kept from then on. Because it is non-null after that,
     * every later play call releases the previous session before opening a new handle.
     */
    private static SmartPlayerJniV2 libPlayer = null;
    private static SurfaceView surfaceView;
    private static RelativeLayout rootView;
    private static View vLoading;
    /**
     * Created on the first play call and reused by every later session.
     */
    private static VLCPlayerCallback callback;
    /**
     * Refreshed by each play call from getOwnCacheDirectory(activity, RecorderPath).
     */
    private static String imageSavePath;
    private static Activity activity;
    /**
     * Stored only by playVideo. A value of 1 rotates the picture 180 degrees, and surfaceChanged
     * replays playVideo with this value.
     */
    public static int mType;
    /**
     * Holds the URL after credential and host rewriting. InitAndSetConfig loads it into a new
     * handle, and resumePlay loads it again.
     */
    public static String playUrl;

    private static boolean isMute = false;
    /**
     * Passed to SmartPlayerSetBuffer each time a handle is opened.
     */
    private static int playBuffer = 200;
    private static boolean isLowLatency = false;
    private static boolean isFastStartup = true;
    private static int rotate_degrees = 0;
    private static boolean is_flip_vertical = false;
    private static boolean is_flip_horizontal = false;
    /**
     * isPlaying and isRecording share one playerHandle. Whichever of the two stops last is the one
     * that closes the handle and resets it to 0.
     */
    private static boolean isPlaying = false;
    private static boolean isRecording = false;

    /**
     * Set to true only by surfaceChanged, and cleared again when the surface is created or
     * destroyed.
     */
    public static boolean isSurfaceReady = false;
    /**
     * Portrait layout values are scaled through Base360Util.getHeight. playTopVideo and
     * ConfigurationChanged both use them to place the video band.
     */
    private static int view_top_portrait = 56;
    private static int view_height_portrait = 202;

    /**
     * t is the time in milliseconds of the last non-zero download speed report, buffering progress
     * or poor-network toast, and it throttles that toast. speed is reset to zero by buffering
     * progress events.
     */
    static int speed = 0;
    static long t = 0;

    /**
     * Folder name resolved under external storage by getOwnCacheDirectory.
     */
    public static final String RecorderPath = "ghshrecorder";

    /**
     * Starts playback into the first child of root, showing loading until the connect-success
     * event hides it. A non-zero type other than 1 still plays unrotated.
     */
    public static void playVideo(String url, Activity mActivity, RelativeLayout root,
                                 View loading, int type) {
        Log.i(TAG, "playVideo():  play url = " + String.valueOf(url).replaceFirst(":[^:/@]*@", ":***@") + ", type = " + type + ", libPlayer = " + libPlayer);
        activity = mActivity;
        rootView = root;
        vLoading = loading;
        mType = type;
        // The first call creates the player and sets its client key. Any later call stops and
        // closes the previous handle through release, which also clears both isPlaying and
        // isRecording.
        if (libPlayer == null) {
            libPlayer = new SmartPlayerJniV2();

            String key = "YOUR_SDK_CLIENT_KEY";
            String secret = "YOUR_SDK_CLIENT_SECRET";

            libPlayer.SmartPlayerSetSDKClientKey(key, secret, 0);
        } else {
            release();
        }

        // Uses external storage when possible and otherwise the app's cache directory, so the
        // result is never null.
        File file = getOwnCacheDirectory(activity, RecorderPath);
        String savePath = file.getPath();
        imageSavePath = savePath;
        Log.i(TAG, "快照存储路径: " + imageSavePath);

        if (callback == null) {
            callback = new VLCPlayerCallback();
        }
        // Reuses a SurfaceView already sitting at index 0 of root. Otherwise it creates one and
        // inserts it at index 0 so the next call finds it there. If the renderer cannot be
        // created, the method returns with nothing started and playUrl unchanged.
        surfaceView = null;
        View view = rootView.getChildAt(0);
        if (view instanceof SurfaceView) {
            surfaceView = (SurfaceView) view;
        }
        if (surfaceView == null) {
            surfaceView = NTRenderer.CreateRenderer(activity, true);
            if (surfaceView == null) {
                return;
            }
            surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.
                    LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            surfaceView.setKeepScreenOn(true);
            rootView.addView(surfaceView, 0);
        }
        if (url.startsWith("rtsp://") && !url.contains("@")) {
            url = "rtsp://admin:bt123456@" + url.substring("rtsp://".length());
        }
        Log.i(TAG, "playVideo():  SDKConfig.host = " + SDKConfig.host
                + ", SDKConfig.port = " + SDKConfig.port
                + ", SDKConfig.gw_host = " + SDKConfig.gw_host);
        // replace the camera host with the configured host and route it through the gateway
        if (url.startsWith("rtsp://") && !TextUtils.isEmpty(SDKConfig.host)) {
            if (TextUtils.isEmpty(SDKConfig.gw_host) || !SDKConfig.gw_host.equals(SDKConfig.host)) {
                int p1 = url.indexOf("@");
                if (p1 > 0) {
                    int p2 = url.indexOf(":", p1) ;
                    if (p2 > p1) {
                        url = url.substring(0, p1 + 1) + SDKConfig.host + url.substring(p2);
                        url = SmartHomeHelper.convertGWUrl(url);
                        Log.i(TAG, "playVideo():  play url = " + url.replaceFirst(":[^:/@]*@", ":***@"));
                    }
                }
            }
        }
        playUrl = url;
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }
        try {
            // InitAndSetConfig opens the handle and loads playUrl into it, and it is skipped only
            // while the recording flag is set. The release call above has already cleared that
            // flag whenever a previous session existed.
            if (!isRecording) {
                InitAndSetConfig();
            }
            libPlayer.SmartPlayerSetSurface(playerHandle, surfaceView);
            libPlayer.SmartPlayerSetRenderScaleMode(playerHandle, 1);
            libPlayer.SmartPlayerSetAudioOutputType(playerHandle, 0);
            // Mute is pushed only when it is set, leaving the player at its default otherwise.
            if (isMute) {
                libPlayer.SmartPlayerSetMute(playerHandle, isMute ? 1 : 0);
            }
            libPlayer.SmartPlayerSetLowLatencyMode(playerHandle, isLowLatency ? 1 : 0);
            libPlayer.SmartPlayerSetFlipVertical(playerHandle, is_flip_vertical ? 1 : 0);
            libPlayer.SmartPlayerSetFlipHorizontal(playerHandle, is_flip_horizontal ? 1 : 0);
            // Type 1 gets a 180 degree rotation and every other type gets 0.
            libPlayer.SmartPlayerSetRotation(playerHandle, type == 1 ? 180: 0);
            // On a start failure the handle is closed and reset unless a recording holds it, and
            // isPlaying stays false.
            int iPlaybackRet = libPlayer.SmartPlayerStartPlay(playerHandle); // 0: success, otherwise: errorcode
            if (iPlaybackRet != 0) {
                Log.e(TAG, "Call SmartPlayerStartPlay failed..");
                if (!isRecording) {
                    libPlayer.SmartPlayerClose(playerHandle);
                    playerHandle = 0;
                }
                return;
            }
            isPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as playTopVideo with type 0, which means no rotation.
     */
    public static void playTopVideo(String url, Activity mActivity) {
        playTopVideo(url, mActivity, 0);
    }

    /**
     * Works like playVideo, but it looks up the host layout R.id.web_body itself and passes no
     * loading view. It sizes the surface full screen in landscape and as a top band in portrait.
     * It does not store type in mType.
     */
    public static void playTopVideo(String url, Activity mActivity, int type) {
        Log.i(TAG, "playVideo():  play url = " + String.valueOf(url).replaceFirst(":[^:/@]*@", ":***@") + ", type = " + type + ", libPlayer = " + libPlayer);
        activity = mActivity;
        rootView = (RelativeLayout) activity.findViewById(R.id.web_body);
        vLoading = null;
        if (libPlayer == null) {
            libPlayer = new SmartPlayerJniV2();
            String key = "YOUR_SDK_CLIENT_KEY";
            String secret = "YOUR_SDK_CLIENT_SECRET";
            libPlayer.SmartPlayerSetSDKClientKey(key, secret, 0);
        } else {
            release();
        }

        File file = getOwnCacheDirectory(activity, RecorderPath);
        String savePath = file.getPath();
        imageSavePath = savePath;

        Log.i(TAG, "snapshot save path: " + imageSavePath);

        if (callback == null) {
            callback = new VLCPlayerCallback();
        }
        surfaceView = null;
        View view = rootView.getChildAt(0);
        if (view instanceof SurfaceView) {
            surfaceView = (SurfaceView) view;
        }
        if (surfaceView == null) {
            surfaceView = NTRenderer.CreateRenderer(activity, true);
            if (surfaceView == null) {
                return;
            }
            surfaceView.setKeepScreenOn(true);
            rootView.addView(surfaceView, 0);
        }
        // A renderer added without its own params receives RelativeLayout.LayoutParams from the
        // parent's defaults, which is why this cast holds for a new surface. The fields are edited
        // in place with the same values ConfigurationChanged uses.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        if (ScreenUtil.isLandscapeScreen(activity)) {
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.topMargin = 0;
        } else {
            lp.height = Base360Util.getHeight(view_height_portrait);
            lp.topMargin = Base360Util.getHeight(view_top_portrait);
        }
        // Applies the same credential insertion and host rewriting as playVideo.
        if (url.startsWith("rtsp://") && !url.contains("@")) {
            url = "rtsp://admin:bt123456@" + url.substring("rtsp://".length());
        }
        Log.i(TAG, "playVideo():  SDKConfig.host = " + SDKConfig.host
                + ", SDKConfig.port = " + SDKConfig.port
                + ", SDKConfig.gw_host = " + SDKConfig.gw_host);
        // replace the camera host with the configured host and route it through the gateway
        if (url.startsWith("rtsp://") && !TextUtils.isEmpty(SDKConfig.host)) {
            if (TextUtils.isEmpty(SDKConfig.gw_host) || !SDKConfig.gw_host.equals(SDKConfig.host)) {
                int p1 = url.indexOf("@");
                if (p1 > 0) {
                    int p2 = url.indexOf(":", p1) ;
                    if (p2 > p1) {
                        url = url.substring(0, p1 + 1) + SDKConfig.host + url.substring(p2);
                        url = SmartHomeHelper.convertGWUrl(url);
                        Log.i(TAG, "playVideo():  play url = " + url.replaceFirst(":[^:/@]*@", ":***@"));
                    }
                }
            }
        }
        playUrl = url;
        if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
        }
        // Follows the same open, configure and start sequence as playVideo, including closing the
        // handle on a failed start unless recording.
        try {
            if (!isRecording) {
                InitAndSetConfig();
            }
            libPlayer.SmartPlayerSetSurface(playerHandle, surfaceView);
            libPlayer.SmartPlayerSetRenderScaleMode(playerHandle, 1);
            libPlayer.SmartPlayerSetAudioOutputType(playerHandle, 0);
            if (isMute) {
                libPlayer.SmartPlayerSetMute(playerHandle, isMute ? 1 : 0);
            }
            libPlayer.SmartPlayerSetLowLatencyMode(playerHandle, isLowLatency ? 1 : 0);
            libPlayer.SmartPlayerSetFlipVertical(playerHandle, is_flip_vertical ? 1 : 0);
            libPlayer.SmartPlayerSetFlipHorizontal(playerHandle, is_flip_horizontal ? 1 : 0);
            libPlayer.SmartPlayerSetRotation(playerHandle, type == 1 ? 180: 0);
            int iPlaybackRet = libPlayer.SmartPlayerStartPlay(playerHandle); // 0: success, otherwise: errorcode
            if (iPlaybackRet != 0) {
                Log.e(TAG, "Call SmartPlayerStartPlay failed..");
                if (!isRecording) {
                    libPlayer.SmartPlayerClose(playerHandle);
                    playerHandle = 0;
                }
                return;
            }
            isPlaying = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when no handle is open and otherwise the native result. playUrl is not updated
     * here, so a later resumePlay loads the URL from the last play call again.
     */
    public static int switchPlayUrl(String url) {
        int rlt = 1;
        if (playerHandle != 0) {
            rlt = libPlayer.SmartPlayerSwitchPlaybackUrl(playerHandle, url);
            Log.i(TAG, "switchPlayUrl(): playerHandle = " + playerHandle + ", rlt = " + rlt);
        }
        return rlt;
    }

    /**
     * Closes the handle unless a recording still uses it. The surface is removed from root in
     * every case, so the next play call creates a new renderer.
     */
    public static void stopVideo() {
        Log.i(TAG, "stopVideo(): isPlaying = " + isPlaying + ", rootView = " + rootView + ", surfaceView = " + surfaceView);
        if (isPlaying) {
            Log.i(TAG, "Stop playback stream++");
            int iRet = libPlayer.SmartPlayerStopPlay(playerHandle);
            if (iRet != 0) {
                Log.e(TAG, "Call SmartPlayerStopPlay failed..");
            }
            if (!isRecording) {
                libPlayer.SmartPlayerClose(playerHandle);
                playerHandle = 0;
            }
            isPlaying = false;
        }
        if (rootView != null && surfaceView != null) {
            rootView.removeView(surfaceView);
            surfaceView = null;
        }
    }

    public static boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Stops the stream but keeps the handle open and isPlaying true, which is what allows
     * resumePlay to act afterwards.
     */
    public static void pausePlay() {
        if (isPlaying) {
            Log.i(TAG, "pausePlay(): ");
            int iRet = libPlayer.SmartPlayerStopPlay(playerHandle);
            if (iRet != 0) {
                Log.e(TAG, "Call SmartPlayerStopPlay failed..");
                return;
            }
        }
    }

    /**
     * Reloads playUrl and restarts the stream on the handle that pausePlay left open. A failure is
     * only logged.
     */
    public static void resumePlay() {
        if (isPlaying) {
            Log.i(TAG, "resumePlay(): ");
            libPlayer.SmartPlayerSetUrl(playerHandle, playUrl);
            int iRet = libPlayer.SmartPlayerStartPlay(playerHandle);
            if (iRet != 0) {
                Log.e(TAG, "Call SmartPlayerStartPlay failed..");
                return;
            }
        }
    }

    /**
     * Without playback it opens a handle just for recording, and that handle loads playUrl, so a
     * play call must have set playUrl first. If the recorder fails to start, the handle is closed
     * only when no playback shares it.
     */
    public static void startRecord() {
        Log.i(TAG, "startRecord(): isRecording = " + isRecording);
        if (isRecording) {
            return;
        }
        Log.i(TAG, "onClick start recorder..");
        if (!isPlaying) {
            InitAndSetConfig();
        }
        ConfigRecorderFuntion();
        int startRet = libPlayer.SmartPlayerStartRecorder(playerHandle);
        if (startRet != 0) {
            Log.e(TAG, "Failed to start recorder.");
            if (!isPlaying) {
                libPlayer.SmartPlayerClose(playerHandle);
                playerHandle = 0;
            }
            return;
        }
        isRecording = true;
    }

    /**
     * If the native stop fails, the method returns with isRecording still true and the handle
     * open. Otherwise it closes the handle only when playback is not running.
     */
    public static void stopRecord() {
        Log.i(TAG, "stopRecord(): isRecording = " + isRecording);
        if (isRecording) {
            int iRet = libPlayer.SmartPlayerStopRecorder(playerHandle);
            if (iRet != 0) {
                Log.e(TAG, "Call SmartPlayerStopRecorder failed..");
                return;
            }
            if (!isPlaying) {
                libPlayer.SmartPlayerClose(playerHandle);
                playerHandle = 0;
            }
            isRecording = false;
        }
    }

    /**
     * Returns null when the thumbnail folder is missing or cannot be listed. Each entry holds four
     * strings: the file name, the video path, the modified date from TimeUtil.ms2date and the
     * thumbnail path. If an exception occurs, the entries gathered up to that point are returned.
     */
    public static ArrayList<ArrayList<String>> getRecFileList() {
        ArrayList<ArrayList<String>> fileList = null;
        try {
            File recDirFile = new File("/sdcard/ghshrecorder/playrec");
            if (!recDirFile.exists()) {
                Log.e("Tag", "rec dir is not exist, path:" + "/sdcard/ghshrecorder/playrec");
                return fileList;
            }
            File[] files = recDirFile.listFiles();
            if (files == null) {
                return fileList;
            }
            fileList = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                File recFile = files[i];
                if (recFile != null) {
                    if (recFile.isFile() && recFile.exists()) {
                        String name = recFile.getName();
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        // When videos are recorded straight into the thumbnail folder, MP4 files
                        // are listed and each missing PNG thumbnail is created beside them. The
                        // thumbnail path becomes "" when the bitmap could not be written.
                        if (Config.recDir.equals("/sdcard/ghshrecorder/playrec")) {
                            if (name.endsWith(".mp4")) {
                                ArrayList<String> item = new ArrayList<>();
                                item.add(name);
                                item.add(recFile.getAbsolutePath());
                                item.add(TimeUtil.ms2date(recFile.lastModified()));
                                String snapshot = "/sdcard/ghshrecorder/playrec" + "/" + name;
                                snapshot = snapshot.replace(".mp4", ".png");
                                File ssf = new File(snapshot);
                                if (!ssf.exists()) {
                                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(recFile.getAbsolutePath(),
                                            MediaStore.Images.Thumbnails.MICRO_KIND);
                                    if (bitmap != null) {
                                        File file = ImageUtil.getFileFromBytes(ImageUtil.Bitmap2Bytes(bitmap),
                                                snapshot);
                                        if (file == null) {
                                            snapshot = "";
                                        }
                                    }
                                }
                                item.add(snapshot);
                                fileList.add(item);
                            }
                        } else {
                            // When videos live elsewhere, each PNG here is paired with the
                            // same-named MP4 in Config.recDir, so "a.png" maps to Config.recDir +
                            // "/a.mp4". The entry is kept only when both files exist, and the
                            // reported name stays the PNG's name.
                            if (name.endsWith(".png")) {
                                String snapshot = "/sdcard/ghshrecorder/playrec" + "/" + name;
                                String video = Config.recDir + "/" + name.replace(".png", ".mp4");
                                Log.i(TAG, "getRecFileList(): snapshot = " + snapshot + ", video = " + video);
                                File snapshotFile = new File(snapshot);
                                File videoFile = new File(video);
                                Log.i(TAG, "getRecFileList(): snapshotFile.exists() = " + snapshotFile.exists()
                                        + ", videoFile.exists() = " + videoFile.exists());
                                if (snapshotFile.exists() && videoFile.exists()) {
                                    ArrayList<String> item = new ArrayList<>();
                                    item.add(name);
                                    item.add(video);
                                    item.add(TimeUtil.ms2date(videoFile.lastModified()));
                                    item.add(snapshot);
                                    fileList.add(item);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "GetRecFileList(): ", e);
        }
        return fileList;
    }

    /**
     * Returns 0 when the work finishes or there is nothing to delete, and 1 when an exception
     * stops it part way. File.delete removes only files and empty folders, so non-empty subfolders
     * remain.
     */
    public static int deleteAllRecFile() {
        int rlt = 0;
        String recDirPath = "/sdcard/ghshrecorder/playrec";
        if (recDirPath.isEmpty()) {
            Log.i(TAG, "deleteAllRecFile(): recDirPath is empty");
            return rlt;
        }
        try {
            File recDirFile = new File(recDirPath);
            if (!recDirFile.exists()) {
                Log.e("Tag", "deleteAllRecFile(): rec dir is not exist, path:" + recDirPath);
                return rlt;
            }
            if (!recDirFile.isDirectory()) {
                Log.e(TAG, "deleteAllRecFile(): " + recDirPath + " is not dir");
                return rlt;
            }
            File[] files = recDirFile.listFiles();
            if (files == null) {
                Log.e(TAG, "deleteAllRecFile(): files = " + files);
                return rlt;
            }
            for (int i = 0; i < files.length; i++) {
                File recFile = files[i];
                if (recFile == null) {
                    Log.e(TAG, "deleteAllRecFile(): files[" + i + "] = null");
                    continue;
                }
                Log.e(TAG, "deleteAllRecFile(): files[" + i + "].exists() = " + recFile.exists());
                if (recFile.exists()) {
                    recFile.delete();
                }
                if (!Config.recDir.equals("/sdcard/ghshrecorder/playrec")) {
                    // the videos are kept in another directory; delete the one matching this snapshot
                    String name = recFile.getName();
                    if (TextUtils.isEmpty(name)) {
                        continue;
                    }
                    if (name.endsWith(".png")) {
                        String video = Config.recDir + "/" + name.replace(".png", ".mp4");
                        File videoFile = new File(video);
                        if (videoFile.exists()) {
                            videoFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "deleteAllRecFile(): e = ", e);
            rlt = 1;
        }
        return rlt;
    }

    /**
     * The mute state is stored only while a handle is open, so a call made without a player is not
     * remembered for the next session.
     */
    public static void setVolume(boolean isMute) {
        Log.i(TAG, "setVolume(): isMute = " + isMute);
        if (playerHandle != 0) {
            SmartPlayer.isMute = isMute;
            libPlayer.SmartPlayerSetMute(playerHandle, isMute ? 1 : 0);
        }
    }

    /**
     * Applies only to the current handle. The next play call resets the flip from
     * is_flip_vertical, which this method does not change.
     */
    public static void flipVertical(boolean isFlipVertical) {
        if (playerHandle != 0) {
            libPlayer.SmartPlayerSetFlipVertical(playerHandle, isFlipVertical ? 1 : 0);
        }
    }

    public static void flipHorizontal(boolean isFlipHorizontal) {
        if (playerHandle != 0) {
            libPlayer.SmartPlayerSetFlipHorizontal(playerHandle, isFlipHorizontal ? 1 : 0);
        }
    }

    /**
     * Applies only to the current handle. The next play call sets rotation from its type again.
     */
    public static void rotate(int rotateDegrees) {
        if (playerHandle != 0) {
            libPlayer.SmartPlayerSetRotation(playerHandle, rotateDegrees);
        }
    }

    public static void ConfigurationChanged(int flag) {
        // flag = 1: full screen; otherwise: portrait layout
        Log.i(TAG, "ConfigurationChanged(): flag = " + flag + ", surfaceView = " + surfaceView);
        // Does nothing before a surface exists. It edits the current params in place and uses the
        // same sizes as playTopVideo.
        if (surfaceView == null) {
            return;
        }
        if (flag == 1) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.topMargin = 0;
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = Base360Util.getHeight(view_height_portrait);
            lp.topMargin = Base360Util.getHeight(view_top_portrait);
        }
    }

    /**
     * Turns on AAC audio transcoding for recordings. When Config.recDir is set, it creates that
     * folder, makes it the recorder directory and sets the maximum file size to 200. Every failure
     * is only logged, and startRecord goes on to start the recorder regardless.
     */
    private static void ConfigRecorderFuntion() {
        if (libPlayer != null) {
            int is_rec_trans_code = 1;
            libPlayer.SmartPlayerSetRecorderAudioTranscodeAAC(playerHandle, is_rec_trans_code);
            if (Config.recDir != null && !Config.recDir.isEmpty()) {
                int ret = libPlayer.SmartPlayerCreateFileDirectory(Config.recDir);
                if (ret == 0) {
                    if (0 != libPlayer.SmartPlayerSetRecorderDirectory(playerHandle, Config.recDir)) {
                        Log.e(TAG, "Set recoder dir failed , path:" + Config.recDir);
                        return;
                    }
                    if (0 != libPlayer.SmartPlayerSetRecorderFileMaxSize(playerHandle, 200)) {
                        Log.e(TAG, "SmartPublisherSetRecorderFileMaxSize failed.");
                        return;
                    }
                } else {
                    Log.e(TAG, "Create recorder dir failed, path:" + Config.recDir);
                }
            }
        }
    }

    /**
     * Opens a new handle bound to activity. If that returns 0, no settings are applied and the
     * handle stays 0. A fresh EventHandeV2 is registered for each handle. The URL is set last from
     * playUrl, so callers must assign playUrl before calling this.
     */
    private static void InitAndSetConfig() {
        playerHandle = libPlayer.SmartPlayerOpen(activity);
        Log.i(TAG, "InitAndSetConfig(): playerHandle = " + playerHandle);
        if (0 == playerHandle) {
            Log.e(TAG, "surfaceHandle with nil..");
            return;
        }
        libPlayer.SetSmartPlayerEventCallbackV2(playerHandle, new EventHandeV2());
        libPlayer.SmartPlayerSetBuffer(playerHandle, playBuffer);
        libPlayer.SmartPlayerSetReportDownloadSpeed(playerHandle, 1, 2);
        libPlayer.SmartPlayerSetFastStartup(playerHandle, isFastStartup ? 1 : 0);
        int rtsp_timeout = 10;
        libPlayer.SmartPlayerSetRTSPTimeout(playerHandle, rtsp_timeout);
        int is_auto_switch_tcp_udp = 1;
        libPlayer.SmartPlayerSetRTSPAutoSwitchTcpUdp(playerHandle, is_auto_switch_tcp_udp);
        libPlayer.SmartPlayerSaveImageFlag(playerHandle, 1); // set this flag to SmartPlayer will save jpg file
        libPlayer.SmartPlayerSetUrl(playerHandle, playUrl);
    }

    /**
     * Returns the named folder under external storage, created if needed, when storage is mounted
     * and write permission is granted. If that fails, including when mkdirs fails, it falls back
     * to the app's internal cache directory.
     */
    public static File getOwnCacheDirectory(Context context, String cacheDir) {
        File appCacheDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasExternalStoragePermission(context)) {
            appCacheDir = new File(Environment.getExternalStorageDirectory(), cacheDir);
            Log.i(TAG, "appCacheDir: " + appCacheDir);
        }
        if (appCacheDir == null || (!appCacheDir.exists() && !appCacheDir.mkdirs())) {
            appCacheDir = context.getCacheDir();
        }
        return appCacheDir;
    }
    private static boolean hasExternalStoragePermission(Context context) {
        // 0 is PackageManager.PERMISSION_GRANTED.
        int perm = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        return perm == 0;
    }

    /**
     * Stops playback and recording as far as possible, then closes the handle. The flags and
     * handle are reset after the try block, so even a throwing native call leaves the next play
     * call starting clean.
     */
    public static void release() {
        try {
            if (playerHandle != 0) {
                if (isPlaying) {
                    libPlayer.SmartPlayerStopPlay(playerHandle);
                }
                if (isRecording) {
                    libPlayer.SmartPlayerStopRecorder(playerHandle);
                }
                libPlayer.SmartPlayerClose(playerHandle);
                playerHandle = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "release(): e = " , e);
        }
        playerHandle = 0;
        isPlaying = false;
        isRecording = false;
    }

    // EventHandeV2 for Smart Player
    static class EventHandeV2 implements NTSmartEventCallbackV2 {
        /**
         * Native events reach the UI through WebJS.onVideoStatus: 1 for resolution, 2 for connect
         * failed, 3 for stop play, 4 for a new recorder file and 5 for a created recorder file.
         * View and toast work is posted through runOnUiThread so it runs on the UI thread
         * whichever thread delivers the event.
         */
        @Override
        public void onNTSmartEventCallbackV2(long handle, int id, long param1, long param2, String param3,
                                             String param4, Object param5) {
            String player_event = "";
            switch (id) {
                case 16777226:
                    player_event = "snapshot: " + param1 + " path：" + param3;
                    if (param1 == 0) {
                        player_event += ", snapshot success";
                    } else {
                        player_event += ", snapshot failed";
                    }
                    break;
                case 16777224:
                    player_event = "can't received media data，may be url error";
                    break;
                case 16777249:
                    player_event = "[record] start a new recorder file : " + param3;
                    WebJS.onVideoStatus(4, null);
                    break;
                case 16777250:
                    player_event = "[record]create a recorder file : " + param3;
                    WebJS.onVideoStatus(5, null);

                    // let the media library pick up the recorded file
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.parse("file://" + param3)));
                    // Derives the PNG thumbnail path from the recorded file's name, so
                    // ".../abc.mp4" becomes "/sdcard/ghshrecorder/playrec/abc.png". getRecFileList
                    // pairs thumbnails and videos by exactly this name, and failures here are only
                    // logged.
                    try {
                        int index = param3.lastIndexOf("/");
                        String name = param3.substring(index + 1);
                        if (name.endsWith(".mp4")) {
                            File path = new File("/sdcard/ghshrecorder/playrec");
                            if (!path.exists()) {
                                path.mkdirs();
                            }
                            String snapshot = "/sdcard/ghshrecorder/playrec" + "/" + name;
                            snapshot = snapshot.replace(".mp4", ".png");
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(param3,
                                    MediaStore.Images.Thumbnails.MICRO_KIND);
                            Log.e(TAG, "Recorded Video file thumb bitmap = " + bitmap + ", snapshot = " + snapshot);
                            if (bitmap != null) {
                                File file = ImageUtil.getFileFromBytes(ImageUtil.Bitmap2Bytes(bitmap), snapshot);
                                if (file == null) {
                                    Log.e(TAG, "Failed to save Recorded Video file thumb bitmap");
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "e = " , e);
                    }
                    break;
                case 16777223:
                    player_event = "resolution ratio: width: " + param1 + ", height: " + param2;
                    WebJS.onVideoStatus(1, null);
                    break;
                case 16777217:
                    player_event = "start";
                    break;
                case 16777218:
                    player_event = "connecting";
                    break;
                case 16777219:
                    player_event = "connect failed";
                    WebJS.onVideoStatus(2, null);
                    break;
                case 16777220:
                    player_event = "connect success";
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (vLoading != null) {
                                vLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                    break;
                case 16777221:
                    player_event = "disconnect";
                    break;
                case 16777222:
                    player_event = "stop play";
                    WebJS.onVideoStatus(3, null);
                    break;
                case 16777225:
                    player_event = "switch url";
                    break;
                // The position of default does not matter, because the cases below are still
                // matched by value. Its break keeps default from falling into them.
                default:
                    break;
                case 16777228:
                    player_event = "RTMP加密流，请设置播放需要的Key..";
                    Log.e(TAG, player_event);
                    break;
                case 16777229:
                    player_event = "RTMP加密流，Key错误，请重新设置..";
                    Log.e(TAG, player_event);
                    break;
                case 16777227:
                    player_event = "RTSP error code:" + param1;
                    Log.e(TAG, "RTSP error code received, please make sure username/password is correct, error code:" + param1);
                    break;
                case 16777361: {
                    // Shows the speed in three units. For example, 125000 bytes per second gives
                    // 1000 kbps and, with integer division, 122 KB/s.
                    player_event = "download_speed:" + param1 + "Byte/s, " + param1 * 8 / 1000 + "kbps, " + param1 / 1024 + "KB/s";
                    // warn about a poor network when nothing has been received for 5 seconds
                    if (param1 == 0) {
                        // 10 * 500 is 5000 ms. Because t starts at 0, the first zero-speed report
                        // shows the toast at once. After that, while reports stay at zero, the
                        // toast repeats at most once every 5 seconds because t is reset after each
                        // one.
                        if (System.currentTimeMillis() - t > 10 * 500) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.showToast(activity, activity.getString(R.string.network_poor));
                                }
                            });
                            t = System.currentTimeMillis();
                        }
                    } else {
                        t = System.currentTimeMillis();
                    }
                }
                break;
                case 16777345:
                    Log.i(TAG, "Start Buffering");
                    break;
                case 16777346:
                    Log.i(TAG, "Buffering:" + param1 + "%");
                    // Buffering progress counts as activity and pushes back the poor-network
                    // warning.
                    t = System.currentTimeMillis();
                    speed = 0;
                    break;
                case 16777347:
                    Log.i(TAG, "Stop Buffering");
                    break;
            }

            if (player_event.length() > 0) {
                Log.i(TAG, "onNTSmartEventCallbackV2(): " + player_event);
            }
        }
    }

    // UserDataCallback
    static class UserDataCallback implements NTUserDataCallback {
        /**
         * Data type codes passed to onUserDataCallback. Only the UTF-8 string type is handled.
         */
        private static final int NT_SDK_E_H264_SEI_USER_DATA_TYPE_BYTE_DATA     = 1;

        private static final int NT_SDK_E_H264_SEI_USER_DATA_TYPE_UTF8_STRING    = 2;

        /**
         * The buffer grows on demand to the requested size plus 512 and is reused for any request
         * that fits. For example, a request for 100 on an empty buffer allocates 612, a request
         * for 600 reuses it, and a request for 700 reallocates to 1212.
         */
        private int user_data_buffer_size = 0;
        private ByteBuffer user_data_buffer_ = null;

        @Override
        public ByteBuffer getUserDataByteBuffer(int size) {
            if (size < 1)
                return null;

            if (size <= user_data_buffer_size && null != user_data_buffer_) {
                return user_data_buffer_;
            }

            user_data_buffer_size = size + 512;
            // The buffer is allocated as a direct buffer so the native side can write into it.
            user_data_buffer_ = ByteBuffer.allocateDirect(user_data_buffer_size);

            return user_data_buffer_;
        }

        /**
         * Returns null for null input and decodes with the platform default charset.
         */
        private String byteArrayToStr(byte[] byteArray) {
            if (byteArray == null) {
                return null;
            }

            String str = new String(byteArray);
            return str;
        }

        @Override
        public void onUserDataCallback(int ret, int data_type, int size, long timestamp, long reserve1, long reserve2) {
            // Reads size bytes from the start of the shared buffer after a rewind and logs them as
            // text. Byte-data payloads are ignored.
            if (data_type == NT_SDK_E_H264_SEI_USER_DATA_TYPE_UTF8_STRING) {
                if (null == user_data_buffer_) {
                    return;
                }
                user_data_buffer_.rewind();

                byte[] byte_buffer = new byte[size];
                user_data_buffer_.get(byte_buffer);
                String str = byteArrayToStr(byte_buffer);
                Log.i(TAG, "onUserDataCallback(): " + "userdata: " + str);
            }
        }
    }

    // VLCPlayerCallback
    static class VLCPlayerCallback implements SurfaceHolder.Callback {
        /**
         * Every surface size change restarts playback through playVideo with the stored URL, views
         * and type. playVideo releases the running session first.
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "surfaceCreated():  ");
            isSurfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "surfaceChanged():  width = " + width + ", height = " + height);
            isSurfaceReady = true;
            playVideo(playUrl, activity, rootView, vLoading, mType);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "surfaceDestroyed():  ");
            isSurfaceReady = false;
        }
    }
}
