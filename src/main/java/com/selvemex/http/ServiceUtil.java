package com.selvemex.http;

import java.util.Map;

/**
 * Requests in the argument order the pages use: method, headers, url, body.
 */
public class ServiceUtil
{

    /**
     * The reply body of a 2xx reply, or null; see HttpClient.request2. headers, when not null,
     * give the body's content type under "Content-Type".
     */
    public static byte[] request2(String method, Map<String, String> headers, String url, String requestData) throws Exception
    {
        String contentType = headers == null ? null : headers.get("Content-Type");
        return HttpClient.request2(url, method, requestData, contentType);
    }
}
