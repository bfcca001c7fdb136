package com.selvemex.smarthomemobile.js.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selvemex.android.util.TimeUtil;
import com.selvemex.smarthomemobile.js.WebJS;
import com.selvemex.smarthomemobile.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one video download off the UI thread, as DownloadImage does for images. It saves the
 * response body as a timestamped .mp4 in Config.downloadVideoFilePath and posts exactly one
 * status to the web layer on the UI thread: 8 success, 9 failure.
 */
public class DownloadVideo extends Thread {
	/** UI Thread */
	private Activity    mActivity;

    /** log tag */
    private static final String TAG = DownloadVideo.class.getSimpleName();

	/** download url */
    private String downloadUrl;

    /**
     * constructor
     * @param activity activity
     * @param downloadUrl download url
     */
    public DownloadVideo(Activity activity, String downloadUrl){
    	mActivity = activity;
    	this.downloadUrl = downloadUrl;
    }

    @Override
	public void run() {
    	// Set only when the read loop reaches end of stream; any exception leaves it false.
    	boolean isDownloadSuccess = false;
    	try {
            Log.i(TAG, "DownloadVideo.run():  downloadUrl = " + downloadUrl);
            URL url = new URL(downloadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            int length = conn.getContentLength();
            InputStream is = conn.getInputStream();
            Log.i(TAG, "DownloadVideo.run():  length = " + length);

            File path = new File(Config.downloadVideoFilePath);
            if(!path.exists()){
                path.mkdirs();
            }
            String time = TimeUtil.date2fmt(System.currentTimeMillis(), "yyyyMMddHHmmss");
            String filename = time + ".mp4";

            final File videoFile = new File(path, filename);
            Log.i(TAG, "DownloadVideo.run():  videoFile = " + videoFile.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(videoFile);

            int count = 0;
            byte buf[] = new byte[1024];
            do {
                int numread = is.read(buf);
                if (numread < 0) {
                    isDownloadSuccess = true;
                    break;
                }
                count += numread;
                // save file
                fos.write(buf, 0, numread);
            } while (true);

            fos.close();
            is.close();
            Log.i(TAG, "DownloadVideo.run(): end download, count = " + count);
            mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// lets gallery apps see the saved video
					mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));
				}
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "DownloadVideo.run(): abort download, e = ", e);
        }

    	final boolean isSuccess = isDownloadSuccess;
    	mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
			  if(isSuccess){
			    WebJS.onVideoStatus(8, null);  //success
			  } else {
			    WebJS.onVideoStatus(9, null);  //fail
			  }
			}
    	});
    }

}
