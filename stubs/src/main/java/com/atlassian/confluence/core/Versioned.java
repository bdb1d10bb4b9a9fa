// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.Versioned.
package com.atlassian.confluence.core;

/** Something kept in versions; historical versions point at the current one. */
public interface Versioned {

    Versioned getLatestVersion();
}
