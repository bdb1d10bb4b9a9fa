/*
 * Turns an XHTML ul into an ItemizedList added to the parent. Each li child returned by
 * HTMLUtil.getXhtmlChildren becomes one list item carrying the li's id and CSS classes, and
 * addChildren builds the li content into that item. Children other than li are not built. On
 * rejection, unless recover handles the element, the li contents are built straight into the
 * parent instead.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.ItemizedList;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;

import org.jdom.Element;

public class HTMLUListElementBuilder extends AbstractBuilder {

    // ----------------------------------------------------------------------------------------------------

    public HTMLUListElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "ul".equals(htmlElement.getName());
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isListAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {

        // create <ul>
        com.k15t.scroll.core.model.block.List list = createList(htmlElement);

        copyCssClasses(htmlElement, list);
        // The list joins the parent before any item is created, so items and their content are
        // built under a list already placed in the tree.
        addContent(parent, list);

        // build <li>s
        for (Element htmlListItem : HTMLUtil.getXhtmlChildren(htmlElement, "li")) {
            com.k15t.scroll.core.model.block.List.Item listItem = createListItem(htmlListItem);
            copyCssClasses(htmlListItem, listItem);
            addContent(list, listItem);

            addChildren(context, listItem, htmlListItem);
        }
    }

    /**
     * createList and createListItem are protected, so a subclass can return another list or item
     * type while reusing the item loop and the rejection path unchanged.
     */
    protected com.k15t.scroll.core.model.block.List createList(Element htmlElement) {
        String listId = htmlElement.getAttributeValue("id");
        return new ItemizedList(listId);
    }

    protected com.k15t.scroll.core.model.block.List.Item createListItem(Element htmlListItem) {
        String itemId = htmlListItem.getAttributeValue("id");
        return new com.k15t.scroll.core.model.block.List.Item(itemId);
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {

        if (recover(context, parent, htmlElement)) {
            return;
        }

        // build only <li>s if initializing <ul> in parent fails
        for (Element htmlListItem : HTMLUtil.getXhtmlChildren(htmlElement, "li")) {
            // Each li's content goes into the parent itself, so the item boundaries and the list
            // wrapper are lost, while the text and nested elements keep their document order.
            addChildren(context, parent, htmlListItem);
        }
    }

}
