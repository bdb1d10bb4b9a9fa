/*
 * Describes a page as a builder source by passing its id, raw title and Scroll title to the base
 * class. It also exposes the Scroll key, page version, permalink and Scroll page id both as fields
 * and as string properties on the base class. The factory methods read the Scroll-specific values
 * through ScrollPageUtil, which uses the page's content properties.
 */
package com.k15t.scroll.confluence.core.builder;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.k15t.scroll.confluence.util.ScrollPageUtil;
import com.k15t.scroll.core.builder.AbstractSource;

public class ConfluenceSource extends AbstractSource {

    public static final String PROP_PAGE_KEY = "pageKey";
    public static final String PROP_PAGE_VERSION = "version";
    public static final String PROP_PERMA_LINK = "permaLink";
    public static final String PROP_SV_PAGE_ID = "scrollPageId";

    private final String pageKey;
    private final String scrollPageTitle;
    private final int version;
    private final String scrollPageId;


    /**
     * Uses the page's display title as the custom title that ScrollPageUtil receives.
     */
    public static ConfluenceSource createWithContentProperties(ContentPropertyManager contentPropertyManager,
                                                               AbstractPage page) {
        return createWithContentProperties(contentPropertyManager, page, page.getDisplayTitle());
    }


    public static ConfluenceSource createWithContentProperties(ContentPropertyManager contentPropertyManager,
                                                               AbstractPage page, String customTitle) {
        return new ConfluenceSource(page,
                ScrollPageUtil.getScrollPageTitle(contentPropertyManager, page, customTitle),
                ScrollPageUtil.getScrollPageKey(contentPropertyManager, page),
                ScrollPageUtil.getScrollPageId(contentPropertyManager, page));
    }


    public ConfluenceSource(AbstractPage page, String scrollPageTitle, String pageKey, String scrollPageId) {
        // The base class receives the page id as a string, the page's raw title and the Scroll
        // title.
        super(page.getIdAsString(), page.getTitle(), scrollPageTitle);

        this.scrollPageTitle = scrollPageTitle;
        this.pageKey = pageKey;
        this.version = page.getVersion();
        this.scrollPageId = scrollPageId;

        setProperty(PROP_PAGE_KEY, this.pageKey);
        // The version is stored as a decimal string, so version 3 becomes "3".
        setProperty(PROP_PAGE_VERSION, Integer.toString(this.version));
        // The permalink property holds the page's raw title, not the Scroll title.
        setProperty(PROP_PERMA_LINK, page.getTitle());
        setProperty(PROP_SV_PAGE_ID, scrollPageId);
    }


    public String getPageKey() {
        return pageKey;
    }


    public String getScrollPageTitle() {
        return scrollPageTitle;
    }


    public int getVersion() {
        return version;
    }


    public String getScrollPageId() {
        return scrollPageId;
    }
}
