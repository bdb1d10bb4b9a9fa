// Stand-in for the host's (Confluence's) API: com.atlassian.confluence.pages.PageManager.
package com.atlassian.confluence.pages;

import java.util.Calendar;

/** Finds pages and blog posts. */
public interface PageManager {

    AbstractPage getAbstractPage(long id);

    Page getPage(long id);

    Page getPage(String spaceKey, String title);

    BlogPost getBlogPost(String spaceKey, String title, Calendar day, boolean eagerLoadComments);

    AbstractPage getPageByVersion(AbstractPage page, int version);
}
