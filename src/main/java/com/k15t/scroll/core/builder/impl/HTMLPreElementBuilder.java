/*
 * Maps an HTML pre element to a Preformatted model element when the parent accepts preformatted
 * blocks, building the pre's children inside it. When rejected inside a Para or Programlisting,
 * the pre's classes and children merge into that parent. Elsewhere the recover step is tried, and
 * if it fails, the children are built straight into the parent without a preformatted wrapper.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Preformatted;
import com.k15t.scroll.core.model.block.Programlisting;

import java.util.List;

import org.jdom.Element;

public class HTMLPreElementBuilder extends AbstractBuilder {

    public HTMLPreElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "pre".equals(htmlElement.getName());
    }

    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isPreformattedAccepted(parent);
    }

    protected void buildAccepted(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {

        // The id and CSS classes of the pre carry over, and the Preformatted is attached before
        // its children are built into it.
        Preformatted preformatted = new Preformatted(htmlElement.getAttributeValue("id"));
        copyCssClasses(htmlElement, preformatted);
        addContent(parent, preformatted);
        addChildren(context, preformatted, htmlElement);
    }

    protected void buildRejected(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {

        if (parent instanceof Para || parent instanceof Programlisting) {
            copyCssClasses(htmlElement, parent);
            addChildren(context, parent, htmlElement);

        } else {

            // The children are unwrapped into the parent here only when recover returns false.
            if (recover(context, parent, htmlElement)) {
                return;
            }

            addChildren(context, parent, htmlElement);
        }
    }
}
