// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.core.BodyType.
package com.atlassian.confluence.core;

/** Format of a content body: wiki markup or storage XHTML. */
public enum BodyType {
    WIKI, XHTML
}
