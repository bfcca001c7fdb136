package com.selvemex.smarthome.oauth;

import org.apache.oltu.oauth2.client.URLConnectionClient;

/**
 * The oltu HttpClient that CloudOAuthClient's token requests go through: oltu's own
 * HttpURLConnection client.
 */
public class HTTPURLClient extends URLConnectionClient {

	public HTTPURLClient() {
		super();
	}
}
