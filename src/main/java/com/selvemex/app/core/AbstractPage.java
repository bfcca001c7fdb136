/*
 * Base for app screens that split work between a background thread and the thread that built the
 * page. execute starts a thread running DataRequest, the subclass calls pushData from there, and
 * the page's Handler passes each result and flag to DataResponse. Failures on either side are
 * logged and shown through ErrWindow using the static activity. The class also turns image URIs
 * into file paths and starts a square crop that writes to uritempFile.
 */
package com.selvemex.app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.selvemex.window.ErrWindow;

public abstract class AbstractPage {
	protected String TAG = "";
	/**
	 * Created along with the page, so it is bound to the Looper of the constructing thread, and
	 * DataResponse runs on that thread.
	 */
	private MyHandler handler = new MyHandler();
	/**
	 * Static, so all pages share it; error windows use it, so it must be set through setActivity
	 * before any failure can be shown.
	 */
	private static Activity activity;
	protected static AbstractPage currentPage;
	public static ActivityResultCall currentActivityResultCall;
	public static ActivityResultPermissions currentActivityResultPermissions;
	
	public Uri cameraPhotoUri;
	public static Uri uritempFile;

	public AbstractPage() {
		TAG = this.getClass().getSimpleName();
	}
	
	public static Activity getActivity(){
		return activity;
	}
	
	public static void setActivity(Activity activity){
		AbstractPage.activity = activity;
	}
	
	public static AbstractPage getCurrentPage(){
		return currentPage;
	}
	
	/**
	 * Runs on the thread started by execute and receives its arguments unchanged; an exception
	 * here is shown in an error window on the UI thread.
	 */
	protected void DataRequest(Object... prames) throws Exception {}
	
	protected void DataResponse(Object result, String flag) throws Exception {}
	
	/**
	 * Packs result and flag into a two-element array; MyHandler unpacks them in that order, so the
	 * flag must stay second.
	 */
	protected void pushData(Object result, String flag) {
		Message msg = new Message();
		Object[] os = { result, flag };
		msg.obj = os;
		handler.sendMessage(msg);
	}
	
	protected void execute(final Object... prames) {
		ExecuteThread et = new ExecuteThread(prames);
		et.start();
	}

	public abstract void onReceive(int type, Object param);

	public abstract void load(Object param) throws Exception;

	public abstract void close() throws Exception;
	
	public String getRealPathFromURI(Context context, Uri contentUri) {  
	    Log.i(TAG, "contentUri="+contentUri.toString());
		if (contentUri.toString().startsWith("file:/")){
			String s = contentUri.toString().substring(7);
			Log.i(TAG, "filename="+s);
			return s;
		}
	    String res = null;  
	    String[] proj = { MediaStore.Images.Media.DATA };  
	    Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);  
	    if (cursor != null) {
	    	try {
	    		if (cursor.moveToFirst()) {       
	    			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);   
	    			res = cursor.getString(column_index);  
	    		}  
	    	} finally {
	    		cursor.close();    
	    	}
	    }
	    Log.i(TAG,  String.valueOf(res));
	    return res;
	}
	
	public void callback(Activity context, int requestCode, int resultCode, Intent intent) throws Exception {}
	
	/**
	 * Asks a crop activity for a 1:1 crop scaled to 300 by 300 and saved as JPEG to small.jpg at
	 * the external storage root; the result returns with request code 3, and the file's URI stays
	 * in uritempFile.
	 */
	protected void startPhotoZoom(Activity activity, Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        Log.i(TAG, "startPhotoZoom(): Environment.getExternalStorageDirectory().getPath() = "+ Environment.getExternalStorageDirectory().getPath() );

        uritempFile = Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() + "/small.jpg");
        intent.putExtra("output", uritempFile);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, 3);
    }
	
	class ExecuteThread extends Thread {
		private Object[] prames;

		public ExecuteThread(Object... prames) {
			this.prames = prames;
		}

		public void run() {
			try {
				DataRequest(prames);
			} catch (final Exception e) {
	    		Log.e(AbstractPage.this.getClass().getSimpleName(), "ExecuteThread", e);
				// Moves to the UI thread because the error window is opened from this background
				// thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
			    		ErrWindow.getInstance().open(activity.getApplicationContext(), e);
					}
				});
			}
		}
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				Object[] result = (Object[])msg.obj;
				DataResponse(result[0], (String)result[1]);
	    	} catch(Exception e) {
	    		Log.e(AbstractPage.this.getClass().getSimpleName(), "MyHandler", e);
	    		ErrWindow.getInstance().open(activity.getApplicationContext(), e);
	    	}
		}
	}
}
