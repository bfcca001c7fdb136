/*
 * Downloads images on a pool of worker threads and shows them in ImageViews. When an id is given,
 * a cached bitmap is shown at once; a download whose MD5 differs from the cached file is written
 * to the app cache directory and decoded from there, while an unchanged one is dropped. Decoded
 * bitmaps are held through soft references keyed by id. The view waiting for each URL is kept in
 * map, and the UI thread hands the bitmap to whichever view holds that URL when the download
 * finishes.
 */
package com.torvivex.smarthomemobile.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.selvemex.android.util.ImageUtil;
import com.selvemex.android.util.MD5Util;
import com.selvemex.app.core.AbstractPage;
import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.http.HttpClient;
import com.selvemex.smarthome.page.device.util.MyThreadPool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class ImageCache {
	private static final String TAG = ImageCache.class.getSimpleName();
	/**
	 * Evaluated when the class loads, so SDKConfig.context must already be set by then.
	 */
	private static final String CachePath = SDKConfig.context.getCacheDir() + "/";
	private static ImageCache imageCache;
	/**
	 * A later request for the same URL replaces the view registered by an earlier one.
	 */
	public Map<String,ImageView> map = Collections.synchronizedMap(new HashMap<String,ImageView>());
	/**
	 * Created on the first loadImage call with 3 core threads, a maximum of 5, a one-minute
	 * keep-alive and an unbounded deque.
	 */
	private MyThreadPool myThreadPool = null;
	Hashtable bitmapRefs = new Hashtable();

	/**
	 * Receives references whose bitmaps the garbage collector has cleared; cleanCache drains it.
	 */
	ReferenceQueue q = new ReferenceQueue();

	ImageCache() {}

	void addCacheBitmap(Bitmap bmp,String key)

	{
		// Drains cleared references first so their keys don't stay in the table. A null bitmap is
		// still stored, and its reference then always returns null.
		cleanCache();
		BtimapRef ref = new BtimapRef(bmp, q, key);
		bitmapRefs.put(key, ref);
	}

	/**
	 * Checks memory first, then decodes the cached file. A missing file gives null, and that null
	 * result is cached too.
	 */
	public Bitmap getBitmap(String id)

	{
		Bitmap bmp = null;
		if(bitmapRefs.containsKey(id)){
			BtimapRef ref = (BtimapRef) bitmapRefs.get(id);
			bmp = (Bitmap)ref.get();
		}
		if(bmp == null) {
			bmp = getBitmapFromFile(id);
			addCacheBitmap(bmp,id);
		}
		return bmp;
	}

	public void removeBitmapFromCache(String id) {
		Log.i(TAG, "removeBitmapFromCache(): id = " + id);
		Bitmap bmp = null;
		if(bitmapRefs.containsKey(id)){
			BtimapRef ref = (BtimapRef) bitmapRefs.remove(id);
			bmp = (Bitmap)ref.get();
		}
		Log.i(TAG, "removeBitmapFromCache(): bmp = " + bmp);
		if(bmp != null) {
			if(bmp.isRecycled()) {
				Log.i(TAG, "removeBitmapFromCache(): bmp.isRecycled() = " + bmp.isRecycled());
				bmp.recycle();
			}
		}
		// The memory copy is dropped so the next getBitmap rereads the file that loadImage has
		// just rewritten.
		System.gc();
	}
	
	void cleanCache(){
		BtimapRef ref = null;
		while( ( ref = (BtimapRef) q.poll() ) != null )
		{
			bitmapRefs.remove(ref._key);

		}
	}
	/**
	 * Only the in-memory references are dropped; files on disk stay.
	 */
	public void clearCache(){
		cleanCache();
		bitmapRefs.clear();
		System.gc();
		System.runFinalization();//强制调用已经失去引用对象的finalize方法
	}
	
	/**
	 * A soft reference that carries its key, so cleanCache can find the table entry after the
	 * bitmap has been collected.
	 */
	class BtimapRef extends SoftReference 
	{
		String _key="";

		public BtimapRef(Bitmap bmp,ReferenceQueue q,String key)
		{
			super(bmp, q);
			_key = key;
		}
	}

	public static ImageCache getInstance() {
		if(imageCache == null) {
			imageCache = new ImageCache();
		}
		return imageCache;
	}
	
	public void loadImage(String url,ImageView v) {
		loadImage(url, v,null);
	}
	
	public void loadImage(final String url,final ImageView v,final String id) {
		Log.i(TAG, "loadImage(): url = " + url + ", v = " + v);
		if(TextUtils.isEmpty(url)) {
			return;
		}
		if(v == null) {
			return;
		}
		// Shows the cached copy at once; the download below may replace it.
		if(!TextUtils.isEmpty(id)) {
			Bitmap bb = getBitmap(id);
			if(bb != null) {
				v.setImageBitmap(bb);
			}
		}
		// Registered before the download so that a later request for the same URL takes over the
		// view.
		map.put(url,v);
		if(myThreadPool == null) {
			myThreadPool = new MyThreadPool(3, 5, 1, TimeUnit.MINUTES, new LinkedBlockingDeque<Runnable>());
		}
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					byte[] b = HttpClient.request2(url, "get", null, null);
					Log.i(TAG, "loadImage.run(): map.get(url) = " + map.get(url) + ", b.length = " + (b == null?0:b.length));
					if(b == null || b.length == 0) {
						forget(url, v);
						return;
					}
					if(!TextUtils.isEmpty(id)) {
						// If the downloaded bytes match the cached file's MD5, the already shown
						// image stays and the entry is released.
						String oldMd5 = MD5Util.getFileMD5(getBitmapFileName(id));
						String newMd5 = MD5Util.getDataMD5(b);
						Log.i(TAG, "loadImage.run(): oldMd5 = " + oldMd5 + ", newMd5 = " + newMd5);
						if(!TextUtils.isEmpty(oldMd5) && !TextUtils.isEmpty(newMd5) && oldMd5.equals(newMd5)) {
							Log.i(TAG, "loadImage.run(): cache image file no changed, don't need update");
							forget(url, v);
							return;
						}
						// The new file is written before the memory copy is dropped, so getBitmap
						// below decodes the new bytes.
						saveBitmapToFile(b, id);
						removeBitmapFromCache(id);
					}
					// Without an id, nothing is saved and the bytes are decoded directly.
					final Bitmap bitmap = TextUtils.isEmpty(id)?ImageUtil.getPicFromBytes(b, null):getBitmap(id);
					Log.i(TAG, "loadImage.run(): bmp = " + bitmap + ", map.get(url) = " + map.get(url) + ", v = " + v + ", id = " + id);
					if(bitmap == null) {
						return;
					}
					AbstractPage.getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// Sets the bitmap on the view registered for the URL now, which can be
							// a later view than v.
							if(map.get(url) != null) {
								ImageView iv = map.remove(url);
								if(iv != null) {
									iv.setImageBitmap(bitmap);
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "loadImage.run(): e = ", e);
				}
			}
		};
		myThreadPool.execute(runnable);
	}

	/** Drops url's entry only while it still names v: another view may have asked for url since. */
	private void forget(String url, ImageView v) {
		synchronized (map) {
			if(map.get(url) == v) {
				map.remove(url);
			}
		}
	}
	
	private String saveBitmapToFile(byte[] b,String id) {
		if(b == null || b.length == 0) {
			return null;
		}
		// Only the part after the last '/' names the file, and only when that '/' is not at index
		// 0. For example, "a/b/c.png" becomes "c.png", so ids with the same last segment share one
		// file. getBitmapFromFile and getBitmapFileName use the same rule.
		int index = id.lastIndexOf("/");
		if(index > 0) {
			id = id.substring(index+1);
		}
		String fileName = CachePath + id;
		Log.i(TAG, "saveBitmapFile(): fileName = " + fileName + ", id = " + id);
		File file = new File(fileName);
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(b);
			bos.flush();
			bos.close();
			return file.getName();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "saveBitmapFile(): e = ",e);
		} finally {
			if(bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	private Bitmap getBitmapFromFile(String id) {
		Bitmap bitmap = null;
		try {
			int index = id.lastIndexOf("/");
			if(index > 0) {
				id = id.substring(index+1);
			}
			String fileName = CachePath + id;
			Log.i(TAG, "getBitmapFromFile(): fileName = " + fileName + ", id = " + id);
			File file = new File(fileName);
			Log.i(TAG, "getBitmapFromFile(): file.length() = " + file.length());
			// Files over 100 KiB (102400 bytes) are decoded with inSampleSize 2, which halves
			// width and height. A missing file has length 0, and decodeFile then returns null.
			if(file.length() > 100 * 1024) {
				bitmap = BitmapFactory.decodeFile(fileName,this.getBitmapOption(2));
			}else {
				bitmap = BitmapFactory.decodeFile(fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "getBitmapFromFile(): e = ", e);
		}
		return bitmap;
	}
	
	private File getBitmapFileName(String id) {
		try {
			int index = id.lastIndexOf("/");
			if(index > 0) {
				id = id.substring(index+1);
			}
			String fileName = CachePath + id;
			Log.i(TAG, "getBitmapFileName(): fileName = " + fileName + ", id = " + id);
			File file = new File(fileName);
			// Returns null when no cached file exists for the id yet.
			if(!file.exists()) {
				return null;
			}else {
				return file;
			}
		}catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "getBitmapFileName(): e = ", e);
		}
		return null;
	}
	
	private void deleleFiles(String[] files) {
		try {
			for(int i = 0;i < files.length;i++) {
				if(files[i] == null || files[i].equals("")) {
					continue;
				}
				File file = new File(files[i]);
				if(file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "deleleFiles(): e = ", e);
		}
	}
	
	private BitmapFactory.Options getBitmapOption(int inSampleSize){
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = inSampleSize;
        return options;
    }
}
