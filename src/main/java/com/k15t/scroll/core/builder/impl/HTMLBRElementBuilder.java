/*
 * Maps an HTML br element to a LineBreak wherever the parent accepts inline elements. Children of
 * the br are never built, because the accepted path only adds the LineBreak. When the parent
 * rejects inline content and recover returns false, the break is dropped and only a debug message
 * naming the element and parent type is logged.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.inline.LineBreak;

import java.util.List;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLBRElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLBRElementBuilder.class);

    public HTMLBRElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "br".equals(htmlElement.getName());
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isInlineElementAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        // A fresh LineBreak per br, so two consecutive br tags give two breaks.
        addContent(parent, new LineBreak());
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        if (recover(context, parent, htmlElement)) {
            return;
        }

        // Unlike the anchor builder, nothing is kept on this path, since a br is a void element
        // without content.
        if (logger.isDebugEnabled()) {
            logger.debug("Ignoring " + htmlElement.getName() + " in the context of " + parent.getClass().getSimpleName());
        }
    }
}
