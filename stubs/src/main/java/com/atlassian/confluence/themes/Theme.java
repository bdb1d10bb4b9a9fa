// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.themes.Theme.
package com.atlassian.confluence.themes;

/** A look of the host's pages. */
public interface Theme {
}
