/*
 * Stand-in for com.jd.smartcloudmobilesdk.net.NetManager (JD smart-cloud SDK): posts requests to
 * the JD cloud. There is no network access here, so every request is answered on the main thread
 * with onStart, onFailure(NOT_REACHABLE) and onFinish; nothing is sent. The other stand-in
 * managers of this SDK answer their cloud requests through answerNotReachable too (a stand-in
 * helper, not an SDK member).
 */
package com.jd.smartcloudmobilesdk.net;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class NetManager {

    public static final String NOT_REACHABLE = "JD cloud is not reachable here (no network access)";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void post(String url, Map<String, Object> params, ResponseCallback callback) {
        answerNotReachable(callback);
    }

    public static void answerNotReachable(final ResponseCallback callback) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
                callback.onFailure(NOT_REACHABLE);
                callback.onFinish();
            }
        });
    }

    /**
     * Runs r on the main thread, where the SDK answers its callbacks (a stand-in helper).
     */
    public static void runOnMain(Runnable r) {
        sHandler.post(r);
    }
}
