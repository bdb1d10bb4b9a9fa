/*
 * Turns an XHTML script element into no model content. The builder claims any element named script
 * and accepts it under every parent. It logs a debug note and reports an info entry, keyed by the
 * page id of the parent's root element, to the monitor. The script's children are never passed to
 * addChildren, so neither its code nor any nested markup reaches the model.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;

import java.util.List;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLScriptElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLScriptElementBuilder.class);

    // ----------------------------------------------------------------------------------------------------

    public HTMLScriptElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // JDOM's getName returns the local name, so a script element matches whatever namespace
        // prefix it carries.
        return "script".equals(htmlElement.getName());
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        // Acceptance never fails, so buildRejected below only acts as a guard and throws if it is
        // ever reached.
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) {

        if (logger.isDebugEnabled()) {
            logger.debug("Dynamic manipulation of HTML dynamic (scripts) are not supported and thus being ignored");
        }

        // report to monitor
        getMonitor().info(getClass(), parent.getRoot().getPageId(), "core.builder.element.scripts");
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) {

        throw new UnsupportedOperationException(
                htmlElement.getName() + " was rejected although accept always evaluates to true");
    }

    // ----------------------------------------------------------------------------------------------------

}
