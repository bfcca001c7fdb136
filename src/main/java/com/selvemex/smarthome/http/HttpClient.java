/*
 * Sends one HTTP or HTTPS request through HttpURLConnection and folds the outcome into an
 * HTTPResponseData instead of throwing. The get, post, put and delete helpers pass the URL through
 * changeURL, which may append the SDKConfig access token, then call the private request. The
 * public four-argument request instead rewrites the URL with SDKConfig.toJD and lets the caller
 * choose the Content-Type. Both request variants open and configure the connection, write a UTF-8
 * body for post or put, map the status to a result code, and read the whole response or error
 * stream as UTF-8 text.
 */
package com.selvemex.smarthome.http;

import android.text.TextUtils;

import com.selvemex.smarthome.config.SDKConfig;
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

public class HttpClient
{

    private static final String className = HttpClient.class.getName();

    public static HTTPResponseData get(String url)
    {
        return request(changeURL(url), "get", null);
    }

    /**
     * The string goes out as the UTF-8 JSON body; a null requestData makes the body write throw,
     * which request reports as code 2.
     */
    public static HTTPResponseData post(String url, String requestData)
    {
        return request(changeURL(url), "post", requestData);
    }

    public static HTTPResponseData put(String url, String requestData)
    {
        return request(changeURL(url), "put", requestData);
    }

    public static HTTPResponseData delete(String url)
    {
        return request(changeURL(url), "delete", null);
    }

    /**
     * Adds SDKConfig.accessToken only to URLs that contain SDKConfig.eurl and a '?' but not yet
     * '?access_token='. The token is appended directly to the end, so a URL ending in '/devices?'
     * becomes '/devices?access_token=T'. URLs outside SDKConfig.eurl, or without '?', come back
     * unchanged.
     */
    private static String changeURL(String url)
    {
        if (url.indexOf(SDKConfig.eurl) > -1 && url.indexOf("?access_token=") > -1)
        {
            return url;
        }
        else if ((url.indexOf(SDKConfig.eurl) > -1) && url.indexOf("?") > -1)
        {
            return url + "access_token=" + SDKConfig.accessToken;
        }
        return url;
    }

    // 日志中隐藏access_token的值
    private static String maskToken(String url)
    {
        if (url == null)
        {
            return null;
        }
        // Every value after 'token=' up to the next '&' becomes '***', and the method recurses on
        // the rest of the URL. For example 'a?access_token=abc&b=1&token=d' becomes
        // 'a?access_token=***&b=1&token=***'.
        int index = url.indexOf("token=");
        if (index < 0)
        {
            return url;
        }
        int start = index + "token=".length();
        int end = url.indexOf('&', start);
        return url.substring(0, start) + "***" + (end < 0 ? "" : maskToken(url.substring(end)));
    }

    /**
     * Result codes: 0 when the status counts as success for the method, 1 for any other status, 2
     * when any exception occurs. After an exception, httpCode keeps 0 if no status was read, and
     * message stays null. method must be lowercase 'get', 'post', 'put' or 'delete', because the
     * body write and the success checks compare it exactly.
     */
    private static HTTPResponseData request(String urls, String method, String requestData)
    {
        HTTPResponseData responseData = new HTTPResponseData();
        HttpURLConnection conn = null;
        try
        {
            Logger.getInstance().i(className, "request", "http请求url:" + maskToken(urls));
            if (requestData != null)
            {
                Logger.getInstance().i(className, "request", "http 请求数据:" + requestData);
            }
            URL url = new URL(urls);
            // URLs starting with 'https' are cast to HttpsURLConnection and given their own SSL
            // socket factory and host name verifier before the request is sent.
            if (urls.startsWith("https"))
            {
                conn = (HttpsURLConnection) url.openConnection();
                HostnameVerifier hostnameVerifier = new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
                        return true;
                    }
                };
                ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                TrustManager[] trustAllCerts = new TrustManager[1];
                TrustManager tm = new DefaultTrustManage();
                trustAllCerts[0] = tm;
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setDoInput(true);
            // setRequestMethod takes the upper-case name, while the checks below keep comparing
            // the lowercase method.
            conn.setRequestMethod(method.toUpperCase());
            conn.setRequestProperty("Content-Type", "application/json");
            // Connecting and each read wait at most 15 seconds; a timeout throws and ends in code
            // 2.
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);
            // setDoOutput must come before getOutputStream. The body must be written before
            // getResponseCode, which sends the request and waits for the status.
            if (method.equals("post") || method.equals("put"))
            {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(requestData.getBytes("UTF-8"));
                os.flush();
            }
            int httpCode = conn.getResponseCode();
            responseData.httpCode = httpCode;
            InputStream is;
            // get, post and put accept 200 or 201; delete accepts 200 or 204. For example, a
            // delete answered with 201 gets code 1 and takes the error stream, which may be null,
            // leaving message null.
            if (method.equals("get") && (httpCode == 200 || httpCode == 201))
            {
                responseData.code = 0;
                is = conn.getInputStream();
            }
            else if ((method.equals("post") || method.equals("put")) && (httpCode == 201 || httpCode == 200))
            {
                responseData.code = 0;
                is = conn.getInputStream();
            }
            else if (method.equals("delete") && (httpCode == 204 || httpCode == 200))
            {
                responseData.code = 0;
                is = conn.getInputStream();
            }
            else
            {
                responseData.code = 1;
                is = conn.getErrorStream();
            }
            // The loop reads 1024-byte pieces until read returns -1, then decodes all bytes at
            // once as UTF-8, so a multi-byte character split across pieces stays intact. A null
            // stream, or one already at its end, leaves message null and logs no result.
            byte[] result = new byte[1024];
            int len = (is == null) ? -1 : is.read(result);
            if (len > 0)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                do
                {
                    baos.write(result, 0, len);
                    len = is.read(result);
                } while (len != -1);
                byte[] rr = baos.toByteArray();
                responseData.message = new String(rr, "UTF-8");

