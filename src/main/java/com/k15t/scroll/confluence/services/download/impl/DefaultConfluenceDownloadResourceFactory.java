/*
 * Turns a location string, with or without a query string, into a ConfluenceDownloadResource by
 * asking Confluence's delegating download resource manager for a reader for that user and
 * location. The two-argument methods split off the query into a parameter map and forward to the
 * three-argument ones. createSystemLocalResource first rewrites the location into a path under the
 * context path of the configured base URL, then goes through createResource. The delegating
 * manager is fetched from the container on first use and kept in a field, unless the setter has
 * supplied one beforehand.
 */
package com.k15t.scroll.confluence.services.download.impl;

import com.atlassian.confluence.importexport.resource.DelegatorDownloadResourceManager;
import com.atlassian.confluence.importexport.resource.DownloadResourceNotFoundException;
import com.atlassian.confluence.importexport.resource.DownloadResourceReader;
import com.atlassian.confluence.importexport.resource.UnauthorizedDownloadResourceException;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.spring.container.ContainerManager;
import com.k15t.scroll.confluence.io.ConfluenceDownloadResource;
import com.k15t.scroll.confluence.services.download.ConfluenceDownloadResourceFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultConfluenceDownloadResourceFactory implements ConfluenceDownloadResourceFactory {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SettingsManager settingsManager;
    /**
     * Stays null until the first call to getDelegatorDownloadResourceManager or to the setter; the
     * other methods read it only through that getter.
     */
    private DelegatorDownloadResourceManager delegatorDownloadResourceManager;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean matches(String location) {
        return getDelegatorDownloadResourceManager().matches(location);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfluenceDownloadResource createResource(String user, String location) throws UnauthorizedDownloadResourceException,
            DownloadResourceNotFoundException {

        // Stays null when the location has no '?', so the three-argument overload then receives
        // null parameters.
        Map<String, String> params = null;
        if (StringUtils.contains(location, '?')) {
            params = analyzeParameters(location);
            // Only the part before the first '?' is kept: '/download/a.png?version=2&api=v2'
            // becomes '/download/a.png' with parameters {version=2, api=v2}.
            location = StringUtils.substringBefore(location, "?");
        }

        return createResource(user, location, params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfluenceDownloadResource createResource(String user, String location, Map<String, String> parameters)
            throws UnauthorizedDownloadResourceException, DownloadResourceNotFoundException {

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a resource with location: " + location);
        }

        // The same parameter map goes to the reader lookup and is later stored in the resource.
        DownloadResourceReader downloadResourceReader = getDelegatorDownloadResourceManager().getResourceReader(user, location,
                parameters);
        // A null reader is turned into DownloadResourceNotFoundException, so callers never receive
        // a resource without a reader; the message is logged at warn level first.
        if (downloadResourceReader == null) {
            if (logger.isWarnEnabled()) {
                logger.warn("DownlodResourceReader for resource with location '" + location + "' is null.");
            }
            throw new DownloadResourceNotFoundException("DownlodResourceReader for resource with location '" + location + "' is null.");
        }
        return new ConfluenceDownloadResource(downloadResourceReader, location, parameters);
    }

    /**
     * Creates a new {@link ConfluenceDownloadResource} for the specified internal location.
     * 
     * @param location local url.
     * @return new {@link ConfluenceDownloadResource} for this location
     * @throws DownloadResourceNotFoundException
     * @throws UnauthorizedDownloadResourceException
     */
    @Override
    public ConfluenceDownloadResource createSystemLocalResource(String user, String location)
            throws UnauthorizedDownloadResourceException, DownloadResourceNotFoundException {

        Map<String, String> params = null;
        if (StringUtils.contains(location, '?')) {
            params = analyzeParameters(location);
            location = StringUtils.substringBefore(location, "?");
        }

        return createSystemLocalResource(user, location, params);
    }

    /**
     * Creates a new {@link ConfluenceDownloadResource} for the specified internal location.
     * 
     * @param location local url.
     * @param parameters Request parameters to pass on
     * @return new {@link ConfluenceDownloadResource} for this location
     * @throws DownloadResourceNotFoundException
     * @throws UnauthorizedDownloadResourceException
     */
    @Override
    public ConfluenceDownloadResource createSystemLocalResource(String user, String location, Map<String, String> parameters)
            throws UnauthorizedDownloadResourceException, DownloadResourceNotFoundException {

        // Everything up to and including the last '/_/' is dropped and a single leading '/' kept:
        // '/s/abc/_/images/logo.png' becomes '/images/logo.png'.
        if (StringUtils.contains(location, "/_/")) {
            location = "/" + StringUtils.substringAfterLast(location, "/_/");
        }

        String baseUrl = settingsManager.getGlobalSettings().getBaseUrl();

        URI uri = null;
        // A base URL that cannot be parsed ends the call with IllegalStateException rather than a
        // download exception.
        try {
            uri = new URI(baseUrl);
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Base URL is not a valid URI: " + baseUrl, e);
        }

        // The context path is the path part of the base URL, for example '/confluence', and host
        // is the base URL with that suffix removed. With a base URL that has no path, the context
        // path is empty and host is the whole base URL.
        String contextPath = uri.getPath();
        String host = StringUtils.removeEndIgnoreCase(baseUrl, contextPath);

        // An absolute location on this server is reduced to its path, so the context-path check
        // below compares paths with paths.
        if (StringUtils.startsWithIgnoreCase(location, host)) {
            location = StringUtils.removeStartIgnoreCase(location, host);
        }

        // Locations not yet under the context path get it prepended with exactly one slash
        // between: with '/confluence', '/images/logo.png' becomes '/confluence/images/logo.png'.
        // An empty context path matches every location, so nothing is added.
        if (!StringUtils.startsWithIgnoreCase(location, contextPath)) {
            location = StringUtils.removeEnd(contextPath, "/") + "/" + StringUtils.removeStart(location, "/");
        }

        return createResource(user, location, parameters);
    }

    // if there are any parameters, analyze them
    private Map<String, String> analyzeParameters(String href) {
        // Each '&'-separated token is split at its first '=': 'a=1&b&c=x=y' yields a=1, b='' and
        // c='x=y'. Empty tokens, as in 'a=1&&b=2', are skipped by StringTokenizer, and a repeated
        // key keeps its last value.
        Map<String, String> returnMap = new HashMap<String, String>();
        String paramsOnly = StringUtils.substringAfter(href, "?");
        StringTokenizer tokenizer = new StringTokenizer(paramsOnly, "&");
        while (tokenizer.hasMoreTokens()) {
            String keyValuePair = tokenizer.nextToken();
            returnMap.put(StringUtils.substringBefore(keyValuePair, "="), StringUtils.substringAfter(keyValuePair, "="));
        }
        return returnMap;
    }

    /**
     * @return the delegatorDownloadResourceManager
     */
    public DelegatorDownloadResourceManager getDelegatorDownloadResourceManager() {
        // Looked up once by bean name in the container and cached; the cast throws
        // ClassCastException if that bean is of another type.
        if (delegatorDownloadResourceManager == null) {
            delegatorDownloadResourceManager = (DelegatorDownloadResourceManager) ContainerManager.getComponent("downloadResourceManager");
        }
        return delegatorDownloadResourceManager;
    }

    /**
     * @param delegatorDownloadResourceManager the delegatorDownloadResourceManager to set
     */
    public void setDelegatorDownloadResourceManager(DelegatorDownloadResourceManager delegatorDownloadResourceManager) {
        // Setting a manager before first use bypasses the container lookup; setting null makes the
        // next getter call look it up again.
        this.delegatorDownloadResourceManager = delegatorDownloadResourceManager;
    }
}
