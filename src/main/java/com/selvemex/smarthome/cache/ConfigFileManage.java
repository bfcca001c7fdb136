/*
 * Keeps one JSON object encrypted in a private SharedPreferences file and also offers plain string
 * reads and writes on that same file. saveFile merges new keys into what getFileContent decrypts.
 * It then encrypts the result with AES/CBC, using a key and IV both derived from the device id,
 * and stores it Base64-encoded under a single key. getFileContent reverses these steps.
 * SDKConfig.context must be set before any call.
 */
package com.selvemex.smarthome.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.util.SmartHomeHelper;

import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ConfigFileManage {
    private static final String TAG = ConfigFileManage.class.getSimpleName();

    private static final boolean isUseSharedPreferences = true;


    private static final String SP_SETTING="config";
    private static final String KEY_USERINFO = "userinfo";


    /**
     * Returns an empty string, not null, when the key is missing.
     */
    public static String getString(String key){
        SharedPreferences sharedPreferences = SDKConfig.context.getSharedPreferences(SP_SETTING, Context.MODE_PRIVATE);
        return  sharedPreferences.getString(key, "");

    }


    public static void putString(String key, String plainText){
        SharedPreferences sp = SDKConfig.context.getSharedPreferences(SP_SETTING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, plainText).commit();
    }






    private static String getFilePath(){
        return SDKConfig.context.getFilesDir().getPath() + "/config.bin";
    }

    public static boolean saveFile(String plainText) {
        try {
            // merge the new keys into the stored config
            JSONObject result = new JSONObject(plainText);
            String content = getFileContent();
            // When nothing is stored, or the stored value failed to decrypt and was cleared, the
            // text is saved as given. Otherwise new keys overwrite stored ones and other stored
            // keys are kept, e.g. stored {"a":1,"nick":"x"} plus {"nick":"y"} becomes
            // {"a":1,"nick":"y"}.
            if(!TextUtils.isEmpty(content)){
                JSONObject json = new JSONObject(content);
                Iterator<String> keyIt = result.keys();
                while(keyIt.hasNext()){
                    String key = keyIt.next();
                    json.put(key, result.get(key));
                }
                plainText = json.toString();
            }
            String deviceId = SmartHomeHelper.getDeviceId();
            // The IV and key must be derived exactly as in getFileContent, or the stored value can
            // no longer be read back.
            IvParameterSpec ivspec = new IvParameterSpec(SmartHomeHelper.getDigest(deviceId.getBytes(), "MD5"));
            SecretKey key = new SecretKeySpec(SmartHomeHelper.getDigest(deviceId.getBytes(), "SHA256"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
            // URL-safe, unpadded, unwrapped Base64 keeps the ciphertext on one line; decoding must
            // use URL_SAFE to match.
            putString(KEY_USERINFO, Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT | Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
        }catch (Exception e) {
            Logger.getInstance().e(TAG, "saveFile", "saveFile error:", e);
            return false;
        }
        return true;
    }

    /**
     * Sets nick by rewriting the whole decrypted object through saveFile. Any failure, including
     * nothing being stored, is only logged, and saveFile's result is ignored.
     */
    public static void updateFile(String nickname){
        String content = getFileContent();
        try {
            JSONObject json = new JSONObject(content);
            json.put("nick", nickname);
            saveFile(json.toString());
        } catch (Exception e) {
            Log.e(TAG, "updateFile error:", e);
        }
    }

    public static boolean existFile(){
        // True for any non-empty stored value, even one that will fail to decrypt.
        String content = getString(KEY_USERINFO);
        if(TextUtils.isEmpty(content)){
            return false;
        }
        return true;
    }

    /**
     * Writes an empty string instead of removing the key, which existFile and getFileContent both
     * treat as absent. It returns true even if the write threw.
     */
    public static boolean deleteFile(){
        try{
            putString(KEY_USERINFO, "");
        }catch (Exception e){
            Logger.getInstance().e(TAG, "deleteFile", "deleteFile(): e = ", e);
        }
        return true;
    }

    public static String getFileContent(){
        try {
            String msg = getString(KEY_USERINFO);

            if(TextUtils.isEmpty(msg))
                return null;

            byte[] message = Base64.decode(msg, Base64.URL_SAFE);
            String deviceId = SmartHomeHelper.getDeviceId();
            IvParameterSpec ivspec = new IvParameterSpec(SmartHomeHelper.getDigest(deviceId.getBytes(), "MD5"));
            SecretKey key = new SecretKeySpec(SmartHomeHelper.getDigest(deviceId.getBytes(), "SHA256"), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivspec);
            byte[] data = cipher.doFinal(message);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            Logger.getInstance().e(TAG,"getFileContent", "getFileContent error:", e);
            // A value that cannot be decoded or decrypted is cleared, so callers get null both
            // when nothing is stored and when the stored value is broken.
            deleteFile();
            return null;
        }
    }

}
