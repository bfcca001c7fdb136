/*
 * Keeps an in-memory list of equipment messages, each a map with the string keys time, status,
 * name, location and type. The list is loaded lazily from a JSON array file in the app cache
 * directory. saveMsg skips a repeat of the last saved message and inserts others in ascending time
 * order, capped at MAX_COUNT entries. Every change rewrites the whole file. The list and the
 * last-saved fields are static and shared by all callers. deleteMsg and deleteAllMsg use the list
 * directly, so getMsgList or saveMsg must run first in the process.
 */
package com.selvemex.android.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MsgUtil {
    private final static String TAG = MsgUtil.class.getSimpleName();

    /**
     * Fields of the last message saveMsg accepted, used to reject an immediate repeat. They start
     * as empty strings.
     */
    private static String mTime = "", mStatus = "", mName = "", mLocation = "", mType = "";

    public static final int MAX_COUNT = 200;

    /**
     * Stays null until the first load. Once created it is never reloaded from disk, even if that
     * load failed partway.
     */
    private static List<Map> msgList = null;
    private final static String msgFile = "message.json";

    public static List<Map> getMsgList(Context context) {
        if (msgList == null) {
            msgList = new ArrayList<Map>();
            try {
                String msg = readFile(context);
                if (!TextUtils.isEmpty(msg)) {
                    JSONArray array = new JSONArray(msg);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);

                        Map<String, String> map = new HashMap<String, String>();
                        // optString yields "" for a key missing from the stored object.
                        map.put("time", obj.optString("time"));
                        map.put("status", obj.optString("status"));
                        map.put("name", obj.optString("name"));
                        map.put("location", obj.optString("location"));
                        map.put("type", obj.optString("type"));
                        msgList.add(map);
                    }
                }
            } catch (Exception e) {
                // A malformed file leaves the list holding whichever entries were read before the
                // error.
                e.printStackTrace();
            }
        }
        return msgList;
    }

    /** * store equipment message * */
    public static boolean saveMsg(Context context, String time, String status, String name, String location, String type) {
        boolean rlt = false;
        // skip a message identical to the last one saved
        try {
            // equals is called on the stored fields, so null arguments simply do not match. If an
            // earlier call stored null, the resulting NullPointerException is caught and the
            // message is saved anyway.
            if (mTime.equals(time) && mStatus.equals(status) && mName.equals(name) && mLocation.equals(location) && mType.equals(type)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // These are recorded before insertion, so a message dropped below as too old still
            // counts as the last one and blocks an identical next call.
            mTime = time;
            mStatus = status;
            mName = name;
            mLocation = location;
            mType = type;

            if (msgList == null) {
                msgList = getMsgList(context);
            }
            Map<String, String> map = new HashMap<String, String>();
            map.put("time", time);
            map.put("status", status);
            map.put("name", name);
            map.put("location", location);
            map.put("type", type);
            if (msgList.size() > 0) {
                int index = -1;
                // Scans from the newest end for the first stored time not after the new one, and
                // inserts just after it; an equal time goes after existing ones. Times are
                // compared as strings, so they must sort correctly as text. For example, with
                // "08:00", "09:00" and "10:00" stored, "09:30" stops at "09:00" and gets index 2.
                for (int i = msgList.size() - 1; i >= 0; i--) {
                    String _time = (String) msgList.get(i).get("time");
                    if (time.compareTo(_time) >= 0) {
                        index = i + 1;
                        break;
                    }
                }

                // A negative index means the message is older than every entry. When the list is
                // full it is discarded instead of being added and then trimmed at once.
                if (index < 0) {
                    if (msgList.size() >= MAX_COUNT) {
                        return false;
                    }
                    msgList.add(0, map);
                } else {
                    // Index equals the size when the new message is the latest, so it is appended.
                    if (index >= msgList.size()) {
                        msgList.add(map);
                    } else {
                        msgList.add(index, map);
                    }
                }
            } else {
                msgList.add(map);
            }

            // Each call adds at most one entry, so removing the single oldest entry at index 0
            // keeps the size at MAX_COUNT.
            if (msgList.size() > MAX_COUNT) {
                msgList.remove(0);
            }
            JSONArray array = new JSONArray();
            for (int i = 0; i < msgList.size(); i++) {
                JSONObject obj = new JSONObject();
                Map _map = msgList.get(i);
                obj.put("time", _map.get("time"));
                obj.put("status", _map.get("status"));
                obj.put("name", _map.get("name"));
                obj.put("location", _map.get("location"));
                obj.put("type", _map.get("type"));
                array.put(obj);
            }
            saveFile(context, array.toString());
            rlt = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /** * delete equipment message * */
    public static boolean deleteMsg(Context context, Map map) {
        boolean rlt = false;
        try {
            // remove compares maps with equals, so any map with the same five key-value pairs
            // removes the first equal entry. If the list was never loaded, the resulting
            // NullPointerException is caught and false is returned.
            rlt = msgList.remove(map);
            Log.i(TAG, "deleteMsg(): rlt = " + rlt);
            // Nothing matched, so the file is left untouched.
            if (!rlt) {
                return false;
            }

            JSONArray array = new JSONArray();
            for (int i = 0; i < msgList.size(); i++) {
                JSONObject obj = new JSONObject();
                Map _map = msgList.get(i);
                obj.put("time", _map.get("time"));
                obj.put("status", _map.get("status"));
                obj.put("name", _map.get("name"));
                obj.put("location", _map.get("location"));
                obj.put("type", _map.get("type"));
                array.put(obj);
            }
            saveFile(context, array.toString());
        } catch (Exception e) {
            e.printStackTrace();
            rlt = false;
        }
        return rlt;
    }

    /** * delete all equipment messages * */
    public static boolean deleteAllMsg(Context context) {
        boolean rlt = false;
        try {
            msgList.clear();
            // Writes an empty file rather than deleting it; getMsgList treats empty content as no
            // messages. The last-saved fields are not reset, so saving that same message again is
            // still skipped.
            saveFile(context, "");
            rlt = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rlt;
    }

    /** * save file * */
    public static void saveFile(Context context, String msg) throws Exception {
        // stored in the cache directory
        File file = new File(context.getCacheDir() + "/" + msgFile);
        // The old file is removed first, so the new content fully replaces it.
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream outputStream = new FileOutputStream(file);

        try {
            outputStream.write(msg.getBytes());
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /** * read file * */
    public static String readFile(Context context) throws Exception {
        File file = new File(context.getCacheDir() + "/" + msgFile);
        // A missing file yields null, which getMsgList treats the same as an empty list.
        if (!file.exists()) {
            return null;
        }
        FileInputStream inputStream = new FileInputStream(file);

        int size = inputStream.available();
        // The buffer is sized from available() and filled with a single read, then decoded as
        // UTF-8.
        byte[] buffer = new byte[size];
        inputStream.read(buffer);
        inputStream.close();

        return new String(buffer, "utf-8");
    }
}
