// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.pages.TinyUrl.
package com.atlassian.confluence.pages;

/** Short link identifier of a page, used as /x/{identifier}. */
public class TinyUrl {

    private final long pageId;

    public TinyUrl(long pageId) {
        this.pageId = pageId;
    }

    public String getIdentifier() {
        return Long.toString(pageId, 36);
    }
}
