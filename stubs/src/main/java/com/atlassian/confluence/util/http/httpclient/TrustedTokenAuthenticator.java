// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.http.httpclient.TrustedTokenAuthenticator.
package com.atlassian.confluence.util.http.httpclient;

import com.atlassian.confluence.security.trust.TrustedTokenFactory;
import com.atlassian.security.auth.trustedapps.EncryptedCertificate;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/** Builds GET requests to the host that carry the current user's trusted-application token, if there is one. */
public class TrustedTokenAuthenticator {

    private final TrustedTokenFactory trustedTokenFactory;

    public TrustedTokenAuthenticator(TrustedTokenFactory trustedTokenFactory) {
        this.trustedTokenFactory = trustedTokenFactory;
    }

    public HttpMethod makeMethod(HttpClient httpClient, String url) {
        GetMethod method = new GetMethod(url);
        EncryptedCertificate token = trustedTokenFactory.getToken();
        if (token != null) {
            method.addRequestHeader("X-Seraph-Trusted-App-ID", token.getID());
            method.addRequestHeader("X-Seraph-Trusted-App-Cert", token.getCertificate());
        }
        return method;
    }
}
