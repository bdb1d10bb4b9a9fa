/*
 * Replaces an HTML iframe, which is not rendered, with an error element that carries a fixed
 * message. buildAccepted reports the element to the monitor under the page id and picks an inline
 * or block error to suit the parent. It then fills the error with the message text, wrapped in a
 * paragraph when the error element takes no inline content. accept returns true for every parent,
 * so buildRejected only throws.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ErrorElement;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.BlockError;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.inline.InlineError;
import com.k15t.scroll.core.model.inline.SimpleText;

import java.util.List;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLIFrameElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLIFrameElementBuilder.class);

    public HTMLIFrameElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "iframe".equals(htmlElement.getName());
    }

    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    protected void buildAccepted(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {
        if (logger.isDebugEnabled()) {
            logger.debug("'iframe' is not supported");
        }
        // The monitor records an info entry under the root's page id, using the
        // 'core.builder.element.unknown' key with the tag name as its argument.
        getMonitor().info(getClass(), parent.getRoot().getPageId(), "core.builder.element.unknown", htmlElement.getName());

        String errorMessage = "Rendering of 'iframe' is not yet supported";
        ErrorElement errorElement = getErrorElement(parent, errorMessage);
        addContent(parent, errorElement);

        // When the error element rejects inline content, as a block error may, the message is
        // placed in an empty-id paragraph inside it instead of directly.
        if (ModelSpecification.isInlineElementAccepted(errorElement)) {
            addContent(errorElement, new SimpleText(errorMessage));
        } else {
            Para para = new Para("");
            addContent(errorElement, para);
            addContent(para, new SimpleText(errorMessage));
        }
    }

    /**
     * Chooses InlineError when the parent accepts inline content, so the error fits inside running
     * text, and BlockError otherwise. Both carry the same fixed source labels and the same
     * message.
     */
    private ErrorElement getErrorElement(com.k15t.scroll.core.model.Element parent, String errorMessage) {
        if (ModelSpecification.isInlineElementAccepted(parent)) {
            return new InlineError("Scroll Office Edition", "SCROLL", errorMessage);
        }
        return new BlockError("Scroll Office Edition", "SCROLL", errorMessage);
    }

    protected void buildRejected(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) {
        // accept never returns false here, so reaching this method fails with the element's name.
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");
    }
}
