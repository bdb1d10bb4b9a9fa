/*
 * Reads and writes Scroll-specific text properties on Confluence content through a
 * ContentPropertyManager: a page key, a page title override and a page id. The title and id
 * getters fall back to other values when the property is null or empty, and removing the title
 * property restores the default title.
 */
package com.k15t.scroll.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;

import org.apache.commons.lang3.StringUtils;

public class ScrollPageUtil {

    public static final String CONTENT_PROPERTY_SCROLLPAGETITILE = "metadata.scroll.pagetitle";
    public static final String CONTENT_PROPERTY_SCROLLPAGEKEY = "com.k15t.scroll.versions.scroll-page-key";
    public static final String CONTENT_PROPERTY_SCROLLPAGEID = "com.k15t.scroll.versions.scroll-page-id";

    public static String getScrollPageKey(ContentPropertyManager contentPropertyManager, AbstractPage page) {
        return contentPropertyManager.getTextProperty(page, CONTENT_PROPERTY_SCROLLPAGEKEY);
    }

    /**
     * A null or empty property yields defaultTitle, so a stored "" with default "Home" returns
     * "Home".
     */
    public static String getScrollPageTitle(ContentPropertyManager contentPropertyManager, ContentEntityObject ceo,
            String defaultTitle) {
        String value = contentPropertyManager.getTextProperty(ceo, CONTENT_PROPERTY_SCROLLPAGETITILE);
        if (StringUtils.isEmpty(value)) {
            value = defaultTitle;
        }
        return value;
    }

    public static void setScrollPageTitle(ContentPropertyManager contentPropertyManager, ContentEntityObject ceo,
            String scrollPageTitle) {
        contentPropertyManager.setTextProperty(ceo, CONTENT_PROPERTY_SCROLLPAGETITILE, scrollPageTitle);
    }

    /**
     * After removal getScrollPageTitle falls back to the caller's default title again.
     */
    public static void removeScrollPageTitle(ContentPropertyManager contentPropertyManager, ContentEntityObject ceo) {
        contentPropertyManager.removeProperty(ceo, CONTENT_PROPERTY_SCROLLPAGETITILE);
    }

    /**
     * Without a stored id this returns the content's display title, so callers may receive a title
     * in place of an id.
     */
    public static String getScrollPageId(ContentPropertyManager contentPropertyManager, ContentEntityObject ceo) {
        String value = contentPropertyManager.getTextProperty(ceo, CONTENT_PROPERTY_SCROLLPAGEID);
        if (StringUtils.isEmpty(value)) {
            value = ceo.getDisplayTitle();
        }
        return value;
    }

}
