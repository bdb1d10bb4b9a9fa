package com.k15t.scroll.confluence.io;

import com.atlassian.confluence.security.trust.TrustedTokenFactory;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.http.httpclient.TrustedTokenAuthenticator;

import java.net.URI;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the settings of a request and creates the {@code HttpMethod} for it on demand.
 */
public class HttpMethodWrapper {
    private static final Logger logger = LoggerFactory.getLogger(HttpMethodWrapper.class);
    private static final String SCROLL_HTTP_HEADER_NAME = "Scroll-Resource-Loading";
    private static final String SCROLL_HTTP_HEADER_VALUE = "true";

    /**
     * The token factory is used only for internal requests with a logged-in user.
     */
    private final TrustedTokenFactory trustedTokenFactory;
    private final HttpClient httpClient;
    private final URI uri;
    private final boolean isInternalRequest;
    private final boolean doFollowRedirects;
    private final int socketTimeout;

    /**
     * @param trustedTokenFactory required for internal requests
     * @param httpClient required http client
     * @param uri request path
     * @param isInternalRequest true when request to internall confluence instance
     * @param doFollowRedirects  should http automatically follow redirects
     * @param socketTimeout socket timeout for request
     */
    public HttpMethodWrapper(TrustedTokenFactory trustedTokenFactory, HttpClient httpClient, URI uri,
                             boolean isInternalRequest, boolean doFollowRedirects, int socketTimeout) {
        this.trustedTokenFactory = trustedTokenFactory;
        this.httpClient = httpClient;
        this.uri = uri;
        this.isInternalRequest = isInternalRequest;
        this.doFollowRedirects = doFollowRedirects;
        this.socketTimeout = socketTimeout;
    }

    /**
     * Creates the http method.
     *
     * @return the new http method
     * @throws IllegalStateException if the user's trusted token cannot be created
     * @see #isInternalRequest
     */
    public HttpMethod toHttpMethod() throws IllegalStateException {
        // Each call builds a new method, so one wrapper can serve repeated requests.
        HttpMethod httpMethod = null;

        // For internal requests, a trusted token is added only for a logged-in user; anonymous
        // users get a plain GET. Both variants carry the Scroll header. External requests get
        // neither.
        if (isInternalRequest) {
            if (AuthenticatedUserThreadLocal.getUsername() != null) {
                httpMethod = makeTrustedMethod(this.httpClient, uri.toString());
            } else {
                httpMethod = makeMethod(uri.toString());
            }

            addScrollExportHeader(httpMethod);

        } else {
            httpMethod = makeMethod(uri.toString());
        }

        // Redirect and timeout settings apply to every variant. The socket timeout is in
        // milliseconds, and 0 means no timeout.
        httpMethod.setFollowRedirects(this.doFollowRedirects);
        httpMethod.getParams().setSoTimeout(this.socketTimeout);

        return httpMethod;
    }

    /**
     * Returns a simple HttpMethod.
     *
     * @param href the uri to load
     * @return the new http method
     */
    private HttpMethod makeMethod(String href) {
        return new GetMethod(href);
    }

    /**
     * Returns a HttpMethod with a trusted token so that internal protected
     * resources can be loaded for the current user.
     *
     * @param httpClient required http client
     * @param href the uri to load
     * @return the new http method
     * @throws IllegalStateException if the trusted token cannot be resolved
     */
    private HttpMethod makeTrustedMethod(HttpClient httpClient, String href) throws IllegalStateException {
        HttpMethod method = null;

        try {
            // A new authenticator is built per call from the stored factory.
            TrustedTokenAuthenticator trustedTokenAuthenticator = new TrustedTokenAuthenticator(trustedTokenFactory);
            method = trustedTokenAuthenticator.makeMethod(httpClient, href);

            // A missing token only logs a warning; the method is still returned and sent without
            // authentication.
            if (method.getRequestHeader("X-Seraph-Trusted-App-ID") == null) {
                logger.warn("Got no trusted token from the TrustedTokenFactory for user '{}'.",
                        AuthenticatedUserThreadLocal.getUsername());
            }

            return method;

        } catch (Exception e) {
            throw new IllegalStateException("Can't create http method with trusted authentication token."
                    + "See http://www.vendor.example/display/SUPPORT/Restoring+the+Confluence+Trusted+" + "Applications+Keystore", e);
        }
    }

    /**
     * Add a HTTP header to the {@code HttpMethod} to indicate that the request
     * is coming from the scroll library and the result thereof will be used in
     * an export
     */
    private void addScrollExportHeader(HttpMethod httpMethod) {
        httpMethod.addRequestHeader(SCROLL_HTTP_HEADER_NAME, SCROLL_HTTP_HEADER_VALUE);
    }
}