                Logger.getInstance().i(className,
                        "request", "http " + method + ",httpCode=" + httpCode + " result:" + responseData.message);
            }
        }

        catch (Exception e)
        {
            // Any exception turns into code 2 and is logged, not rethrown. This covers a malformed
            // URL, a timeout, or a null body for post or put.
            Logger.getInstance().e(className, "request", "HttpClient " + method + "请求失败", e);
            responseData.code = 2;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return responseData;
    }

    /**
     * Returns true once a GET gets any status code back, even 404 or 500. It returns false only
     * when opening, connecting or reading the status throws. The URL is used as given, with no
     * token added.
     */
    public static boolean testInternet(String urlTest)
    {
        HttpURLConnection conn = null;
        boolean flag = false;
        try
        {
            URL url = new URL(urlTest);
            if (urlTest.startsWith("https"))
            {
                conn = (HttpsURLConnection) url.openConnection();
                HostnameVerifier hostnameVerifier = new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
                        return true;
                    }
                };
                ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                TrustManager[] trustAllCerts = new TrustManager[1];
                TrustManager tm = new DefaultTrustManage();
                trustAllCerts[0] = tm;
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);

            conn.getResponseCode();
            flag = true;

        }

        catch (Exception e)
        {
            Logger.getInstance().e(className, "testInternet", "测试云端地址失败", e);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return flag;
    }

    /**
     * Same steps and result codes as the private request, with three differences. The URL goes
     * through SDKConfig.toJD instead of changeURL, logging is at debug level, and a null or empty
     * contentType falls back to application/json. method must still be lowercase; 'POST', for
     * example, would skip the body and never count as success.
     */
    public static HTTPResponseData request(String urls, String method, String requestData, String contentType)
    {
        HTTPResponseData responseData = new HTTPResponseData();
        HttpURLConnection conn = null;
        try
        {
            // toJD runs inside the try, so anything it throws is also reported as code 2.
            urls = SDKConfig.toJD(urls);
            Logger.getInstance().d(className, "request", "http请求url:" + maskToken(urls));
            if (requestData != null)
            {
                Logger.getInstance().d(className, "request", "http 请求数据:" + requestData);
            }
            URL url = new URL(urls);
            if (urls.startsWith("https"))
            {
                conn = (HttpsURLConnection) url.openConnection();
                HostnameVerifier hostnameVerifier = new HostnameVerifier()
                {
                    @Override
                    public boolean verify(String hostname, SSLSession session)
                    {
                        return true;
                    }
                };
                ((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
                TrustManager[] trustAllCerts = new TrustManager[1];
                TrustManager tm = new DefaultTrustManage();
                trustAllCerts[0] = tm;
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(sc.getSocketFactory());
            }
            else
            {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setDoInput(true);
            conn.setRequestMethod(method.toUpperCase());
            if (TextUtils.isEmpty(contentType))
            {
                conn.setRequestProperty("Content-Type", "application/json");
            }
            else
            {
                conn.setRequestProperty("Content-Type", contentType);
            }
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);
            // Same body write, success mapping and stream reading as the private request.
            if (method.equals("post") || method.equals("put"))
            {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(requestData.getBytes("UTF-8"));
                os.flush();
            }
            int httpCode = conn.getResponseCode();
            responseData.httpCode = httpCode;
            InputStream is;
            if (method.equals("get") && (httpCode == 200 || httpCode == 201))
            {
                responseData.code = 0;
                is = conn.getInputStream();
            }
            else if ((method.equals("post") || method.equals("put")) && (httpCode == 201 || httpCode == 200))
            {
                responseData.code = 0;
                is = conn.getInputStream();
            }
            else if (method.equals("delete") && (httpCode == 204 || httpCode == 200))
            {
                responseData.code = 0;
                is = conn.getInputStream();
            }
            else
            {
                responseData.code = 1;
                is = conn.getErrorStream();
            }
            byte[] result = new byte[1024];
            int len = (is == null) ? -1 : is.read(result);
            if (len > 0)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                do
                {
                    baos.write(result, 0, len);
                    len = is.read(result);
                } while (len != -1);
                byte[] rr = baos.toByteArray();
                responseData.message = new String(rr, "UTF-8");

                Logger.getInstance().d(className,
                        "request", "http " + method + ",httpCode=" + httpCode + " result:" + responseData.message);
            }
        }

        catch (Exception e)
        {
            Logger.getInstance().e(className, "request", "HttpClient " + method + "请求失败", e);
            responseData.code = 2;
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return responseData;
    }
}
