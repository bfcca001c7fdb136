/*
 * Callback for an incoming message with app id, sender, type and two string parameters.
 */
package com.selvemex.app.core;

public interface MessageCallback {
	public void onReceive(String appId, String from, int type, String param1, String param2);
}
