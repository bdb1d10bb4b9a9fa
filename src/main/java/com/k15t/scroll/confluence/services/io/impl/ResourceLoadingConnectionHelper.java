/*
 * Runs a connection test for a resource loading config. It builds the URL of the plugin's REST
 * test endpoint, asks HttpClientResourceFactory for resources, reads the first and falls back to
 * the second on an exception, and accepts only a body equal to RANDOM_ID. The same identifier is
 * checked by the factory's local-address probe through isCorrectResponse. The thread's Scroll
 * processing context is destroyed at the end, so the scheme cached during the test does not carry
 * over.
 */
package com.k15t.scroll.confluence.services.io.impl;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.ApplicationProperties;
import com.k15t.scroll.confluence.core.builder.ScrollProcessingContextThreadLocal;
import com.k15t.scroll.confluence.io.HttpClientResource;
import com.k15t.scroll.confluence.io.ResourceLoadingConfig;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.core.io.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResourceLoadingConnectionHelper {

    private static final Logger logger = LoggerFactory.getLogger(ResourceLoadingConnectionHelper.class);

    private static final String TEST_URL = "%s/rest/%s/1.0/resource-loading-config/connectionTestTarget";
    /**
     * Fixed at class initialization from the clock; a response must echo it exactly.
     */
    private static final String RANDOM_ID = Long.toString(System.currentTimeMillis());

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    @Autowired
    private HttpClientResourceFactory httpClientResourceFactory;

    /**
     * Throws IOException for zero or more than two resources, for read failures on every tried
     * resource, or for a body that does not match. Two resources is the AUTO case of a local plus
     * a public connection.
     */
    public void performConnectionTest(ResourceLoadingConfig config) throws IOException {
        logger.debug("Testing connection with config: {}", config);
        try {
            String baseUrl = applicationProperties.getBaseUrl();
            String testUrl = getTestUrl(baseUrl, scrollProductInfoProvider.getShortPluginKey());

            List<Resource> resources = httpClientResourceFactory.createResources(testUrl, config);
            if (resources.size() == 0) {
                throw new IOException("Got no resources at all while expecting at least one resource.");
            } else if (resources.size() > 2) {
                throw new IOException("Got more resources than expected. Unsupported system state.");
            }

            String testResult = null;
            try {
                // Only an exception moves on to the second resource; a wrong body from the first
                // resource is not retried.
                testResult = getTestResult(resources.get(0));
            } catch (Exception e) {
                // if there was an exception while reading the result of the first connection and we have a secondary connection, try that one also
                if (resources.size() == 2) {
                    try {
                        testResult = getTestResult(resources.get(1));
                    } catch (Exception e2) {
                        // the secondary connection failed as well, rethrow its exception
                        rethrowIOException(e2);
                    }
                } else {
                    rethrowIOException(e);
                }
            }

            boolean result = isCorrectResponse(testResult);

            logger.debug("Connection test result: {}", result);

            if (!result) {
                throw new IOException("Server response did not match expected identifier.");
            }
        } finally {
            // Runs on success and failure alike, clearing the context that holds the cached local
            // scheme.
            ScrollProcessingContextThreadLocal.destroy();
        }
    }

    public static String getTestUrl(String baseUrl, String pluginShortKey) {
        String url = String.format(TEST_URL, baseUrl, pluginShortKey);
        // With a logged-in user, the URL-encoded username is appended as the expectedUser
        // parameter.
        if (AuthenticatedUserThreadLocal.getUsername() != null) {
            url += "?expectedUser=" + GeneralUtil.urlEncode(AuthenticatedUserThreadLocal.getUsername());
        }
        return url;
    }

    /**
     * Requires an HttpClientResource, or the cast throws. A null stream gives a null result, which
     * isCorrectResponse rejects.
     */
    private String getTestResult(Resource resource) throws IOException {
        InputStream stream = null;
        try {
            ((HttpClientResource) resource).setAcceptInvalidResponse(false);
            stream = resource.getContentAsStream();
            if (stream == null) {
                return null;
            }
            return IOUtils.toString(stream, "UTF-8");
        } finally {
            IOUtils.closeQuietly(stream);
        }
    }

    /**
     * Non-IO exceptions are wrapped with the original as cause, so callers see only IOException.
     */
    private void rethrowIOException(Exception e) throws IOException {
        if (e instanceof IOException) {
            throw (IOException) e;
        }
        throw new IOException(e);
    }

    /**
     * A null response never matches.
     */
    public static boolean isCorrectResponse(String response) {
        return RANDOM_ID.equals(response);
    }

    public String getRandomId() {
        return RANDOM_ID;
    }
}
