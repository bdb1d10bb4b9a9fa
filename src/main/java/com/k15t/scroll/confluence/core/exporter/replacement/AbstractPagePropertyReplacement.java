/*
 * Produces a page property replacement once per instance. On the first call the helper resolves
 * the exported root page, possibly to another revision through the workflow integration, and the
 * subclass builds the element from it. That element is then returned for every later call.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.pages.AbstractPage;
import com.k15t.scroll.core.extension.replacement.AbstractReplacement;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract replacement class for Confluence page properties.
 */
public abstract class AbstractPagePropertyReplacement extends AbstractReplacement {

    @Autowired
    private ConfluenceReplacementHelper confluenceReplacementHelper;

    /**
     * Filled by the first toElement call. Later calls ignore their params and context, so one
     * instance must not serve different pages or arguments. If the subclass returns null, the work
     * is redone on the next call.
     */
    private Element cachedResult;

    public AbstractPagePropertyReplacement() {
        this.cachedResult = null;
    }

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        if (this.cachedResult == null) {
            AbstractPage page = this.confluenceReplacementHelper.resolveRootPage(context);
            this.cachedResult = this.getCacheableElement(page, params, context);
        }
        return this.cachedResult;
    }

    /**
     * Method to be implemented by specific page property replacements.
     */
    protected abstract Element getCacheableElement(AbstractPage page, Map<String, Object> params, ReplacementContext context)
            throws ReplacementException;

}
