/*
 * An X509TrustManager whose check methods have empty bodies and so never throw
 * CertificateException, the only way such a manager rejects a chain.
 */
package com.selvemex.smarthome.http;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate, as HttpClientBySocket's TRUST_ALL_MANAGER does.
 */
public class DefaultTrustManage implements X509TrustManager
{

    @Override
    public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
    {

    }

    /**
     * Returning normally accepts the server's chain whatever its certificates or auth type.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException
    {

    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return null;
    }
}
