// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.UrlMode.
package com.atlassian.sal.api;

/** How a base URL is wanted. */
public enum UrlMode {
    ABSOLUTE, CANONICAL
}
