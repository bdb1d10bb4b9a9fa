package com.k15t.scroll.confluence.io;

import com.k15t.scroll.confluence.services.io.impl.ProxyHelper;
import com.k15t.scroll.core.io.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.ProxyHost;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic {@code Resource} for retrieving data via HTTP.
 *
 */
public class HttpClientResource implements Resource {

    private static Logger logger = LoggerFactory.getLogger(HttpClientResource.class);

    private transient HttpClient httpClient;
    /**
     * The transient fields are null after deserialization.
     */
    private transient HttpMethodWrapper method;
    private URI uri;
    private transient ProxyHelper proxyHelper;

    /**
     * With the default true, invalid responses are only logged and null is returned. When false,
     * they become IOExceptions.
     */
    private boolean acceptInvalidResponse = true;

    /**
     * HttpClientResource related exceptions are always caught in
     * {@link HttpClientResource#getContentAsStream()} or
     * {@link ConfluenceDelegatingResource#getContentAsStream()}. Do only throw
     * {@code IOException}'s for serious problems likeInputStream reading
     * problems. getContentAsStream is expected to return an {@code
     * InputStream}.
     *
     * @param httpClient initialized client
     * @param method http method
     * @param uri source
     * @param proxyHelper proxy
     */
    public HttpClientResource(HttpClient httpClient, HttpMethodWrapper method, URI uri, ProxyHelper proxyHelper) {
        this.httpClient = httpClient;
        this.method = method;
        this.uri = uri;
        this.proxyHelper = proxyHelper;
    }

    /* (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getContentAsStream()
     */
    @Override
    public InputStream getContentAsStream() throws IOException {
        HttpMethod httpMethod = null;

        try {
            logger.debug("Loading resource from " + this.uri.toString());

            // The proxy is set on a host configuration of this request alone, so the shared client
            // keeps none and a direct request after a proxied one goes direct.
            HostConfiguration hostConfiguration = new HostConfiguration(this.httpClient.getHostConfiguration());
            ProxyHost proxy = this.proxyHelper.getProxyForTarget(this.uri);
            if (proxy != null) {
                hostConfiguration.setProxyHost(proxy);
                logger.debug("Using proxy {}", proxy);
            }

            // running request
            httpMethod = this.method.toHttpMethod();
            // Only 200 is accepted. Any other status, including an unfollowed redirect, is treated
            // as invalid.
            int statusCode = this.httpClient.executeMethod(hostConfiguration, httpMethod);

            if (statusCode != HttpStatus.SC_OK) {
                debug("Got HTTP status code " + statusCode + " for resource at '" + httpMethod.getURI().toString() + "'.");
                return null;
            }

            // checking authentication for signed requests only
            if (isRequestSigned(httpMethod)) {
                Header seraphAuth = httpMethod.getResponseHeader("X-Seraph-Trusted-App-Status");
                if (seraphAuth == null || !"OK".equals(seraphAuth.getValue())) {
                    warn("TrustedApplicationsFilter could not authenticate request '" + httpMethod.getURI().toString() + "'.");
                    return null;
                }
            }

            // checking content type
            Header contentType = httpMethod.getResponseHeader("Content-Type");
            // Any type starting with "text", such as text/html, is rejected. A response without a
            // Content-Type header passes.
            if (contentType != null && StringUtils.startsWith(contentType.getValue(), "text")) {
                warn("Got unexpected content type '" + contentType.getValue() + "' when accessing '"
                        + httpMethod.getURI().toString() + "'.");
                return null;
            }

            // The whole body is buffered in memory, so the returned stream stays readable after
            // the connection is released in finally.
            return new ByteArrayInputStream(httpMethod.getResponseBody());

        } catch (IllegalStateException e) {
            error("Loading resource from '" + this.uri.toString() + "' failed:" + "\n\t\t" + e.getMessage(), e);
        } catch (IOException e) {
            error("Loading resource from '" + this.uri.toString() + "' failed:" + "\n\t\t" + e.getMessage(), e);
        } finally {
            // This runs on every path, including the early null returns and the rethrown
            // IOExceptions.
            if (httpMethod != null) {
                httpMethod.releaseConnection();
            }
        }

        return null;
    }

    /**
     * @param httpMethod http method
     * @return true when the request carries a trusted application certificate
     */
    private boolean isRequestSigned(HttpMethod httpMethod) {
        return (httpMethod.getRequestHeader("X-Seraph-Trusted-App-Cert") != null);
    }

    /**
     * @param msg message to log, or to throw when invalid responses are not accepted
     */
    private void debug(String msg) throws IOException {
        // debug, warn and error share one rule: they log when invalid responses are accepted,
        // otherwise they throw IOException.
        if (isAcceptInvalidResponse()) {
            logger.debug(msg);
        } else {
            throw new IOException(msg);
        }
    }

    /**
     * @param warning message to log, or to throw when invalid responses are not accepted
     */
    private void warn(String warning) throws IOException {
        if (isAcceptInvalidResponse()) {
            logger.warn(warning);
        } else {
            throw new IOException(warning);
        }
    }

    private void error(String error, Exception e) throws IOException {
        if (isAcceptInvalidResponse()) {
            logger.error(error, e);
        } else {
            throw new IOException(error, e);
        }
    }

    /* (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getLocation()
     */
    @Override
    public String getLocation() {
        return StringUtils.substringAfter(this.uri.toString(), "://");
    }

    public URI getUri() {
        return this.uri;
    }

    /**
     * When {@code acceptInvalidResponse} is set to {@code true} the resource
     * responds to invalid result as all these cases are handled
     * and converted to WARN or DEBUG log actions
     * invalid results that are accepted:
     * - status code != 200
     * - TrustedApplicationsFilter could not authenticate request
     * - unexpected content type ^= "text"
     *
     * @return true when invalid responses are only logged
     */
    public boolean isAcceptInvalidResponse() {
        return this.acceptInvalidResponse;
    }

    /**
     * @param acceptInvalidResponse
     *            See {@link HttpClientResource#isAcceptInvalidResponse()} for
     *            more details.
     */
    public void setAcceptInvalidResponse(boolean acceptInvalidResponse) {
        this.acceptInvalidResponse = acceptInvalidResponse;
    }
}
