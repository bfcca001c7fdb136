/*
 * Stand-in for com.jd.smartcloudmobilesdk.net.NetManager (JD smart-cloud SDK): posts requests to
 * the JD cloud. On this machine the JD cloud's address (Constant.SERVER_ADDRESS) is reached at the
 * setting SDKConfig.jdurl, where the stand-in JD cloud host answers. A request runs on its own
 * thread; its callback is answered on the main thread: onStart, then onSuccess with the reply of
 * an HTTP 200 or onFailure with the reply or the error, then onFinish. The other stand-in
 * managers of this SDK reach the JD cloud through call (a stand-in helper, not an SDK member),
 * which sends the registered access token along.
 */
package com.jd.smartcloudmobilesdk.net;

import android.os.Handler;
import android.os.Looper;

import com.jd.smartcloudmobilesdk.init.AppManager;
import com.jd.smartcloudmobilesdk.utils.Constant;
import com.selvemex.smarthome.config.SDKConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NetManager {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    public static void post(final String url, final Map<String, Object> params, final ResponseCallback callback) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply;
                boolean ok;
                try {
                    String[] r = send(url, form(params));
                    ok = "200".equals(r[0]);
                    reply = r[1];
                } catch (Exception e) {
                    ok = false;
                    reply = String.valueOf(e);
                }
                final boolean success = ok;
                final String response = reply;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFailure(response);
                        }
                        callback.onFinish();
                    }
                });
            }
        }, "jd-net").start();
    }

    /**
     * Posts params to a path of the JD cloud's SDK API with the registered access token (a
     * stand-in helper).
     */
    public static void call(String path, Map<String, Object> params, ResponseCallback callback) {
        Map<String, Object> all = new HashMap<>(params);
        all.put("access_token", AppManager.getInstance().getAccessToken());
        post(Constant.SERVER_ADDRESS + path, all, callback);
    }

    /**
     * Runs r on the main thread, where the SDK answers its callbacks (a stand-in helper).
     */
    public static void runOnMain(Runnable r) {
        sHandler.post(r);
    }

    /** {HTTP status, reply body}; redirects are not followed. */
    public static String[] send(String url, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(SDKConfig.toJD(url)).openConnection();
        try {
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int status = conn.getResponseCode();
            if (status == 302) {
                return new String[]{"302", conn.getHeaderField("Location")};
            }
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) > 0) {
                reply.write(buf, 0, n);
            }
            return new String[]{String.valueOf(status), reply.toString("UTF-8")};
        } finally {
            conn.disconnect();
        }
    }

    public static String form(Map<String, ?> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
