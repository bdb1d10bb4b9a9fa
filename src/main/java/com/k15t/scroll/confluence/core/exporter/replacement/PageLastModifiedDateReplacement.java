/*
 * Supplies the last modification date of the root page, resolved from the replacement context by
 * the shared helper, to the date-handling base class.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.pages.AbstractPage;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("UnusedDeclaration")
public class PageLastModifiedDateReplacement extends AbstractConfluenceDateReplacement {

    @Autowired
    private ConfluenceReplacementHelper confluenceReplacementHelper;

    @Override
    public Date getDate(ReplacementContext context) throws ReplacementException {
        // The helper decides which page counts as the root for this context, the same way as for
        // the created-date replacement.
        final AbstractPage page = confluenceReplacementHelper.resolveRootPage(context);
        return page.getLastModificationDate();
    }

}
