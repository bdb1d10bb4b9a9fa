/*
 * Drops XHTML style elements. Any element named style is accepted under every parent, a debug note
 * is logged, and an info entry with the page id of the parent's root element goes to the monitor.
 * The stylesheet text inside is never built into the model, so CSS defined there has no effect on
 * the output.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;

import java.util.List;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLStyleElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLStyleElementBuilder.class);

    // ----------------------------------------------------------------------------------------------------

    public HTMLStyleElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // Only the local element name is checked, so style attributes on other elements are not
        // handled by this builder.
        return "style".equals(htmlElement.getName());
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        // Acceptance never fails, which leaves buildRejected as a guard that throws if it is ever
        // called.
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) {

        if (logger.isDebugEnabled()) {
            logger.debug("Interpretation of style elements is not supported");
        }

        // report to monitor
        getMonitor().info(getClass(), parent.getRoot().getPageId(), "core.builder.element.style");
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) {

        throw new UnsupportedOperationException(
                htmlElement.getName() + " was rejected although accept always evaluates to true");
    }

    // ----------------------------------------------------------------------------------------------------

}
