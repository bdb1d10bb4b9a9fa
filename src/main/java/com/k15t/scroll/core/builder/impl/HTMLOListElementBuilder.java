/*
 * Builds an OrderedList from an HTML ol element when the model parent accepts lists. Each direct
 * XHTML li child becomes a List.Item whose content is built recursively from that li. Where lists
 * are not accepted, buildRejected tries recover and otherwise flattens the items, building each
 * li's content directly into the parent.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Constants;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.OrderedList;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class HTMLOListElementBuilder extends AbstractBuilder {

    public HTMLOListElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "ol".equals(htmlElement.getName());
    }

    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isListAccepted(parent);
    }

    protected void buildAccepted(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {
        com.k15t.scroll.core.model.block.List list = new OrderedList(htmlElement.getAttributeValue("id"));
        copyCssClasses(htmlElement, list);
        addContent(parent, list);

        // Only direct li children in the XHTML namespace become items. Other children of the ol,
        // such as stray text or other tags, are not built.
        Iterator<Element> htmlListItemIterator = htmlElement.getChildren("li", Constants.XHTML_NAMESPACE).iterator();
        while (htmlListItemIterator.hasNext()) {
            Element htmlListItem = htmlListItemIterator.next();
            com.k15t.scroll.core.model.block.List.Item listItem =
                    new com.k15t.scroll.core.model.block.List.Item(htmlListItem.getAttributeValue("id"));
            copyCssClasses(htmlListItem, listItem);
            addContent(list, listItem);

            // The li's own children are dispatched to the matching builders with the new item as
            // their parent.
            addChildren(context, listItem, htmlListItem);
        }
    }

    protected void buildRejected(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {

        if (recover(context, parent, htmlElement)) {
            return;
        }

        // Without recovery the list structure is dropped: item contents are appended to the parent
        // in order, with no boundary between items.
        Iterator<Element> htmlListItemIterator = htmlElement.getChildren("li", Constants.XHTML_NAMESPACE).iterator();
        while (htmlListItemIterator.hasNext()) {
            Element htmlListItem = htmlListItemIterator.next();
            addChildren(context, parent, htmlListItem);
        }
    }
}
