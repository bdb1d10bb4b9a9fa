/*
 * Fallback builder for HTML elements no other builder handles. It matches every element and
 * reports the element name with the page id to the monitor. It drops the tag itself but builds its
 * children into the same parent, so their content is kept.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;

import java.util.List;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnknownElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(UnknownElementBuilder.class);

    public UnknownElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // Matches every element, whatever its name or context.
        return true;
    }

    @Override
    public void build(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        // "reject" does not make any sense here, we can just go ahead and try
        buildAccepted(context, parent, htmlElement);
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        // The page id comes from the root of the model tree the parent belongs to.
        getMonitor()
                .info(getClass(), parent.getRoot().getPageId(), "core.builder.element.unknown", htmlElement.getName());
        if (logger.isDebugEnabled()) {
            logger.debug("Element '" + htmlElement.getName() + "'is unknown and thus being ignored");
        }
        // The children are built into the unknown element's parent, so the tag disappears but its
        // content stays.
        addChildren(context, parent, htmlElement);
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
        // Unreachable, since build never takes the reject path.
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");
    }
}
