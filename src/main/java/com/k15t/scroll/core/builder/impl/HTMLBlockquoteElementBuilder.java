/*
 * Builds a Blockquote model element from an HTML blockquote, keeping its id and CSS classes. The
 * quoted children are built into the new Blockquote, and a non-empty cite attribute is then turned
 * into a synthetic XHTML p that wraps an a whose href is the cite value. If the Blockquote does
 * not accept a paragraph, the citation is dropped with a monitor warning and a log entry. A
 * rejected blockquote tries recover first and otherwise builds its children directly into the
 * parent.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Constants;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Blockquote;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLBlockquoteElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLBlockquoteElementBuilder.class);

    public HTMLBlockquoteElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // Unlike the other builders here, the tag name is compared case-insensitively, so
        // BLOCKQUOTE matches too.
        return "blockquote".equalsIgnoreCase(htmlElement.getName());
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isBlockquoteAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        String idValue = htmlElement.getAttributeValue("id");
        Blockquote blockquote = new Blockquote(idValue);
        copyCssClasses(htmlElement, blockquote);
        addContent(parent, blockquote);

        // The children are built before the cite handling, so any citation content is added after
        // the quoted text.
        addChildren(context, blockquote, htmlElement);

        String citeValue = htmlElement.getAttributeValue("cite");
        if (StringUtils.isNotEmpty(citeValue)) {
            // The synthetic a carries only the href and has no text of its own.
            org.jdom.Element p = new org.jdom.Element("p", Constants.XHTML_NAMESPACE);
            org.jdom.Element a = new org.jdom.Element("a", Constants.XHTML_NAMESPACE);
            a.setAttribute("href", citeValue);
            p.addContent(a);

            if (ModelSpecification.isParagraphAccepted(blockquote)) {
                // addChildren receives p as the HTML element, so the children of p, here the
                // single a, are built with the Blockquote as their parent.
                addChildren(context, blockquote, p);
            } else {
                getMonitor().warn(getClass(), parent.getRoot().getPageId(), "core.builder.element.recover.impossible", "Paragraph", blockquote.getClass().getSimpleName());
                logger.warn("No strategy found to add Paragraph to " + blockquote.getClass().getSimpleName());
            }
        }
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        if (recover(context, parent, htmlElement)) {
            return;
        }

        addChildren(context, parent, htmlElement);
    }
}
