/*
 * Saves image bytes to the app cache directory and reads them back as bitmaps. A name without "/"
 * is resolved under the cache directory, and a name containing "/" is used as a full path.
 * saveBitmapFile returns only the bare file name, which getBitmap can resolve back under the cache
 * directory. base64toByte turns Base64 text into the bytes that saveBitmapFile writes. deleleFiles
 * takes full paths and does not resolve them against the cache directory.
 */
package com.selvemex.smarthome.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Base64;
import android.util.Log;

import com.selvemex.smarthome.config.SDKConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {

	/**
	 * Set once when the class loads, so SDKConfig.context must already hold a context before
	 * FileCache is first touched.
	 */
	private final static String CachePath = SDKConfig.context.getCacheDir() + "/";
	
	public static String saveBitmapFile(byte[] bytefile, String fileName) {

		if (null == bytefile || bytefile.length == 0) {
			return null;
		}
		
		// For example, "a.jpg" becomes "<cacheDir>/a.jpg", while "/sdcard/a.jpg" is kept as given.
		if (fileName.indexOf("/") >= 0) {
			;
		}
		else {
			fileName = CachePath + fileName;
		}

		Log.i("FileCache", "saveBitmapFile(): fileName = " + fileName);

		File file = new File(fileName);
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(
					new FileOutputStream(file));
			bos.write(bytefile);// 将byte写入硬盘
			bos.flush();
			bos.close();
			// Only the last path segment is returned, so a file saved outside the cache directory
			// can't be found again by passing this name to getBitmap.
			return file.getName();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("FileCache", "saveBitmapFile(): e = ", e);
			return null;
		} finally {
			// On success the stream was already closed in the try block, so this second close
			// covers the path where write or flush threw.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					Log.e("FileCache", "saveBitmapFile(): close e = ", e);
				}
			}
		}
	}

	public static byte[] base64toByte(String jsonpic) {
		byte[] bitmapArray;
		try {
			bitmapArray = Base64.decode(jsonpic, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("FileCache", "base64toByte(): e = ", e);
			return null;
		}
		return bitmapArray;
	}

	public static Bitmap getBitmap(String fileName) {
		Bitmap bitmap = null;
		try {

			if (fileName.indexOf("/") >= 0) {
				;
			}
			else {
				fileName = CachePath + fileName;
			}

			Log.i("FileCache", "getBitmap(): fileName = " + fileName);

			File file = new File(fileName);
			
			Log.i("FileCache", "getBitmap(): file.length() = " + file.length());
			
			// Files over 102400 bytes are decoded with inSampleSize 2, which halves width and
			// height and gives about a quarter of the pixels; smaller files are decoded at full
			// size.
			if (file.length() > 100 * 1024) {
				
				Options opt = getBitmapOption(2);
				bitmap = BitmapFactory.decodeFile(fileName, opt);
				
			} else {
				bitmap = BitmapFactory.decodeFile(fileName);
			}
			
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("FileCache", "getBitmap(): e = ", e);
			// bitmap is only assigned by a completed decode, so the caller gets null here.
			return bitmap;
		}

	}

	public static void deleleFiles(String[] files) {
		try {
			for (int i = 0; i < files.length; i++) {

				// Null and empty entries are skipped; one failing entry aborts the rest of the
				// loop through the outer catch.
				if (files[i] == null || files[i].equals("")) {
					continue;
				}
				File file = new File(files[i]);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("FileCache", "deleleFiles(): e = ", e);
		}
	}

	private static Options getBitmapOption(int inSampleSize) {
		System.gc();
		Options options = new Options();
		options.inPurgeable = true;
		options.inSampleSize = inSampleSize;
		return options;
	}

}
