// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.importexport.resource.UnauthorizedDownloadResourceException.
package com.atlassian.confluence.importexport.resource;

/** The user may not read a download resource. */
public class UnauthorizedDownloadResourceException extends Exception {
}
