package com.selvemex.android.util;

import com.selvemex.smarthome.util.SmartHomeHelper;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for texts sent in a url. The key text may have any length: as elsewhere in the app
 * (SmartHomeHelper, ConfigFileManage), the AES key is the SHA-256 of the key text and the IV its
 * MD5, with AES/CBC/PKCS5Padding. The result is upper-case hex, safe in a url query.
 */
public class AesUtils {

    public static String encrypt(String plain, String key) throws Exception {
        byte[] keyBytes = key.getBytes("UTF-8");
        SecretKey sk = new SecretKeySpec(SmartHomeHelper.getDigest(keyBytes, "SHA-256"), "AES");
        IvParameterSpec ivspec = new IvParameterSpec(SmartHomeHelper.getDigest(keyBytes, "MD5"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sk, ivspec);
        return SmartHomeHelper.getHexString(cipher.doFinal(plain.getBytes("UTF-8")));
    }
}
