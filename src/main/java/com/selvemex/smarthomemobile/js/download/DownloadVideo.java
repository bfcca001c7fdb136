package com.selvemex.smarthomemobile.js.download;

import android.app.Activity;

import com.selvemex.smarthomemobile.util.Config;

/**
 * Runs one video download off the UI thread, as DownloadImage does for images: the response body
 * is saved as a timestamped .mp4 in Config.downloadVideoFilePath, and one status is posted to the
 * web layer: 8 success, 9 failure.
 */
public class DownloadVideo extends DownloadImage {

    public DownloadVideo(Activity activity, String downloadUrl) {
        super(activity, downloadUrl);
        downloadPath = Config.downloadVideoFilePath;
        fileSuffix = ".mp4";
    }
}
