package com.k15t.scroll.confluence.io;

import com.k15t.scroll.core.io.DownloadFailedResource;
import com.k15t.scroll.core.io.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code Resource} with a list of different resources to get the content from.
 * If one resource cannot provide an {@code InputStream}, the next one is queried
 * until one returns the stream or all resources have been checked. If all
 * resources fail to return an InputStream a {@code DownloadFailedResource} is
 * returned as fallback.
 *
 */
public class ConfluenceDelegatingResource implements Resource {

    transient Logger logger = LoggerFactory.getLogger(this.getClass());
    private String href;
    private String baseUrl;
    private List<Resource> resources;

    /**
     * @param href required location of resource
     * @param baseUrl base url of source if known
     * @param resources to download content from
     */
    public ConfluenceDelegatingResource(String href, String baseUrl, List<Resource> resources) {
        this.href = href;
        this.baseUrl = baseUrl;
        this.resources = resources;
    }

    /* (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getContentAsStream()
     */
    @Override
    public InputStream getContentAsStream() throws IOException {
        // List order is priority order. A resource that returns null or throws is skipped, and the
        // first non-null stream wins. An empty list goes straight to the fallback.
        for (Resource resource : resources) {
            try {
                InputStream is = resource.getContentAsStream();
                if (is == null) {
                    continue;
                }

                return is;

            } catch (Exception e) {
                // Failures are logged only at debug level and never rethrown.
                logger.debug("Could not download resource.", e);
            }
        }

        logger.debug("Could not download resource, displaying download failed resource");
        return new DownloadFailedResource().getContentAsStream();
    }

    /*
     * (non-Javadoc)
     * @see com.k15t.scroll.core.io.Resource#getLocation()
     */
    @Override
    public String getLocation() {

        if (baseUrl != null && href.startsWith(baseUrl)) {
            return StringUtils.substringAfter(href, baseUrl);

        } else if (href.contains("://")) {
            return StringUtils.substringAfter(href, "://");
        }

        return href;
    }

}
