/*
 * Computes an MD5 digest of a file's contents or of a byte array and returns it as 32 lowercase
 * hex digits, logging the result. Either method returns null when it produces no digest.
 */
package com.selvemex.android.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * md5 utility for files and data
 */
public class MD5Util {

    private static final String TAG = MD5Util.class.getSimpleName();
    /** * get file md5 * */
    public static String getFileMD5(File file) {
        // Stays null for a null argument, a directory, a missing file or any exception raised
        // while reading.
        String rlt = null;
        try {
            if (file != null && file.isFile()) {
                byte[] data = new byte[1024];
                MessageDigest digest = MessageDigest.getInstance("MD5");
                FileInputStream in = new FileInputStream(file);
                int len;
                // Feeds the file in 1024-byte chunks, using only the len bytes each read actually
                // filled.
                while ((len = in.read(data, 0, 1024)) != -1) {
                    digest.update(data, 0, len);
                }
                in.close();
                // Signum 1 makes the 16-byte digest a non-negative number. %032x pads it with
                // leading zeros, so a digest whose first byte is 0x00 still yields 32 hex digits.
                BigInteger target = new BigInteger(1, digest.digest());
                rlt = String.format("%032x", target);
                Log.i(TAG, "getFileMD5(): filePath：" + file.getPath() + ", md5 = " + rlt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getFileMD5(): filePath：" + file.getPath() + ", e = ", e);
        }
        return rlt;
    }

    /** * get data md5 * */
    public static String getDataMD5(byte[] data) {
        // Null and empty input both return null, not the digest of zero bytes.
        if (data == null || data.length == 0) {
            return null;
        }

        String rlt = null;
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getDataMD5(): e = ", e);
            return null;
        }
        BigInteger target = new BigInteger(1, digest.digest());
        rlt = String.format("%032x", target);
        Log.i(TAG, "getDataMD5(): md5 = " + rlt);

        return rlt;
    }

}
