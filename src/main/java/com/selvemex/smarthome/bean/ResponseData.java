/*
 * Base for the response types here, holding a numeric code, an error code, a message and an
 * untyped extra object; its text form omits that object.
 */
package com.selvemex.smarthome.bean;

public class ResponseData {
	public int code;
	public String errorCode;
	public String message;
	public Object obj;
	
	@Override
	public String toString() {
		return "ResponseData [code=" + code + ", errorCode=" + errorCode + ", message=" + message + "]";
	}
	
}
