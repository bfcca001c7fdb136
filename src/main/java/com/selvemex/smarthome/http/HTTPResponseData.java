/*
 * Carries one HTTP call's outcome: a result code, the decoded response body, and the received
 * status code.
 */
package com.selvemex.smarthome.http;

public class HTTPResponseData
{
    /**
     * code 0正确，1错误，2异常
     */
    public int code;

    public String message;

    public int httpCode;

    @Override
    public String toString()
    {
        return "ResponseData [code=" + code + ", message=" + message + ", httpCode=" + httpCode + "]";
    }

}
