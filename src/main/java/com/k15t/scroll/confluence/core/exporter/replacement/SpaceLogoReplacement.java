/*
 * Supplies the space used by the inherited logo replacement, taken as the space of the latest
 * version of the page currently being exported.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;

import org.springframework.beans.factory.annotation.Autowired;

public class SpaceLogoReplacement extends AbstractLogoReplacement {

    @Autowired
    private PageManager pageManager;

    @Override
    protected Space getSpace(ReplacementContext context) {
        // The page id comes from the context as a string and is turned into a Long for the lookup.
        AbstractPage page = pageManager.getAbstractPage(Long.valueOf(context.getPage().getPageId()));
        return page.getLatestVersion().getSpace();
    }

}
