/*
 * Builds a Resource for an href as an ordered list of candidate resources wrapped in a
 * ConfluenceDelegatingResource, together with the href and the Confluence base URL. getResource
 * first rewrites any value after "&effects=". It then picks the order of the two factories: local
 * icon images, and attachment or thumbnail URLs without effects, try the in-process
 * ConfluenceResourceFactory first, and all other URLs try HttpClientResourceFactory first. A
 * DownloadFailedResource always ends the list.
 */
package com.k15t.scroll.confluence.services.io.impl;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.k15t.scroll.confluence.io.ConfluenceDelegatingResource;
import com.k15t.scroll.core.io.DownloadFailedResource;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.io.ResourceLoader;
import com.k15t.scroll.core.util.EncodingUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfluenceResourceLoader implements ResourceLoader {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceResourceLoader.class);

    /**
     * matches() must cover the whole URL, and the leading and trailing .* let absolute or relative
     * URLs with query strings qualify; "/confluence/download/attachments/123/a.png?version=1"
     * matches, "/download/attachments/abc/a.png" does not because the id must be digits.
     */
    private static final Pattern ATTACHMENT_IMAGE_PATTERN = Pattern.compile(".*/download/attachments/\\d+/.*");
    private static final Pattern THUMBNAIL_IMAGE_PATTERN = Pattern.compile(".*/download/thumbnails/\\d+/.*");

    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private HttpClientResourceFactory httpClientResourceFactory;
    @Autowired
    private ConfluenceResourceFactory confluenceResourceFactory;

    @Override
    public Resource getResource(String href) {
        // fix effects parameter: URL-encode everything after it
        final String EFFECTS = "&effects=";
        boolean hasEffects = false;
        // Everything after the first "&effects=" is encoded as one value, so parameters following
        // it, such as "&x=1", become part of the effects value instead of separate parameters.
        if (StringUtils.contains(href, EFFECTS)) {
            final String beforeEffects = StringUtils.substringBefore(href, EFFECTS);
            final String afterEffects = StringUtils.substringAfter(href, EFFECTS);
            href = beforeEffects + EFFECTS + EncodingUtil.urlEncodeUtf8(afterEffects);
            hasEffects = true;
        }

        final String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        List<Resource> resources = new ArrayList<>();
        // An effects parameter sends even attachment and thumbnail URLs to the HTTP factory first;
        // local icons never go HTTP first.
        if (!isLocalIconImage(baseUrl, href) && (!isAttachmentOrThumbnailUrl(href) || hasEffects)) {
            logger.debug("Url '{}' seems not to be an attachment or thumbnail, trying HTTP based loaders first.",
                    href);
            resources.addAll(httpClientResourceFactory.createResources(href));
            resources.addAll(confluenceResourceFactory.createResources(href));
        } else {
            logger.debug("Url '{}' seems to be an image without effects, trying in-process loaders first.", href);
            resources.addAll(confluenceResourceFactory.createResources(href));
            resources.addAll(httpClientResourceFactory.createResources(href));
        }
        // Appended after both factories, so the list ends with this fallback even when both
        // factories return empty lists.
        resources.add(new DownloadFailedResource());

        return new ConfluenceDelegatingResource(href, baseUrl, resources);
    }

    /**
     * Determines whether the url points to an icon image below the "/s/" path of the base url.
     */
    private boolean isLocalIconImage(String baseUrl, String url) {
        URI baseUri;
        try {
            baseUri = new URI(baseUrl);
        } catch (Exception e) {
            return false;
        }
        return StringUtils.startsWith(url, baseUri.getPath() + "/s/") &&
                StringUtils.contains(url, "/images/icons/");
    }

    /**
     * Determines if the URL looks like it refers to an attachment or thumbnail.
     *
     * @param url the url to examine.
     *
     * @return true if this looks like an attachments or thumbnail URL (with or without
     * effects), false otherwise.
     */
    private boolean isAttachmentOrThumbnailUrl(String url) {
        return ATTACHMENT_IMAGE_PATTERN.matcher(url).matches()
                || THUMBNAIL_IMAGE_PATTERN.matcher(url).matches();
    }

}
