/*
 * Supplies the creation date of the root page, resolved from the replacement context by the shared
 * helper, to the date-handling base class.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.pages.AbstractPage;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("UnusedDeclaration")
public class PageCreatedDateReplacement extends AbstractConfluenceDateReplacement {

    @Autowired
    private ConfluenceReplacementHelper confluenceReplacementHelper;

    @Override
    public Date getDate(ReplacementContext context) throws ReplacementException {
        // Root-page resolution is delegated to the helper that the creator, modifier and date
        // replacements here also use.
        final AbstractPage page = confluenceReplacementHelper.resolveRootPage(context);
        return page.getCreationDate();
    }
}
