/*
 * Handles the root html element without creating a model element of its own: its child elements
 * are built straight into the given parent. accept returns true for every parent, so all the work
 * happens in buildAccepted.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;

import java.util.List;

import org.jdom.Element;

public class HTMLHtmlElementBuilder extends AbstractBuilder {

    public HTMLHtmlElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "html".equals(htmlElement.getName());
    }

    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    protected void buildAccepted(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {
        addChildren(context, parent, htmlElement);
    }

    protected void buildRejected(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) {
        // accept never returns false here, so a call to this method is treated as a broken
        // contract and fails with the element's name.
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");
    }
}
