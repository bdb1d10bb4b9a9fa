// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.util.http.httpclient.TrustedTokenAuthenticator.
package com.atlassian.confluence.util.http.httpclient;

import com.atlassian.confluence.security.trust.TrustedTokenFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;

/** Builds GET requests to the host; this host has no trusted applications, so no token headers are added. */
public class TrustedTokenAuthenticator {

    private final TrustedTokenFactory trustedTokenFactory;

    public TrustedTokenAuthenticator(TrustedTokenFactory trustedTokenFactory) {
        this.trustedTokenFactory = trustedTokenFactory;
    }

    public HttpMethod makeMethod(HttpClient httpClient, String url) {
        return new GetMethod(url);
    }
}
