/*
 * Stand-in for com.jd.smartcloudmobilesdk.authorize.AuthToken (JD smart-cloud SDK): a JD access
 * token.
 */
package com.jd.smartcloudmobilesdk.authorize;

public class AuthToken {

    public String accessToken;
}
