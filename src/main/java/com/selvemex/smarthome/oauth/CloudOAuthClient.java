/*
 * Obtains OAuth2 tokens through Apache Oltu over HTTPURLClient, using two token endpoints, and
 * stores the results in static SDKConfig fields. getInitToken and getHwCloudToken use the
 * client-credentials grant. getUserToken and refreshUserToken use the password and refresh-token
 * grants and write accessToken, expiredTime and refreshToken. checkUserPassword runs the same
 * password grant only to test the credentials and stores nothing. Every method except
 * checkUserPassword is synchronized on the class, so those exchanges and their SDKConfig writes
 * run one at a time. Expiry is kept as absolute epoch milliseconds, with 0 meaning the server gave
 * no expires_in.
 */
package com.selvemex.smarthome.oauth;

import android.text.TextUtils;
import android.util.Log;

import com.selvemex.smarthome.config.SDKConfig;
import com.selvemex.smarthome.log.Logger;
import com.selvemex.smarthome.util.TimeUtil;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthAccessTokenResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class CloudOAuthClient {
	/**
	 * Tag used for logcat and for Logger records.
	 */
	private static final String className = CloudOAuthClient.class
			.getSimpleName();

	/**
	 * 获取初始化Token
	 */
	public synchronized static String getInitToken()
	{
		// Client-credentials grant against SDKConfig.eurl, with parameters in the query string.
		// The token is returned but not stored. On any failure the error is logged through Logger
		// at ERROR, which is also forwarded remotely, and null is returned.
		try 
		{ 
			 HTTPURLClient httpClient = new HTTPURLClient();
			 OAuthClient oAuthClient = new OAuthClient(httpClient);
			 // 设置OAuth认证服务器地址
			 OAuthClientRequest accessTokenRequest = OAuthClientRequest.tokenLocation(SDKConfig.eurl+"/oauth/token")  
					  .setGrantType(GrantType.CLIENT_CREDENTIALS)  
					  .setClientId(SDKConfig.clientID)
					  .setClientSecret(SDKConfig.clientSecret).buildQueryMessage(); 

			 OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(accessTokenRequest,"POST"); 
			 String accessToken= oAuthResponse.getAccessToken();

			 Logger.getInstance().d(className, "getToken", "获取初始化Token成功");
			 return accessToken;
		} 
		catch (Exception e) 
		{
			Logger.getInstance().e(className, "getToken", "getInitToken error:", e);
			return null;
		}
	}

	/**
	 * 获取用户级Token
	 */
	public synchronized static void getUserToken(String phoneNum, String password)  throws Exception
	{
		// Password grant with credentials in the form body. Exceptions propagate before any
		// SDKConfig field changes, because every write comes after the request.
		Log.i(className, "getUserToken(): phoneNum = " + phoneNum);
		OAuthClient oAuthClient = new OAuthClient(new HTTPURLClient());
		// 设置OAuth认证服务器地址
		OAuthClientRequest accessTokenRequest = OAuthClientRequest
				.tokenLocation(SDKConfig.eurl+"/oauth/token")
				.setGrantType(GrantType.PASSWORD).setClientId(SDKConfig.clientID)
				.setClientSecret(SDKConfig.clientSecret).setUsername(phoneNum)
				.setPassword(password).buildBodyMessage();

		OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(
				accessTokenRequest, "POST");
		String accessToken = oAuthResponse.getAccessToken();
		Log.i(className, "getUserToken(): accessToken=" + (accessToken == null ? "null" : "***"));
		Log.i(className, "getUserToken(): oAuthResponse.getExpiresIn() ="
				+ oAuthResponse.getExpiresIn());
		Log.i(className, "getUserToken(): oAuthResponse.getRefreshToken() ="
				+ (oAuthResponse.getRefreshToken() == null ? "null" : "***"));
		// Overwritten even when the response has no access token.
		SDKConfig.accessToken = accessToken;
		// expires_in is in seconds: 3600 gives now + 3,600,000 ms. The 1000L factor keeps the
		// multiplication in long arithmetic.
		if (oAuthResponse.getExpiresIn() == null)
		{
			SDKConfig.expiredTime = 0L;
		}
		else
		{
			SDKConfig.expiredTime = System.currentTimeMillis()
					+ oAuthResponse.getExpiresIn() * 1000L;
			Log.i(className, "getUserToken(): expiredTime = " + TimeUtil.ms2date(SDKConfig.expiredTime));
		}
		
		// Replaced unconditionally, so it becomes null if the response carries none;
		// refreshUserToken keeps the old value instead.
		SDKConfig.refreshToken = oAuthResponse.getRefreshToken();
	}

	/**
	 * Returns true only on response code 200. Any exception, including rejected credentials, is
	 * logged and yields false.
	 */
	public static boolean checkUserPassword(String phoneNum, String password) throws Exception {
		Log.i(className, "checkUserPassword(): phoneNum = " + phoneNum);
		try {
			OAuthClient oAuthClient = new OAuthClient(new HTTPURLClient());
			// 设置OAuth认证服务器地址
			OAuthClientRequest accessTokenRequest = OAuthClientRequest.tokenLocation(
					SDKConfig.eurl+"/oauth/token")
					.setGrantType(GrantType.PASSWORD)
					.setClientId(SDKConfig.clientID)
					.setClientSecret(SDKConfig.clientSecret)
					.setUsername(phoneNum)
					.setPassword(password).buildBodyMessage();

			OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(
					accessTokenRequest, "POST");
			Log.i(className, "checkUserPassword(): oAuthResponse.getResponseCode() = " + oAuthResponse.getResponseCode());
			if (200 == oAuthResponse.getResponseCode()) {
				return true;
			}
		} catch (Exception e) {
			Log.i(className, "checkUserPassword(): e = ", e);
		}
		return false;
	}

	public synchronized static void refreshUserToken(String refreshToken) throws Exception
	{
		// Refresh grant with parameters in the query string; a failed request throws and leaves
		// every SDKConfig field unchanged.
		Log.i(className, "refreshUserToken(): refreshToken = " + (refreshToken == null ? "null" : "***"));
		OAuthClient oAuthClient = new OAuthClient(new HTTPURLClient());
		// 设置OAuth认证服务器地址
		OAuthClientRequest accessTokenRequest = OAuthClientRequest
				.tokenLocation(SDKConfig.eurl+"/oauth/token")
				.setGrantType(GrantType.REFRESH_TOKEN)
				.setClientId(SDKConfig.clientID)
				.setClientSecret(SDKConfig.clientSecret)
				.setRefreshToken(refreshToken).buildQueryMessage();

		OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(
				accessTokenRequest, "POST");
		String accessToken = oAuthResponse.getAccessToken();
		Log.i(className, "refreshUserToken(): accessToken=" + (accessToken == null ? "null" : "***"));
		Log.i(className, "refreshUserToken(): oAuthResponse.getExpiresIn() ="
				+ oAuthResponse.getExpiresIn());
		Log.i(className, "refreshUserToken(): oAuthResponse.getRefreshToken() ="
				+ (oAuthResponse.getRefreshToken() == null ? "null" : "***"));
		SDKConfig.accessToken = accessToken;
		if (oAuthResponse.getExpiresIn() == null)
		{
			SDKConfig.expiredTime = 0L;
		}
		else
		{
		SDKConfig.expiredTime = System.currentTimeMillis()
				+ oAuthResponse.getExpiresIn() * 1000L;
			Log.i(className, "refreshUserToken(): expiredTime = " + TimeUtil.ms2date(SDKConfig.expiredTime));
		}
		String responseRefreshToken = oAuthResponse.getRefreshToken();
		// Keeps the previous refresh token when the response omits one, so later refreshes can
		// still use it.
		if ( ! TextUtils.isEmpty(responseRefreshToken) )
		{
			//可能服务端不会返回refreshToken
			SDKConfig.refreshToken = responseRefreshToken;
		}
	}

	/**
	 * Returns the cached token while its expiry is in the future; for example, an expiry of now +
	 * 1000 ms returns the token with no request. An expiry of 0 never passes that check, so a
	 * token issued without a lifetime is fetched again on every call. Otherwise it runs a
	 * client-credentials grant against SDKConfig.hwurl with its own client ID and secret, caches
	 * the token and its expiry, and returns the token. On any failure it returns null, and the
	 * fields keep whatever was last written.
	 */
	public synchronized static String getHwCloudToken()
	{
		 try 
		 {
			 if (SDKConfig.hwCloudToken != null && SDKConfig.hwCloudTokenExpiredTime > System.currentTimeMillis())
			 {
				 return SDKConfig.hwCloudToken;
			 }
			 Log.i(className, "getHwCloudToken(): hwCloudToken = "
					+ (SDKConfig.hwCloudToken == null ? "null" : "***") + ", hwCloudTokenExpiredTime = " + SDKConfig.hwCloudTokenExpiredTime + ", System.currentTimeMillis() = " + System.currentTimeMillis());
			 HTTPURLClient httpClient = new HTTPURLClient();
			 OAuthClient oAuthClient = new OAuthClient(httpClient);
			 // 设置OAuth认证服务器地址
			 OAuthClientRequest accessTokenRequest = OAuthClientRequest
					 .tokenLocation(SDKConfig.hwurl+"/oauth/token")
					 .setGrantType(GrantType.CLIENT_CREDENTIALS)
					 .setClientId(SDKConfig.hwCloudID)
					 .setClientSecret(SDKConfig.hwCloudSecret).buildQueryMessage();

			 OAuthAccessTokenResponse oAuthResponse = oAuthClient.accessToken(
					 accessTokenRequest, "POST");
			 SDKConfig.hwCloudToken = oAuthResponse.getAccessToken();

			 Logger.getInstance().d(className, "getHwCloudToken", "获取华为云Token成功");
			 Log.i(className, "getHwCloudToken(): hwCloudToken = "
						+ (SDKConfig.hwCloudToken == null ? "null" : "***") + ", oAuthResponse.getExpiresIn() = " + oAuthResponse.getExpiresIn());
			 if (oAuthResponse.getExpiresIn() == null)
			 {
				 SDKConfig.hwCloudTokenExpiredTime = 0L;
			 }
			 else
			 {
				 SDKConfig.hwCloudTokenExpiredTime = System.currentTimeMillis() + oAuthResponse.getExpiresIn() * 1000L;		 
			 }
			 return SDKConfig.hwCloudToken;
		 } 
		 catch (Exception e) 
		 {
			 Logger.getInstance().e(className, "getHwCloudToken", "获取华为云Token error:", e);
			 return null;
		 }
	}
}
