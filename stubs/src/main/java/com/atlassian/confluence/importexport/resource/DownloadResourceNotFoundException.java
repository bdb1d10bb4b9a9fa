// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.importexport.resource.DownloadResourceNotFoundException.
package com.atlassian.confluence.importexport.resource;

/** No download resource exists at a location. */
public class DownloadResourceNotFoundException extends Exception {

    public DownloadResourceNotFoundException(String message) {
        super(message);
    }
}
