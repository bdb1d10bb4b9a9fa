/*
 * Supplies the last modifier of the root page, resolved from the replacement context by the shared
 * helper, to the user-handling base class.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.user.User;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;

import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("UnusedDeclaration")
public class PageLastModifierReplacement extends AbstractUserReplacement {

    @Autowired
    private ConfluenceReplacementHelper confluenceReplacementHelper;

    @Override
    protected User getUser(ReplacementContext context) throws ReplacementException {
        // The helper decides which page counts as the root for this context, the same way as for
        // the creator replacement.
        final AbstractPage page = confluenceReplacementHelper.resolveRootPage(context);
        return page.getLastModifier();
    }

}
