package com.selvemex.http;

import android.text.TextUtils;

import com.selvemex.smarthome.http.DefaultTrustManage;
import com.selvemex.smarthome.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * Raw HTTP requests whose reply body is wanted as bytes (images). HTTPS trusts every
 * certificate, as com.selvemex.smarthome.http.HttpClient does.
 */
public class HttpClient
{

    private static final String className = HttpClient.class.getName();

    /**
     * Sends the request and returns the reply body of a 2xx reply, or null for any other code.
     * method is "get", "post", "put" or "delete" (any case); requestData is sent as UTF-8 when it
     * is not null, with contentType ("application/json" when empty). Connection errors throw.
     */
    public static byte[] request2(String urls, String method, String requestData, String contentType) throws Exception
    {
        HttpURLConnection conn = null;
        try
        {
            Logger.getInstance().d(className, "request2", "http请求url:" + urls);
            URL url = new URL(urls);
            if (urls.startsWith("https"))
            {
                conn = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
                        return true;
                    }
                });
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, new TrustManager[]{new DefaultTrustManage()}, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setDoInput(true);
            conn.setRequestMethod(method.toUpperCase());
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);
            if (requestData != null)
            {
                conn.setRequestProperty("Content-Type", TextUtils.isEmpty(contentType) ? "application/json" : contentType);
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(requestData.getBytes("UTF-8"));
                os.flush();
            }
            int httpCode = conn.getResponseCode();
            if (httpCode < 200 || httpCode >= 300)
            {
                Logger.getInstance().d(className, "request2", "http " + method + ",httpCode=" + httpCode);
                return null;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1)
            {
                baos.write(buffer, 0, len);
            }
            is.close();
            return baos.toByteArray();
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
    }
}
