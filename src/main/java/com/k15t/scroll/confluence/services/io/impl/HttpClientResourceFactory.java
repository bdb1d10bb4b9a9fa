/*
 * Turns an href into a list of HTTP resources for fetching it, choosing the targets by whether the
 * address lies under the Confluence base URL and by the resource loading config type. The public
 * createResources overloads take timeouts from Confluence's global HTTP parameters and pass into
 * createResourcesInternal. That method makes the address absolute, builds one HttpClient, and
 * wraps each target in an HttpMethodWrapper and an HttpClientResource. In AUTO mode a Confluence
 * address can yield two resources: first one aimed at the current request's local address and port
 * without a proxy, then the public URI through the system-property proxy. The local scheme is
 * probed once and cached in the calling thread's Scroll processing context, so that context must
 * exist on the thread.
 */
package com.k15t.scroll.confluence.services.io.impl;

import com.atlassian.confluence.security.trust.TrustedTokenFactory;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.util.http.ConfluenceHttpParameters;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.k15t.scroll.confluence.core.builder.ScrollProcessingContextThreadLocal;
import com.k15t.scroll.confluence.core.context.DefaultConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.io.HttpClientResource;
import com.k15t.scroll.confluence.io.HttpMethodWrapper;
import com.k15t.scroll.confluence.io.ResourceLoadingConfig;
import com.k15t.scroll.confluence.services.io.ResourceFactory;
import com.k15t.scroll.confluence.services.io.ResourceLoadingConfigManager;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.core.io.Resource;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HttpClientResourceFactory implements ResourceFactory {

    //
    // All methods assume that resourceLoadingConfig.getType() is Type.AUTO or Type.CONFIGURED
    //

    private static Logger  logger       = LoggerFactory.getLogger(HttpClientResourceFactory.class);

    /**
     * Schemes tried, in request-dependent order, when probing the server's local address.
     */
    private static final String HTTP    = "http";
    private static final String HTTPS   = "https";
    /**
     * Marker stored in the processing context when probing found no reachable scheme;
     * canConnectToLocalAddress tests for it.
     */
    private static final String NO_SCHEME_AVAILABLE = "N/A";

    @Autowired
    private SettingsManager settingsManager;

    @Autowired
    private TrustedTokenFactory trustedTokenFactory;

    @Autowired
    private ResourceLoadingConfigManager resourceLoadingConfigManager;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    /**
     * Reads the JVM proxy system properties once, when this bean is created; later property
     * changes are not seen.
     */
    private final ProxyHelper systemPropertyProxyHelper = ProxyHelper.createSystemPropertyProxyHelper();
    /**
     * Returns no proxy, used for the local-address resource because that target is this server
     * itself.
     */
    private final ProxyHelper noopProxyHelper = ProxyHelper.createNoopProxyHelper();

    @Override
    public List<Resource> createResources(String href) {
        // Uses whatever config the manager currently holds.
        return createResources(href, resourceLoadingConfigManager.getConfig());
    }

    public List<Resource> createResources(String href, ResourceLoadingConfig config) {
        ConfluenceHttpParameters params = settingsManager.getGlobalSettings().getConfluenceHttpParameters();
        return createResourcesInternal(href, config, params.getConnectionTimeout(), params.getSocketTimeout());
    }

    public List<Resource> createResources(String href, int socketTimeoutMillis) {
        return createResources(href, resourceLoadingConfigManager.getConfig(), socketTimeoutMillis);
    }

    public List<Resource> createResources(String href, ResourceLoadingConfig config, int socketTimeoutMillis) {
        ConfluenceHttpParameters params = settingsManager.getGlobalSettings().getConfluenceHttpParameters();
        // The caller's socket timeout can only raise the global one: global 10000 ms with caller
        // 60000 gives 60000, caller 5000 gives 10000.
        socketTimeoutMillis = Math.max(params.getSocketTimeout(), socketTimeoutMillis);
        return createResourcesInternal(href, config, params.getConnectionTimeout(), socketTimeoutMillis);
    }

    //
    // Internal implementation
    //

    private List<Resource> createResourcesInternal(String href, ResourceLoadingConfig config, int connectionTimeoutMillis, int socketTimeoutMillis) {
        // The current servlet request supplies the local address, port and secure flag for the
        // AUTO path.
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        List<Resource> httpClientResources = new ArrayList<>();
        URI uri = null;

        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();
        try {
            uri = getAbsoluteUri(href, baseUrl);
        } catch (URISyntaxException e) {
            logger.error("Could not get absolute URI for address '" + href + "':", e);
            // An unparseable href yields an empty list, which performConnectionTest reports as an
            // IOException.
            return httpClientResources;
        }
        // One client with these timeouts is shared by every resource returned from this call.
        HttpClient httpClient = makeHttpClient(socketTimeoutMillis, connectionTimeoutMillis);
        if (isConfluenceUri(uri, baseUrl)) {
            if (config.getType() == ResourceLoadingConfig.Type.AUTO) {
                // The local resource is added before the public one, so callers that try resources
                // in order, such as performConnectionTest, use the local connection first.
                if (canConnectToLocalAddress(request, baseUrl)) {
                    try {
                        InternalUri internalUri = getInternalUri(uri, getScheme(request, baseUrl), request.getLocalAddr(), request.getLocalPort());
                        HttpMethodWrapper method = new HttpMethodWrapper(trustedTokenFactory, httpClient, internalUri.toUri(), true, true, socketTimeoutMillis);
                        HttpClientResource httpClientResource = new HttpClientResource(httpClient, method, internalUri.toUri(), noopProxyHelper);
                        httpClientResources.add(httpClientResource);
                    } catch (URISyntaxException e) {
                        // On failure only the public resource below is returned.
                        logger.debug("Can't create internal URI: " + e.getMessage(), e);
                    }
                }
                // The public URI is added in AUTO mode whether or not the local probe succeeded,
                // so it serves as the fallback.
                HttpMethodWrapper method = new HttpMethodWrapper(trustedTokenFactory, httpClient, uri, true, true, socketTimeoutMillis);
                HttpClientResource httpClientResource = new HttpClientResource(httpClient, method, uri, systemPropertyProxyHelper);
                httpClientResources.add(httpClientResource);
            } else if (config.getType() == ResourceLoadingConfig.Type.CONFIGURED) {
                try {
                    // CONFIGURED mode swaps the base URL prefix for the configured URL; see
                    // rebaseUri for an example.
                    URI rebasedUri = rebaseUri(uri, baseUrl, config.getConfiguredUrl());

                    logger.debug("Rebased original URI '{}' to '{}'", uri, rebasedUri);

                    HttpMethodWrapper method = new HttpMethodWrapper(trustedTokenFactory, httpClient, rebasedUri, true, true, socketTimeoutMillis);
                    HttpClientResource httpClientResource = new HttpClientResource(httpClient, method, rebasedUri, systemPropertyProxyHelper);
                    httpClientResources.add(httpClientResource);
                } catch (URISyntaxException e) {
                    // No resource is added here, so the returned list is empty.
                    logger.error("Could not get absolute URI for address '" + href + "' with configured base URL '" + config.getConfiguredUrl() + "':", e);
                }
            }
        } else {
            // Addresses outside Confluence get a single resource through the system-property
            // proxy; the third argument is false only on this path.
            HttpMethodWrapper method = new HttpMethodWrapper(trustedTokenFactory, httpClient, uri, false, true, socketTimeoutMillis);
            HttpClientResource httpClientResource = new HttpClientResource(httpClient, method, uri, systemPropertyProxyHelper);
            httpClientResources.add(httpClientResource);
        }
        return httpClientResources;
    }

    private URI getAbsoluteUri(String href, String baseUrl) throws URISyntaxException {
        // relative URI: add base URL
        if (href.startsWith("/")) {
            URI uri = null;
            try {
                uri = new URI(baseUrl);
            } catch (URISyntaxException e) {
                // ignored
            }
            String contextPath = uri.getRawPath();
            String host = StringUtils.removeEndIgnoreCase(baseUrl, contextPath);
            href = host + href;
        }
        return new URI(href);
    }

    private URI rebaseUri(URI originalUri, String oldBase, String newBase) throws URISyntaxException {
        String prefix = StringUtils.removeEnd(newBase, "/");
        String localPart = StringUtils.removeStart(originalUri.toString(), oldBase);
        localPart = StringUtils.removeStart(localPart, "/");
        return new URI(prefix + "/" + localPart);
    }

    private boolean isConfluenceUri(URI uri, String baseUrl) {
        String uriString = uri.toString();
        if (!uriString.startsWith(baseUrl)) {
            return false;
        }
        if (uriString.length() == baseUrl.length() || baseUrl.endsWith("/")) {
            return true;
        }
        char next = uriString.charAt(baseUrl.length());
        return next == '/' || next == '?' || next == '#';
    }

    private boolean canConnectToLocalAddress(HttpServletRequest request, String baseUrl) {
        return !NO_SCHEME_AVAILABLE.equals(getScheme(request, baseUrl));
    }

    /**
     * Probes at most once per processing context: N/A is stored before probing, so a failed probe
     * is not repeated on later calls. The test URL is tried on the local address with the
     * request's own scheme first, then the other, and the first reachable scheme replaces N/A.
     */
    private String getScheme(HttpServletRequest request, String baseUrl) {
        // Check if scheme for local connection is set at all.
        if(getInternalConnectionScheme() == null) {

            // If no scheme has been set, set new scheme to 'none'.
            setInternalConnectionScheme(NO_SCHEME_AVAILABLE);

            try {
                // Construct URI pointing to scroll web resource.
                URI webResourceUri = new URI(ResourceLoadingConnectionHelper.getTestUrl(baseUrl, scrollProductInfoProvider.getShortPluginKey()));

                // Construct list of URIs for all protocols the server might be accessible with.
                List<InternalUri> internalUris = new ArrayList<>();
                try {
                    if(request.isSecure()) {
                        internalUris.add(getInternalUri(webResourceUri, HTTPS, request.getLocalAddr(), request.getLocalPort()));
                        internalUris.add(getInternalUri(webResourceUri, HTTP, request.getLocalAddr(), request.getLocalPort()));
                    } else {
                        internalUris.add(getInternalUri(webResourceUri, HTTP, request.getLocalAddr(), request.getLocalPort()));
                        internalUris.add(getInternalUri(webResourceUri, HTTPS, request.getLocalAddr(), request.getLocalPort()));
                    }
                } catch (URISyntaxException e) {
                    logger.debug("Can't create internal URIs.", e);
                    return null;
                }

                // Found one URI that can be reached - save its scheme.
                for(InternalUri internalUri : internalUris) {
                    // Probes use one-second socket and connection timeouts so an unreachable
                    // scheme fails fast.
                    if(canAccessUri(internalUri.toUri(), 1000, 1000)) {
                        logger.debug("Detected configuration for HttpClientResource using HttpServletRequest.");
                        setInternalConnectionScheme(internalUri.getScheme());
                        break;
                    }
                }
            } catch (URISyntaxException e) {
                logger.debug("Can't access webResourceUri.", e);
            }
        }
        return getInternalConnectionScheme();
    }

    private String getInternalConnectionScheme() {
        return ScrollProcessingContextThreadLocal.getContext().getInternalConnectionScheme();
    }

    /**
     * The setter exists only on DefaultConfluenceScrollProcessingContext, so the thread's context
     * must be that type or this cast throws ClassCastException.
     */
    private void setInternalConnectionScheme(String scheme) {
        ((DefaultConfluenceScrollProcessingContext)ScrollProcessingContextThreadLocal.getContext()).setInternalConnectionScheme(scheme);
    }

    /**
     * Success needs both status 200 and a body equal to ResourceLoadingConnectionHelper's
     * per-class-load identifier; any other status, body, IOException or IllegalStateException
     * yields false.
     */
    private boolean canAccessUri(URI uri, int socketTimeout, int connectionTimeout) {
        logger.debug("Checking if Confluence can access '{}'.", uri != null? uri.toASCIIString() : null);

        // A separate client so the probe's short timeouts do not affect the resources being built.
        HttpClient httpClient = makeHttpClient(socketTimeout, connectionTimeout);
        HttpMethodWrapper method = new HttpMethodWrapper(trustedTokenFactory, httpClient, uri, true, false, socketTimeout);
        HttpMethod httpMethod = null;
        try {
            httpMethod = method.toHttpMethod();
            int statusCode = httpClient.executeMethod(httpMethod);

            if (statusCode != HttpStatus.SC_OK) {
                logger.debug("Status code of {} is {}.", uri.toASCIIString(), statusCode);
                return false;
            }

            String response = httpMethod.getResponseBodyAsString();
            if (!ResourceLoadingConnectionHelper.isCorrectResponse(response)) {
                logger.debug("Incorrect response: {}.", response);
                return false;
            }

            logger.debug("Accessing '{}' succeeded.", uri.toASCIIString());
            return true;

        } catch (IllegalStateException e) {
            logger.error("Can't create HttpMethod", e);
            return false;
        } catch (IOException e) {
            logger.debug("Confluence Server can't access its local address: " + uri.toASCIIString(), e);
            return false;
        } finally {
            if (httpMethod != null) {
                httpMethod.releaseConnection(); //note that this must be called on all paths
            }
        }
    }

    /**
     * Scheme, host and port come from the arguments; everything else from the raw parts of uri, so
     * percent-encoding is kept as is.
     */
    private InternalUri getInternalUri(URI uri, String scheme, String address, int port) throws URISyntaxException {
        return new InternalUri(scheme, uri.getRawUserInfo(), address, port, uri.getRawPath(), uri.getRawQuery(), uri.getRawFragment());
    }

    private HttpClient makeHttpClient(int socketTimeout, int connectionTimeout) {
        // A new connection manager per client, created with alwaysClose true, so connections are
        // closed on release and clients share no pooled state.
        HttpConnectionManager httpConnectionManager = new SimpleHttpConnectionManager(true);
        HttpClient client = new HttpClient(httpConnectionManager);
        client.getParams().setSoTimeout(socketTimeout);
        client.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
        return client;
    }

}
