/*
 * Produces a page's workflow state text lazily, when the object is first turned into a string (for
 * example by a template), and caches it. The renderer is injected by autowiring and must be
 * present before toString is called. A null result is not cached, so the lookup runs again on the
 * next call.
 */
package com.k15t.scroll.text.exporter;

import com.k15t.scroll.confluence.integration.comalaworkflows.ComalaWorkflowsUtil;
import com.k15t.scroll.core.templaterenderer.TemplateRenderer;

import org.springframework.beans.factory.annotation.Autowired;

public class ComalaWorkflowStatePlaceholder {

    @Autowired
    private TemplateRenderer templateRenderer;

    private final boolean publishedOnly;
    private final String pageId;

    private String cachedResult;

    public ComalaWorkflowStatePlaceholder(String pageId, boolean publishedOnly) {
        this.pageId = pageId;
        this.publishedOnly = publishedOnly;
    }

    @Override
    public String toString() {
        if (this.cachedResult == null) {
            this.cachedResult = ComalaWorkflowsUtil.getWorkflowStateForPage(this.templateRenderer, this.pageId, this.publishedOnly);
        }
        return this.cachedResult;
    }
}
