/*
 * Downloads one image from a URL on its own thread and saves it under downloadPath with a
 * timestamp name, adding a number if that name is taken. It then asks the media scanner to index
 * the new file and reports the result to the web layer through WebJS.onVideoStatus. Both of these
 * steps run on the Activity's UI thread. The work starts when start() is called on the instance.
 */
package com.selvemex.smarthomemobile.js.download;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selvemex.android.util.TimeUtil;
import com.selvemex.smarthomemobile.js.WebJS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadImage extends Thread {
	/** UI Thread */
	private Activity    mActivity;
	
    /** log tag */
    private static final String TAG = DownloadImage.class.getSimpleName();

	/** download url */
    private String downloadUrl;

    /** where the file is saved, and its name's suffix */
    protected String downloadPath = "/sdcard/Download";
    protected String fileSuffix = ".jpg";
    
    /**
     * constructor
     * @param activity activity
     * @param downloadUrl download url
     */
    public DownloadImage(Activity activity, String downloadUrl){
    	mActivity = activity;
    	this.downloadUrl = downloadUrl;
    }

    @Override
	public void run() {
    	// This becomes true only when the read loop reaches end of stream, so any exception leaves
    	// it false and a failure is reported.
    	boolean isDownloadSuccess = false;
    	HttpURLConnection conn = null;
    	InputStream is = null;
    	FileOutputStream fos = null;
    	try {            
            Log.i(TAG, "DownloadImage.run():  downloadUrl = " + downloadUrl);
            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // getContentLength returns -1 when the server sends no length; the value is only
            // logged and does not limit the read.
            int length = conn.getContentLength();
            is = conn.getInputStream();
            Log.i(TAG, "DownloadImage.run():  length = " + length);

            File path = new File(downloadPath);
            // mkdir creates only the last folder; if it fails, createNewFile below throws and the
            // download ends in the catch block.
            if(!path.exists()){
                path.mkdir();
            }
            // The name has one-second resolution (14 digits plus ".jpg"); when that name is already
            // taken, a numbered suffix is added until a new file can be created.
            String time = TimeUtil.date2fmt(System.currentTimeMillis(), "yyyyMMddHHmmss");
            String filename = time + fileSuffix;
            
            File candidate = new File(path, filename);
            // createNewFile reserves the name atomically, so two downloads in the same second get
            // separate files, for example <time>.jpg and then <time>_1.jpg.
            for (int n = 1; !candidate.createNewFile(); n++) {
                candidate = new File(path, time + "_" + n + fileSuffix);
            }
            final File imageFile = candidate;
            Log.i(TAG, "DownloadImage.run():  imageFile = " + imageFile.getAbsolutePath());
            fos = new FileOutputStream(imageFile);
            
            int count = 0;
            byte buf[] = new byte[1024];
            // read returns -1 only at end of stream, and that is the only way out of the loop that
            // counts as success.
            do {
                int numread = is.read(buf);
                count += numread;
                if (numread < 0) {
                    isDownloadSuccess = true;
                    break;
                }
                // save file
                fos.write(buf, 0, numread);
            } while (true);

            // Closing here means the file is complete before the scan broadcast. The finally block
            // closes the streams again, and its empty catches absorb any error.
            fos.close();
            is.close();
            Log.i(TAG, "DownloadImage.run(): end download, count = " + count);
            Log.i(TAG, "DownloadImage.run(): end download, Uri.fromFile(imageFile) = " + Uri.fromFile(imageFile));
            // The media scanner broadcast makes the saved image visible to gallery apps.
            mActivity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
				}	            	
            });
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(TAG, "DownloadImage.run(): abort download, e = ", e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "DownloadImage.run(): abort download, e = ", e);
        } finally {
            // Close errors are ignored so they cannot change the status already decided.
            try { if (fos != null) fos.close(); } catch (Exception e) { }
            try { if (is != null) is.close(); } catch (Exception e) { }
            if (conn != null) conn.disconnect();
        }
    	
    	// Copied into a final local so the anonymous Runnable can capture it.
    	final boolean isSuccess = isDownloadSuccess;
    	mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
			  // A status is always sent, whether or not the download succeeded: 8 after a complete
			  // read, 9 otherwise.
			  if(isSuccess){
			    WebJS.onVideoStatus(8, null);  //success
			  } else {
			    WebJS.onVideoStatus(9, null);  //fail
			  }
			}
    	});
    }
    
}
