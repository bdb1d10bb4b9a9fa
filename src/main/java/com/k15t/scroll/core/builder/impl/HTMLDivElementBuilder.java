/*
 * Treats an HTML div as formatting only: no model element is created, and its children are built
 * directly into the parent, so nesting divs adds no levels to the model. A div that carries the
 * CSS class scroll-unprocessed does not match, so this builder leaves it alone. accept always
 * returns true, so buildRejected only throws UnsupportedOperationException.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;

import java.util.List;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLDivElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLDivElementBuilder.class);

    public HTMLDivElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // For example class="note" matches, while any div whose classes include scroll-unprocessed
        // does not.
        return "div".equals(htmlElement.getName()) && !super.hasCssClass(htmlElement, "scroll-unprocessed");
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        if (logger.isDebugEnabled()) {
            logger.debug("Element '" + htmlElement.getName() + "' only specifies formatting and thus being ignored");
        }
        // The parent is passed on unchanged, so the div's content lands where the div itself
        // stood.
        addChildren(context, parent, htmlElement);
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");
    }
}
