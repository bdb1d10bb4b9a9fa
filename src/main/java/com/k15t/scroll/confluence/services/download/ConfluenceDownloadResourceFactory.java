package com.k15t.scroll.confluence.services.download;

import com.atlassian.confluence.importexport.resource.DownloadResourceNotFoundException;
import com.atlassian.confluence.importexport.resource.UnauthorizedDownloadResourceException;
import com.k15t.scroll.confluence.io.ConfluenceDownloadResource;

import java.util.Map;

/**
 * Factory for ConfluenceDownloadResource objects that point at a location readable through
 * Confluence. createResource takes the location as given. createSystemLocalResource is for
 * locations inside this Confluence instance. In the overloads without a parameter map, any query
 * string is part of the location. The other overloads take the request parameters separately.
 * Every creation method declares the Confluence unauthorized and not-found exceptions, so callers
 * must handle a location the user may not read or that has no handler. matches lets a caller test
 * a location before creating anything.
 */
public interface ConfluenceDownloadResourceFactory {

    /**
     * Indicates if the specified location is supported by the download resource manager of this instance.
     * 
     * @param location
     * @return true, if the location is supported
     */
    boolean matches(String location);

    /**
     * Creates a new {@link ConfluenceDownloadResource} for the specified location.
     * 
     * @param location remote or local url.
     * @return new {@link ConfluenceDownloadResource} for this location
     * @throws UnauthorizedDownloadResourceException wraps any exceptions of delegator classes
     * @throws DownloadResourceNotFoundException wraps any exceptions of delegator classes
     */
    ConfluenceDownloadResource createResource(String user, String location) throws UnauthorizedDownloadResourceException,
            DownloadResourceNotFoundException;

    /**
     * Creates a new {@link ConfluenceDownloadResource} for the specified location.
     * 
     * @param location remote or local url.
     * @param parameters Request parameters to pass on
     * @return new {@link ConfluenceDownloadResource} for this location
     * @throws UnauthorizedDownloadResourceException wraps any exceptions of delegator classes
     * @throws DownloadResourceNotFoundException wraps any exceptions of delegator classes
     */
    ConfluenceDownloadResource createResource(String user, String location, Map<String, String> parameters)
            throws UnauthorizedDownloadResourceException, DownloadResourceNotFoundException;

    /**
     * Creates a new {@link ConfluenceDownloadResource} for the specified internal location.
     * 
     * @param location local url.
     * @return new {@link ConfluenceDownloadResource} for this location
     * @throws UnauthorizedDownloadResourceException wraps any exceptions of delegator classes
     * @throws DownloadResourceNotFoundException wraps any exceptions of delegator classes
     */
    ConfluenceDownloadResource createSystemLocalResource(String user, String location)
            throws UnauthorizedDownloadResourceException, DownloadResourceNotFoundException;

    /**
     * Creates a new {@link ConfluenceDownloadResource} for the specified internal location.
     * 
     * @param location local url.
     * @param parameters Request parameters to pass on
     * @return new {@link ConfluenceDownloadResource} for this location
     * @throws UnauthorizedDownloadResourceException wraps any exceptions of delegator classes
     * @throws DownloadResourceNotFoundException wraps any exceptions of delegator classes
     */
    ConfluenceDownloadResource createSystemLocalResource(String user, String location, Map<String, String> parameters)
            throws UnauthorizedDownloadResourceException, DownloadResourceNotFoundException;
}
