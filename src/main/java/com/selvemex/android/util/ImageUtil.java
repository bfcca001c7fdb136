package com.selvemex.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap and image file helpers.
 */
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * Decodes image bytes; null for null or empty bytes, or bytes that are no image.
     */
    public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
    }

    /**
     * The bitmap as PNG bytes (lossless, as the thumbnails are saved with a .png name).
     */
    public static byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Writes the bytes to the file at path; null when it cannot be written.
     */
    public static File getFileFromBytes(byte[] b, String path) {
        File file = new File(path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(b);
            fos.close();
            return file;
        } catch (Exception e) {
            Log.e(TAG, "getFileFromBytes(): path = " + path + ", e = ", e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ex) {
                }
            }
            return null;
        }
    }

    /**
     * Saves the bitmap as a JPEG in the phone's Download folder (/sdcard/Download on a phone) and
     * lets gallery apps see it, as DownloadImage does for downloaded images.
     */
    public static void saveBitmap(Context context, Bitmap bm, String fileName) {
        try {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(path, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            Log.i(TAG, "saveBitmap(): file = " + file.getAbsolutePath());
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } catch (Exception e) {
            Log.e(TAG, "saveBitmap(): fileName = " + fileName + ", e = ", e);
        }
    }

    /**
     * Removes the media store's thumbnails of the video at videoPath.
     */
    public static void deleteThumb(Context context, String videoPath) {
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=?", new String[]{videoPath}, null);
            if (cursor == null) {
                return;
            }
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    int n = cr.delete(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                            MediaStore.Video.Thumbnails.VIDEO_ID + "=?", new String[]{String.valueOf(id)});
                    Log.i(TAG, "deleteThumb(): videoPath = " + videoPath + ", id = " + id + ", deleted = " + n);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "deleteThumb(): videoPath = " + videoPath + ", e = ", e);
        }
    }
}
