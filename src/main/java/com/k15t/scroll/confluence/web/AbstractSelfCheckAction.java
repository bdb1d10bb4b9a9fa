/*
 * Tries to load the Confluence logo through several resource mechanisms and records, for each
 * attempt, the bytes it read, an error text and sometimes the URL it used. action() runs the
 * checks in a fixed order: a DownloadFailedResource, then ConfluenceResourceFactory on the
 * base-URL logo, then HttpClientResourceFactory on the same URL (an internal-address resource
 * first if one is offered, then the base-URL resource), and last HttpClientResourceFactory on an
 * external logo URL. Each check catches its own exceptions and stores the stack trace, so a
 * failure never stops the later checks. Views read the results through getters that Base64-encode
 * the byte data.
 */
package com.k15t.scroll.confluence.web;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.k15t.scroll.confluence.core.builder.ScrollProcessingContextThreadLocal;
import com.k15t.scroll.confluence.io.HttpClientResource;
import com.k15t.scroll.confluence.services.io.impl.ConfluenceResourceFactory;
import com.k15t.scroll.confluence.services.io.impl.HttpClientResourceFactory;
import com.k15t.scroll.core.io.DownloadFailedResource;
import com.k15t.scroll.core.io.Resource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSelfCheckAction extends ConfluenceActionSupport {

    private static final String DEFAULT_LOGO_PATH = "/images/logo/confluence_48_white.png";
    /**
     * Loaded by the final check to test fetching a resource from a host other than the server's
     * own base URL.
     */
    private static final String EXTERNAL_LOGO_URL = "http://www.vendor.example/images/logo/confluence_48_white.png";

    @Autowired
    private ConfluenceResourceFactory confluenceResourceFactory;
    @Autowired
    private HttpClientResourceFactory httpClientResourceFactory;

    /**
     * Each check owns a data and error pair: null data means no bytes were read, and a non-null
     * error marks a failure or empty content, even when data is set.
     */
    private byte[] downloadFailedResourceData = null;
    private String downloadFailedResourceError = null;
    private byte[] confluenceResourceData = null;
    private String confluenceResourceError = null;
    private byte[] httpClientInternalUriResourceData = null;
    private String httpClientInternalUriResourceError = null;
    private String httpClientInternalUriResourceUrl = null;
    private byte[] httpClientResourceData = null;
    private String httpClientResourceError = null;
    private String httpClientResourceUrl = null;
    /**
     * Becomes true only after the factory returned two resources and the internal-address check
     * ran.
     */
    private boolean hasInternalUriResource;
    private byte[] httpClientExternalResourceData;
    private String httpClientExternalResourceError;
    private String httpClientExternalResourceUrl;

    public String action() throws Exception {

        String logoUrl = getDefaultLogoUrl();
        // One stream variable is shared by all checks, and each finally block closes it; if a
        // check throws before it assigns input, closeQuietly runs again on the previous check's
        // stream.
        InputStream input = null;
        try {
            // checking DownloadFailedResource
            DownloadFailedResource downloadFailedResource = new DownloadFailedResource();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            input = downloadFailedResource.getContentAsStream();
            IOUtils.copy(input, baos);
            downloadFailedResourceData = baos.toByteArray();
            // A stream that opens but yields zero bytes still counts as a failure, recorded with a
            // fixed message instead of a stack trace.
            if (downloadFailedResourceData.length == 0) {
                downloadFailedResourceError = "ByteArray was empty";
            }
        } catch (Exception e) {
            downloadFailedResourceError = ExceptionUtils.getStackTrace(e);
        } finally {
            IOUtils.closeQuietly(input);
        }

        try {
            // checking ConfluenceResourceFactory
            List<Resource> confluenceResources = confluenceResourceFactory
                .createResources(logoUrl);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Only the first resource returned is read; an empty list throws
            // IndexOutOfBoundsException, which is caught and recorded as this check's error.
            input = confluenceResources.get(0).getContentAsStream();
            IOUtils.copy(input, baos);
            confluenceResourceData = baos.toByteArray();
            if (confluenceResourceData.length == 0) {
                confluenceResourceError = "ByteArray was empty";
            }
        } catch (Exception e) {
            confluenceResourceError = ExceptionUtils.getStackTrace(e);
        } finally {
            IOUtils.closeQuietly(input);
        }
        try {
            // checking HttpClientResourceFactory
            List<Resource> httpClientResources = httpClientResourceFactory
                .createResources(logoUrl);
            // With exactly two resources, index 0 is treated as the internal-address variant and
            // checked separately; with any other count, only index 0 is checked, as the base-URL
            // resource.
            if (httpClientResources.size() == 2) {
                // checking ConfluenceHttpClientResource using internal local
                // Url
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    input = httpClientResources.get(0)
                        .getContentAsStream();
                    // A null stream is reported as the server being unable to reach itself, not as
                    // an exception.
                    if (input != null) {
                        IOUtils.copy(input, baos);
                        httpClientInternalUriResourceData = baos
                            .toByteArray();
                        if (httpClientInternalUriResourceData.length == 0) {
                            httpClientInternalUriResourceError = "ByteArray was empty";
                        }
                    } else {
                        httpClientInternalUriResourceError = "Server cannot reach itself using the local address.";
                    }
                    // The URL is stored after a null or empty result too, but not when reading the
                    // stream threw, because that skips this line.
                    httpClientInternalUriResourceUrl = ((HttpClientResource)httpClientResources
                        .get(0)).getUri()
                        .toASCIIString();
                } catch (Exception e) {
                    httpClientInternalUriResourceError = ExceptionUtils
                        .getStackTrace(e);
                } finally {
                    IOUtils.closeQuietly(input);
                }
                // Both steps run even if the internal check failed, so the next block finds the
                // base-URL resource at index 0.
                hasInternalUriResource = true;
                httpClientResources.remove(0);
            }
            try {
                // checking ConfluenceHttpClientResource using global base
                // Url
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                input = httpClientResources.get(0)
                    .getContentAsStream();
                if (input != null) {
                    IOUtils.copy(input, baos);
                    httpClientResourceData = baos.toByteArray();
                    if (httpClientResourceData.length == 0) {
                        httpClientResourceError = "ByteArray was empty";
                    }
                } else {
                    httpClientResourceError = "Server cannot reach itself using the Server Base Url '"
                        + settingsManager.getGlobalSettings()
                            .getBaseUrl()
                        + "'";
                }
                httpClientResourceUrl = ((HttpClientResource)httpClientResources
                    .get(0)).getUri()
                    .toASCIIString();
            } catch (Exception e) {
                httpClientResourceError = ExceptionUtils
                    .getStackTrace(e);
            } finally {
                IOUtils.closeQuietly(input);
            }
        } catch (Exception e) {
            httpClientInternalUriResourceError = ExceptionUtils.getStackTrace(e);
            httpClientResourceError = ExceptionUtils.getStackTrace(e);
        } finally {
            // Clears the processing-context thread-local whether or not the HTTP checks threw, and
            // before the external check starts.
            ScrollProcessingContextThreadLocal.destroy();
        }

        try {
            // checking external resource
            List<Resource> httpClientResources = httpClientResourceFactory.createResources(getExternalLogoUrl());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            input = httpClientResources.get(0)
                    .getContentAsStream();
            if (input != null) {
                IOUtils.copy(input, baos);
                httpClientExternalResourceData = baos.toByteArray();
                if (httpClientExternalResourceData.length == 0) {
                    httpClientExternalResourceError = "ByteArray was empty";
                }
            } else {
                httpClientExternalResourceError = "Could not load external logo";
            }
            httpClientExternalResourceUrl = ((HttpClientResource)httpClientResources
                    .get(0)).getUri()
                    .toASCIIString();
        } catch (Exception e) {
            httpClientExternalResourceError = ExceptionUtils.getStackTrace(e);
        } finally {
            IOUtils.closeQuietly(input);
        }

        // Returns SUCCESS whatever the checks found, because outcomes reach the view only through
        // the result fields.
        return SUCCESS;

    }

    public String getDownloadFailedResourceData() {
        return getBase64String(downloadFailedResourceData);
    }

    public String getDownloadFailedResourceError() {
        return downloadFailedResourceError;
    }

    public String getConfluenceResourceData() {
        return getBase64String(confluenceResourceData);
    }

    public String getConfluenceResourceError() {
        return confluenceResourceError;
    }

    public String getHttpClientInternalUriResourceData() {
        return getBase64String(httpClientInternalUriResourceData);
    }

    public String getHttpClientInternalUriResourceError() {
        return httpClientInternalUriResourceError;
    }

    public String getHttpClientInternalUriResourceUrl() {
        return httpClientInternalUriResourceUrl;
    }

    public String getHttpClientResourceData() {
        return getBase64String(httpClientResourceData);
    }

    public String getHttpClientResourceError() {
        return httpClientResourceError;
    }

    public String getHttpClientResourceUrl() {
        return httpClientResourceUrl;
    }

    public String getHttpClientExternalResourceData() {
        return getBase64String(httpClientExternalResourceData);
    }

    public String getHttpClientExternalResourceError() {
        return httpClientExternalResourceError;
    }

    public String getHttpClientExternalResourceUrl() {
        return httpClientExternalResourceUrl;
    }

    /**
     * Gives null for a check that read no bytes, so the view gets null rather than an empty
     * string. Passing false turns off chunking, so the output is a single unbroken line; for
     * example, the bytes 0x01 0x02 0x03 encode to "AQID".
     */
    private String getBase64String(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return new String(Base64.encodeBase64(data, false), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            throw new RuntimeException("UTF-8 not supported", e);
        }
    }

    /**
     * The base URL and the path are joined directly, so a base URL B yields B followed by
     * /images/logo/confluence_48_white.png.
     */
    public String getDefaultLogoUrl() {
        return settingsManager.getGlobalSettings()
            .getBaseUrl()
            + DEFAULT_LOGO_PATH;
    }

    /**
     * False until action() has run, and it stays false if the factory returned any number of
     * resources other than two.
     */
    public boolean isHasInternalUriResource() {
        return hasInternalUriResource;
    }

    public String getExternalLogoUrl() {
        return EXTERNAL_LOGO_URL;
    }

    public HttpClientResourceFactory getHttpClientResourceFactory() {
        return httpClientResourceFactory;
    }

    public ConfluenceResourceFactory getConfluenceResourceFactory() {
        return confluenceResourceFactory;
    }
}
