// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.event.events.content.page.PageUpdateEvent.
package com.atlassian.confluence.event.events.content.page;

import com.atlassian.confluence.pages.Page;

/** Published after a page was saved in a new version. */
public class PageUpdateEvent {

    private final Page page;

    public PageUpdateEvent(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }
}
