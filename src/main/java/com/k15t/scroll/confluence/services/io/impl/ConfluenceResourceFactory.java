package com.k15t.scroll.confluence.services.io.impl;

import com.atlassian.confluence.importexport.resource.DownloadResourceNotFoundException;
import com.atlassian.confluence.importexport.resource.UnauthorizedDownloadResourceException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.servlet.ResourceUrlParser;
import com.k15t.scroll.confluence.io.ConfluencePluginResource;
import com.k15t.scroll.confluence.services.download.ConfluenceDownloadResourceFactory;
import com.k15t.scroll.confluence.services.io.ResourceFactory;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.util.EncodingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns hrefs that point into this Confluence, either root-relative or under the base URL, into at
 * most one resource. Any other href, or one that fails to resolve, gives an empty list.
 */
@Component
public class ConfluenceResourceFactory implements ResourceFactory {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceResourceFactory.class);

    @Autowired
    private SettingsManager settingsManager;
    @Autowired
    private ConfluenceDownloadResourceFactory confluenceDownloadResourceFactory;
    /**
     * Recognises plugin resource URLs under the 'resources' segment. Those are loaded directly,
     * without the download resource factory.
     */
    private ResourceUrlParser resourceUrlParser = new ResourceUrlParser("resources");

    /**
     * Matches cached-resource paths and captures the part after '_'. For example,
     * /s/abc/123/_/download/x.png gives /download/x.png. The whole string must match.
     */
    private static final Pattern CACHING_PATTERN = Pattern.compile("\\/s\\/\\w+\\/\\w+\\/_([\\w\\/\\.\\-\\?\\=]+)");


    @Override
    public List<Resource> createResources(String href) {
        List<Resource> confluenceResources = new ArrayList<>();
        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        Resource resource = getConfluenceResource(href, baseUrl);
        if (resource != null) {
            confluenceResources.add(resource);
        }

        return confluenceResources;
    }

    private Resource getConfluenceResource(String href, String baseUrl) {

        if (!isConfluenceUri(href, baseUrl)) {
            return null;
        }

        // Decoded from the href as given, still carrying the base URL. The plugin-resource and
        // image branches use this form, not the stripped one.
        String decodedHref = EncodingUtil.urlDecodeUtf8(href);

        // for caching resources we get a special url with a /s/..[stuff]../_ part in front of the resource path.
        // Removing the baseUrl does not cut that part, so it is stripped here to get the actual resource path.
        href = StringUtils.removeStart(href, baseUrl);
        Matcher mat = CACHING_PATTERN.matcher(href);
        if (mat.matches()) {
            href = mat.group(1);
        }

        // Try to match against the ConfluenceDownloadResourceFactory first.
        // If matching, create a resource and parse the parameters for size
        // etc.
        try {
            if (confluenceDownloadResourceFactory.matches(href)) {
                try {
                    // some resource URIs have query parameters and some do not,
                    // so the parameters are cut off before decoding the path.
                    String hrefWithoutParameters = StringUtils.substringBefore(href, "?");
                    String decodedHrefWithoutParameters = EncodingUtil.urlDecodeUtf8(hrefWithoutParameters);
                    try {
                        // The full href, query included, goes to analyzeParameters; only the path
                        // was cut before '?'.
                        return confluenceDownloadResourceFactory.createResource(AuthenticatedUserThreadLocal
                                        .getUsername(),
                                decodedHrefWithoutParameters, analyzeParameters(href));
                    } catch (DownloadResourceNotFoundException e) {
                        // retry with the path as it was, without decoding
                        logger.debug("Resource not found - trying to recover: ", e);
                        return confluenceDownloadResourceFactory.createResource(AuthenticatedUserThreadLocal
                                        .getUsername(),
                                hrefWithoutParameters, analyzeParameters(href));
                    }
                } catch (DownloadResourceNotFoundException e) {
                    // Also reached when the retry with the undecoded path fails as well.
                    logger.debug("Resource not found: ", e);
                    return null;
                } catch (UnauthorizedDownloadResourceException e) {
                    logger.debug("Unauthorized access to resource: ", e);
                    return null;
                }

            } else if (resourceUrlParser.matches(decodedHref)) {
                // These are resources like JS or CSS, can be loaded
                // directly. No need for the
                // ConfluenceDownloadResourceFactory.
                return new ConfluencePluginResource(decodedHref);
            } else {
                // Only root-relative paths reach the image loader. An absolute href ends here with
                // null.
                if (!decodedHref.startsWith("/")) {
                    return null;
                }

                // These are images.
                try {
                    return confluenceDownloadResourceFactory.createSystemLocalResource(
                            AuthenticatedUserThreadLocal.getUsername(), decodedHref, analyzeParameters(decodedHref));
                } catch (DownloadResourceNotFoundException e) {
                    logger.debug("Resource not found: ", e);
                    return null;
                } catch (UnauthorizedDownloadResourceException e) {
                    logger.debug("Unauthorized access to resource: ", e);
                    return null;
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions like missing parameters or illegal values.
            // In case you don't have full access to a confluence resource or
            // create an illegal URL, we don't want to
            // fail. Instead we will skip the resource and go ahead without
            // it.
            logger.debug("Resolving a ConfluenceResource resource failed for link '" + href + "'.", e);
            return null;
        }
    }

    private boolean isConfluenceUri(String href, String baseUrl) {
        // A null href throws here, outside the RuntimeException handler below.
        return href.startsWith("/") || href.startsWith(baseUrl);
    }

    /**
     * Splits the query into a map without decoding it. For example, 'a?w=10&h=&x' gives {w=10, h=,
     * x=}. With no '?' the map is empty, and a repeated key keeps its last value.
     */
    private Map<String, String> analyzeParameters(String href) {
        Map<String, String> returnMap = new HashMap<>();

        String paramsOnly = StringUtils.substringAfter(href, "?");

        StringTokenizer tokenizer = new StringTokenizer(paramsOnly, "&");
        while (tokenizer.hasMoreTokens()) {
            String keyValuePair = tokenizer.nextToken();
            returnMap.put(StringUtils.substringBefore(keyValuePair, "="), StringUtils.substringAfter(keyValuePair, "="));
        }

        return returnMap;
    }
}
