/*
 * Maps an HTML p element, matched case-insensitively, to a Para model element. A paragraph met
 * inside an existing Para is merged into it rather than nested: its CSS classes go onto that Para
 * and its children are built into it. When paragraphs are not accepted, the same merging applies
 * to Para and Programlisting parents. Other parents get the recover step, or failing that, the p's
 * children unwrapped into them.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Programlisting;

import java.util.List;

import org.jdom.Element;

public class HTMLParagraphElementBuilder extends AbstractBuilder {

    public HTMLParagraphElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "p".equalsIgnoreCase(htmlElement.getName());
    }

    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isParagraphAccepted(parent);
    }

    protected void buildAccepted(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {

        // A p with no content nodes produces no model element at all.
        if (htmlElement.getContentSize() > 0) {
            if (parent instanceof Para) {
                // Classes from the inner p are added to the enclosing Para, since no separate
                // element is created for it.
                copyCssClasses(htmlElement, parent);
                addChildren(context, parent, htmlElement);
            } else {
                Para para = new Para(htmlElement.getAttributeValue("id"));
                copyCssClasses(htmlElement, para);
                addContent(parent, para);
                addChildren(context, para, htmlElement);
            }
        }
    }

    protected void buildRejected(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {

        if (parent instanceof Para || parent instanceof Programlisting) {
            copyCssClasses(htmlElement, parent);
            addChildren(context, parent, htmlElement);
        } else {

            if (recover(context, parent, htmlElement)) {
                return;
            }

            // Unwrapping keeps the text and inline content while dropping the paragraph boundary.
            addChildren(context, parent, htmlElement);
        }
    }

}
