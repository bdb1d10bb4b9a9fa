/*
 * Replaces the expression with the workflow state of the exported root page, as plain text. The
 * page id is the source tree's id. The export scheme decides whether only the published state
 * counts, and the template renderer is handed to the workflow utility to look the state up.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.k15t.scroll.confluence.core.context.ConfluenceScrollProcessingContext;
import com.k15t.scroll.confluence.integration.comalaworkflows.ComalaWorkflowsUtil;
import com.k15t.scroll.core.extension.replacement.AbstractReplacement;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Replacement for the Comala Workflows state of the exported root page.
 */
public class ComalaWorkflowStateReplacement extends AbstractReplacement {

    @Autowired
    private TemplateRenderer templateRenderer;

    /**
     * Holds the first lookup's text for the instance's lifetime, so later calls skip the workflow
     * lookup and ignore their arguments.
     */
    private SimpleText cachedResult;

    public ComalaWorkflowStateReplacement() {
        this.cachedResult = null;
    }

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        if (this.cachedResult == null) {
            // The processing context must be the Confluence kind, or the cast throws, and its
            // export scheme must be set before this call.
            ConfluenceScrollProcessingContext processingContext = (ConfluenceScrollProcessingContext) context.getScrollProcessingContext();
            String pageId = processingContext.getSourceTree().getId();
            boolean publishedOnly = processingContext.getExportScheme().isExportAdhocPublishedOnly();
            String state = ComalaWorkflowsUtil.getWorkflowStateForPage(this.templateRenderer, pageId, publishedOnly);
            this.cachedResult = new SimpleText(state);
        }

        return this.cachedResult;
    }

}
