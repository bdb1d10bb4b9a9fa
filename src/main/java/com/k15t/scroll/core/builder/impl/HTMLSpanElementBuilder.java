/*
 * Unwraps XHTML span elements. No model element is created for the span itself, and its children
 * are built straight into the current parent. Text and nested elements keep their place, while the
 * span's own attributes, including any formatting, are dropped. The builder accepts under every
 * parent, so the rejection path only throws.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;

import java.util.List;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLSpanElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLSpanElementBuilder.class);

    // ----------------------------------------------------------------------------------------------------

    public HTMLSpanElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // Only the local element name is compared; class, style or other attributes on the span do
        // not change the outcome.
        return "span".equals(htmlElement.getName());
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {

        if (logger.isDebugEnabled()) {
            logger.debug("Element '" + htmlElement.getName() + "' only specifies formatting and thus being ignored");
        }
        // Handing over parent instead of a new model element is what removes the span while
        // keeping its content; a BuilderException raised for a child passes on to the caller.
        addChildren(context, parent, htmlElement);
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) {

        throw new UnsupportedOperationException(
                htmlElement.getName() + " was rejected although accept always evaluates to true");
    }

    // ----------------------------------------------------------------------------------------------------

}
