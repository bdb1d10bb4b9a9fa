/*
 * Drops HTML hr elements: a matching hr creates no model element, its children are not visited,
 * and only a debug message is logged. accept always returns true, so buildRejected should never
 * run and throws UnsupportedOperationException if it is reached.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;

import java.util.List;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLHRElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLHRElementBuilder.class);

    public HTMLHRElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "hr".equals(htmlElement.getName());
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
        if (logger.isDebugEnabled()) {
            logger.debug("Element '" + htmlElement.getName() + "' specifies a thematic break and thus being ignored");
        }
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");
    }
}
