/*
 * Bridges JavaScript running in a WebView to native playback, recording, file, settings and Wi-Fi
 * code. Each @JavascriptInterface method becomes callable from page script and answers with
 * nothing, an int code, or a JSON string built with org.json. Calls that touch views, activities
 * or the player's start and stop are posted to the activity's UI thread, because bridge calls
 * arrive on a WebView background thread. The static activity and WebView set by the constructor
 * are shared by every method and by the static onVideoStatus, which pushes player events back into
 * the page's onVideoStatus function.
 */
package com.selvemex.smarthomemobile.js;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selvemex.android.util.ImageUtil;
import com.selvemex.android.util.SettingUtil;
import com.selvemex.android.util.TimeUtil;
import com.selvemex.android.util.WifiUtil;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.page.JDDevicePage;
import com.selvemex.smarthome.page.LCWebPage;
import com.selvemex.smarthome.player.LocalPlayer;
import com.selvemex.smarthome.player.SmartPlayer;
import com.selvemex.smarthomemobile.js.download.DownloadImage;
import com.selvemex.smarthomemobile.js.download.DownloadVideo;
import com.selvemex.smarthomemobile.util.Config;
import com.torvivex.smarthomemobile.MainActivity;
import com.torvivex.smarthomemobile.VideoActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebJS {
    private static final String TAG = WebJS.class.getSimpleName();
    /**
     * Both fields are static, so all instances share one activity and one WebView; each
     * constructor call overwrites both, and onVideoStatus reads them without needing an instance.
     */
    private static Activity mActivity;
    private static WebView wv;

    public WebJS(Activity activity, WebView wv) {
        this.mActivity = activity;
        this.wv = wv;
    }

    /**
     * Returns a JSON object string with keys vpn_username, vpn_password, server, mobile and
     * nickname, each read from SDKConfig, with a null value turned into an empty string so page
     * script never sees null.
     */
    @JavascriptInterface
    public String getBaseInfo() {
        Log.i(TAG, "getBaseInfo(): ");
        JSONObject json = new JSONObject();
        try {
            json.put("vpn_username", SDKConfig.vpnusername == null ? "" : SDKConfig.vpnusername);
            json.put("vpn_password", SDKConfig.vpnpassword == null ? "" : SDKConfig.vpnpassword);
            // Only a null host yields an empty server; otherwise host and port are joined as
            // "host:port", with the port concatenated as it stands.
            json.put("server", SDKConfig.host == null ? "" : SDKConfig.host + ":" + SDKConfig.port);
            json.put("mobile", SDKConfig.phoneNumber == null ? "" : SDKConfig.phoneNumber);
            json.put("nickname", SDKConfig.nick == null ? "" : SDKConfig.nick);
        } catch (JSONException e) {
            // The object built so far is still returned, so a failure here can leave later keys
            // out.
            e.printStackTrace();
            Log.e(TAG, "getBaseInfo(): e = ", e);
        }
        return json.toString();
    }

    /**
     * Acts only when the current page is an LCWebPage, exiting its floatActivity; otherwise the
     * call is silently ignored.
     */
    @JavascriptInterface
    public void exitWeb() {
        Log.i(TAG, "exitWeb(): ");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AbstractPage.getCurrentPage() instanceof LCWebPage) {
                    LCWebPage.getInstance().floatActivity.exit();
                }
            }
        });
    }

    /**
     * Starts VideoActivity with the URL under the "playUrl" extra and the type under "type"; a
     * failure to start is only printed and nothing is reported back to the page.
     */
    @JavascriptInterface
    public void playVideo(String url, int type) {
        Log.i(TAG, "playVideo(): url = " + url + ", mActivity = " + mActivity);
        String playUrl = url;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().i(TAG, "playVideo(): url = ", playUrl);
                try {
                    Intent intent = new Intent(mActivity, VideoActivity.class);
                    intent.putExtra("playUrl", playUrl);
                    intent.putExtra("type", type);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as the two-argument overload but puts no "type" extra on the intent.
     */
    @JavascriptInterface
    public void playVideo(String url) {
        Log.i(TAG, "playVideo(): url = " + url + ", mActivity = " + mActivity);
        String playUrl = url;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().i(TAG, "playVideo(): url = ", playUrl);
                try {
                    Intent intent = new Intent(mActivity, VideoActivity.class);
                    intent.putExtra("playUrl", playUrl);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Plays through SmartPlayer.playTopVideo inside the current activity instead of opening
     * VideoActivity.
     */
    @JavascriptInterface
    public void playVideoInWebPage(String url, int type) {
        Log.i(TAG, "playVideoInWebPage(): url = " + url);
        String playUrl = url;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().i(TAG, "playTopVideo(): url = ", playUrl);
                try {
                    SmartPlayer.playTopVideo(playUrl, mActivity, type);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same as above without a type, using the two-argument playTopVideo.
     */
    @JavascriptInterface
    public void playVideoInWebPage(String url) {
        Log.i(TAG, "playVideoInWebPage(): url = " + url);
        String playUrl = url;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().i(TAG, "playTopVideo(): url = ", playUrl);
                try {
                    SmartPlayer.playTopVideo(playUrl, mActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void stopVideo() {
        Log.i(TAG, "stopVideo(): ");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SmartPlayer.stopVideo();
            }
        });
    }

    /**
     * Not posted to the UI thread, so this runs on the calling bridge thread; the same holds for
     * resumeVideo, the record, flip and rotate calls, and the local pause, resume, seek and mute
     * calls below.
     */
    @JavascriptInterface
    public void pauseVideo() {
        Log.i(TAG, "pauseVideo(): ");
        SmartPlayer.pausePlay();
    }

    @JavascriptInterface
    public void resumeVideo() {
        Log.i(TAG, "resumeVideo(): ");
        SmartPlayer.resumePlay();
    }

    /**
     * The flag goes straight to SmartPlayer.setVolume, so true means muted.
     */
    @JavascriptInterface
    public void setMute(boolean isMute) {
        Log.i(TAG, "setMute(): isMute = " + isMute);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SmartPlayer.setVolume(isMute);
            }
        });
    }

    /**
     * Requests a fixed landscape or portrait orientation; neither branch returns the activity to
     * sensor-driven rotation.
     */
    @JavascriptInterface
    public void switchScreen(boolean isLandscape) {
        Log.i(TAG, "switchScreen(): isLandscape = " + isLandscape);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLandscape) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
    }

    /**
     * Returns SmartPlayer.switchPlayUrl's int result unchanged.
     */
    @JavascriptInterface
    public int swtichPlayUrl(String url) {
        Log.i(TAG, "swtichPlayUrl(): url = " + url);
        return SmartPlayer.switchPlayUrl(url);
    }

    @JavascriptInterface
    public void startRecord() {
        Log.i(TAG, "startRecord(): ");
        SmartPlayer.startRecord();
    }

    @JavascriptInterface
    public void stopRecord() {
        Log.i(TAG, "stopRecord(): ");
        SmartPlayer.stopRecord();
    }

    /**
     * Returns a flat JSON array with one object per recording, in the order
     * SmartPlayer.getRecFileList gives them, or an empty array when that list is null.
     */
    @JavascriptInterface
    public String getRecords() {
        Log.i(TAG, "getRecords(): ");
        JSONArray array = new JSONArray();
        try {
            ArrayList<ArrayList<String>> fileList = SmartPlayer.getRecFileList();
            if (fileList != null) {
                for (int i = 0; i < fileList.size(); i++) {
                    JSONObject obj = new JSONObject();
                    // Each row needs four strings: name at 0, file path at 1, end time at 2 and
                    // icon suffix at 3. The name must be at least 19 characters, because
                    // characters 0 to 9 are taken as the date and pairs at 11, 14 and 17 as hour,
                    // minute and second, skipping whatever separators sit at 10, 13 and 16.
                    String name = fileList.get(i).get(0);
                    String startTime = String.format("%s %s:%s:%s",
                            name.substring(0, 10),
                            name.subSequence(11, 13),
                            name.subSequence(14, 16),
                            name.subSequence(17, 19)
                    ); // 2019-09-18 14:24:20
                    obj.put("startTime", startTime);
                    obj.put("endTime", fileList.get(i).get(2));
                    obj.put("videoUrl", "file://" + fileList.get(i).get(1));
                    obj.put("iconUrl", "http://androidrec" + fileList.get(i).get(3));
                    array.put(obj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getRecords(): " + array.toString());
        return array.toString();
    }

    /**
     * Returns recordings grouped into time slots: an array of days, each with "date" and a
     * "historys" array of slots, each slot holding "time" and a "videos" array. All slots are
     * created first, even empty ones, then each recording is dropped into the slot its start time
     * falls in.
     */
    @JavascriptInterface
    public String getRecords(int totalHour, int intervalHour) {
        Log.i(TAG, "getRecords(): totalHour = " + totalHour + ", intervalHour = " + intervalHour);
        JSONArray array = new JSONArray();
        try {
            List<JSONArray> lst = new ArrayList<>();
            // Widening to long before multiplying avoids int overflow, e.g. 720 hours times
            // 3,600,000 ms is 2,592,000,000, above Integer.MAX_VALUE.
            long totalMs = (long) totalHour * 60 * 60 * 1000;
            long intervalMs = (long) intervalHour * 60 * 60 * 1000;
            long ms = System.currentTimeMillis();
            // intervalHour must be positive, since a zero interval makes this modulo throw an
            // ArithmeticException that the JSONException handler does not catch. The rounding is
            // to multiples of the interval since the epoch, so boundaries follow UTC rather than
            // local time.
            ms -= ms % intervalMs; // 整点时间
            ms += intervalMs; // 向后移一个时间段
            // A total that is not a multiple of the interval is truncated, e.g. 25 and 2 give 12
            // slots; a total below the interval gives zero slots and an empty result.
            int count = (int) (totalMs / intervalMs);
            JSONObject date = null;
            JSONArray historys = null;
            // Counting i down makes slots run oldest first, ending with the slot that holds the
            // current time; e.g. 12 slots of 2 hours cover the 24 hours up to the end of the
            // current slot.
            for (int i = count; i > 0; i--) {
                // TimeUtil.ms2date output must hold a date and a time separated by a space, since
                // ds[0] and ds[1] are read.
                String[] ds = TimeUtil.ms2date(ms - i * intervalMs).split(" ");
                // A new day object is opened whenever the slot's date differs from the previous
                // one, so a range that crosses midnight yields two or more day entries.
                if (date == null || !date.getString("date").equals(ds[0])) {
                    date = new JSONObject();
                    date.put("date", ds[0]);
                    historys = new JSONArray();
                    date.put("historys", historys);
                    array.put(date);
                }
                JSONObject time = new JSONObject();
                time.put("time", ds[1]);
                JSONArray videos = new JSONArray();
                time.put("videos", videos);
                historys.put(time);
                // lst holds each slot's videos array in slot order, so list index equals slot
                // index.
                lst.add(videos);
            }

            ArrayList<ArrayList<String>> fileList = SmartPlayer.getRecFileList();
            if (fileList != null) {
                for (int i = 0; i < fileList.size(); i++) {
                    String name = fileList.get(i).get(0);
                    String startTime = String.format("%s %s:%s:%s",
                            name.substring(0, 10),
                            name.subSequence(11, 13),
                            name.subSequence(14, 16),
                            name.subSequence(17, 19)
                    ); // 2019-09-18 14:24:20
                    long ms_new = TimeUtil.date2ms(startTime);
                    // 算出索引
                    long index = ms_new < ms - count * intervalMs ? -1 : (ms_new - (ms - count * intervalMs)) / intervalMs;
                    // index is the slot number counted from the range start ms - count *
                    // intervalMs, or -1 for files older than that. E.g. with 2-hour slots starting
                    // at 00:00, a file started at 05:10 gets index 2, the 04:00 to 06:00 slot.
                    Log.i(TAG, "getRecords(): index = " + index + ", startTime = " + startTime);
                    // Files at or after the end of the last slot get an index of count or more
                    // and, like the -1 case, are left out.
                    if (index >= 0 && index < lst.size()) {
                        JSONObject obj = new JSONObject();
                        obj.put("startTime", startTime);
                        obj.put("endTime", fileList.get(i).get(2));
                        obj.put("videoUrl", "file://" + fileList.get(i).get(1));
                        obj.put("iconUrl", "http://androidrec" + fileList.get(i).get(3));
                        lst.get((int) index).put(obj);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "getRecords(): " + array.toString());
        return array.toString();
    }

    /**
     * Returns 0 after the delete steps run, even if no file existed, and 1 when the path is
     * outside the recording directory or any exception occurs, including a null URL.
     */
    @JavascriptInterface
    public int deleteRecordVideo(String videoUrl) {
        Log.i(TAG, "deleteRecordVideo(): videoUrl = " + videoUrl);
        try {
            if (videoUrl.startsWith("file://")) {
                videoUrl = videoUrl.substring("file://".length());
            }
            // Accepts URLs served over the local loopback port as well, reducing them to a plain
            // file path.
            if (videoUrl.startsWith("http://127.0.0.1:8999")) {
                videoUrl = videoUrl.substring("http://127.0.0.1:8999".length());
            }
            File file = new File(videoUrl);
            // Checked on the canonical path before anything is deleted, so only files under
            // Config.recDir can be removed.
            if (!isInRecDir(file)) {
                Log.e(TAG, "deleteRecordVideo(): not a record file, path = " + file.getAbsolutePath());
                return 1;
            }
            Log.i(TAG, "deleteRecordVideo(): exist = " + file.exists() + ", path = " + file.getAbsolutePath());
            if (file.exists()) {
                file.delete();
            }
            // The thumbnail is removed by ImageUtil whether or not the video file existed.
            ImageUtil.deleteThumb(mActivity, videoUrl);

            // For .mp4 files a matching .png is also removed; replace changes every ".mp4" in the
            // path, not just the suffix.
            if (videoUrl.endsWith(".mp4")) {
                videoUrl = videoUrl.replace(".mp4", ".png");
                // The .png is looked for under the fixed playrec directory, so a differing
                // Config.recDir prefix is swapped for it.
                if (!Config.recDir.equals("/sdcard/ghshrecorder/playrec")) {
                    videoUrl = videoUrl.replace(Config.recDir, "/sdcard/ghshrecorder/playrec");
                }
                file = new File(videoUrl);
                Log.i(TAG, "deleteRecordVideo(): exist = " + file.exists() + ", path = " + file.getAbsolutePath());
                if (file.exists()) {
                    file.delete();
                }
            }

            return 0;
        } catch (Exception e) {
            Log.e(TAG, "deleteRecordFile(): ", e);
            return 1;
        }
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test, so a path
     * such as recDir/../other is rejected. Throws IOException when a canonical path cannot be
     * computed.
     */
    public static boolean isInRecDir(File file) throws IOException {
        String base = new File(Config.recDir).getCanonicalPath();
        // Appending the separator keeps a sibling such as recDir2 from matching recDir, and it
        // means the directory itself does not count as inside.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Returns SmartPlayer.deleteAllRecFile's int result unchanged.
     */
    @JavascriptInterface
    public int deleteAllRecordVideo() {
        Log.i(TAG, "deleteAllRecordVideo(): ");
        return SmartPlayer.deleteAllRecFile();
    }

    @JavascriptInterface
    public void flipVerticalVideo(boolean isFlipVertical) {
        Log.i(TAG, "flipVerticalVideo(): isFlipVertical = " + isFlipVertical);
        SmartPlayer.flipVertical(isFlipVertical);
    }

    @JavascriptInterface
    public void flipHorizontalVideo(boolean isFlipHorizontal) {
        Log.i(TAG, "flipHorizontalVideo(): isFlipHorizontal = " + isFlipHorizontal);
        SmartPlayer.flipHorizontal(isFlipHorizontal);
    }

    /**
     * The degree value is passed to SmartPlayer.rotate without range checks.
     */
    @JavascriptInterface
    public void rotateVideo(int rotateDegrees) {
        Log.i(TAG, "rotateVideo(): rotateDegrees = " + rotateDegrees);
        SmartPlayer.rotate(rotateDegrees);
    }

    /**
     * Plays through LocalPlayer in the current activity; errors are only printed.
     */
    @JavascriptInterface
    public void playLocalVideo(String url) {
        Log.i(TAG, "playLocalVideo(): url = " + url);
        String playUrl = url;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.getInstance().i(TAG, "playLocalVideo(): url = ", playUrl);
                try {
                    LocalPlayer.playVideo(playUrl, mActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void stopLocalVideo() {
        Log.i(TAG, "stopLocalVideo(): ");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LocalPlayer.stopVideo();
            }
        });
    }

    @JavascriptInterface
    public void pauseLocalVideo() {
        Log.i(TAG, "pauseLocalVideo(): ");
        LocalPlayer.pausePlay();
    }

    @JavascriptInterface
    public void resumeLocalVideo() {
        Log.i(TAG, "resumeLocalVideo(): ");
        LocalPlayer.resumePlay();
    }

    /**
     * The position is passed to LocalPlayer.seek unchanged.
     */
    @JavascriptInterface
    public void seekLocalVideo(int position) {
        Log.i(TAG, "seekLocalVideo(): position = " + position);
        LocalPlayer.seek(position);
    }

    @JavascriptInterface
    public void setLocalMute(boolean isMute) {
        Log.i(TAG, "setLocalMute(): isMute = " + isMute);
        LocalPlayer.setVolume(isMute);
    }

    /**
     * Each call builds a new DownloadVideo and starts it, so repeated calls each run their own
     * download; downloadImage below works the same way.
     */
    @JavascriptInterface
    public void downloadVideo(String url) {
        Log.i(TAG, "downloadVideo(): url = " + url);
        new DownloadVideo(mActivity, url).start();
    }

    @JavascriptInterface
    public void downloadImage(String url) {
        Log.i(TAG, "downloadImage(): url = " + url);
        new DownloadImage(mActivity, url).start();
    }

    /**
     * Only opens the system Wi-Fi settings screen; the ssid is logged and not otherwise used.
     */
    @JavascriptInterface
    public void settingWifi(String ssid) {
        Log.i(TAG, "settingWifi(): ssid = " + ssid);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mActivity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "settingWifi(): e = ", e);
                }
            }
        });
    }

    /**
     * Reads an int setting stored under a key chosen by page script, the same store that
     * setParameter writes to.
     */
    @JavascriptInterface
    public int getParameter(String key) {
        Log.i(TAG, "getParameter(): key = " + key);
        int value = SettingUtil.getInt(mActivity, key);
        Log.i(TAG, "getParameter(): value = " + value);
        return value;
    }

    @JavascriptInterface
    public void setParameter(String key, int value) {
        Log.i(TAG, "getParameter(): key = " + key + ", value = " + value);
        SettingUtil.putInt(mActivity, key, value);
    }

    /**
     * Exits the web page, then reloads JDDevicePage for the user id saved under "jd_userid"; a
     * failure while reloading is logged and leaves the page exited.
     */
    @JavascriptInterface
    public void exitWebToPrevPage() {
        Log.i(TAG, "exitWebToPrevPage(): ");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AbstractPage.getCurrentPage() instanceof LCWebPage) {
                    LCWebPage.getInstance().floatActivity.exit();
                    try {
                        String userid = SettingUtil.getString(mActivity, "jd_userid");
                        JDDevicePage.getInstance().load(userid);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "exitWebToPrevPage(): e = ", e);
                    }
                }
            }
        });
    }

    /**
     * Exits the web page and asks MainActivity to switch to page 1; nothing happens unless the
     * current page is an LCWebPage.
     */
    @JavascriptInterface
    public void exitWebToMarket() {
        Log.i(TAG, "exitWebToMarket(): ");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AbstractPage.getCurrentPage() instanceof LCWebPage) {
                    LCWebPage.getInstance().floatActivity.exit();
                    try {
                        MainActivity.getInstance().switchPage(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "exitWebToPrevPage(): e = ", e);
                    }
                }
            }
        });
    }

    /**
     * WifiUtil is initialised with the application context before each use; the password is handed
     * to changeToWifi and never logged.
     */
    @JavascriptInterface
    public void switchWifi(String ssid, String password) {
        Log.i(TAG, "switchWifi(): ssid = " + ssid);
        WifiUtil.getIns().init(mActivity.getApplicationContext());
        WifiUtil.getIns().changeToWifi(ssid, password);
    }

    /**
     * Returns WifiUtil's int Wi-Fi type unchanged.
     */
    @JavascriptInterface
    public int getWifiType() {
        Log.i(TAG, "getWifiType(): ");
        WifiUtil.getIns().init(mActivity.getApplicationContext());
        int type = WifiUtil.getIns().getWifiType();
        Log.i(TAG, "getWifiType(): type = " + type);
        return type;
    }

    /**
     * Static entry point for player code to report a status code and remark to the page; it relies
     * on the activity and WebView saved by the last constructor call.
     */
    public static void onVideoStatus(int status, String remarks) {
        Log.i(TAG, "onVideoEvent(): status = " + status + ", remarks = " + remarks);
        // Before any WebJS has been built, wv is null and the event is dropped; a null remark
        // becomes the quoted text "null".
        if (wv != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // remarks is passed as an escaped JS string literal
                    wv.loadUrl("javascript:onVideoStatus(" + status + "," + JSONObject.quote(String.valueOf(remarks)) + ")");
                }
            });
        }
    }
}
