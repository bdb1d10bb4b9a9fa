/*
 * Handles a div whose id starts with jira-issues- and whose first table child the inherited table
 * builder would match. The div's children are built into the parent as usual. The table that ends
 * up as the parent's last content element is then tagged with the jira-macro-table class, and
 * every image inside it becomes an inline image, wrapped in a new paragraph where the parent takes
 * only paragraphs.
 */
package com.k15t.scroll.core.builder.impl.v53;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.impl.HTMLTableElementBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.annotation.HTMLClassAttribute;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Table;
import com.k15t.scroll.core.model.block.image.Image;
import com.k15t.scroll.core.util.ModelIterables;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraIssuesTableBuilder extends HTMLTableElementBuilder {

    private static final Logger logger = LoggerFactory.getLogger(JiraIssuesTableBuilder.class);

    private static final String TABLE_CSS_CLASS = "jira-macro-table";

    public JiraIssuesTableBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element element) {
        Element table;
        // startsWith is null-safe, so a div without an id fails; table is assigned only after the
        // first two tests pass, and super.matches is asked about the table, not the div.
        return "div".equals(element.getName()) && StringUtils.startsWith(element.getAttributeValue("id"), "jira-issues-")
                && (table = findTable(element)) != null && super.matches(context, table);
    }

    @Nullable
    private Element findTable(Element parent) {
        // Only direct children are searched, and the first table wins.
        for (Object child : parent.getChildren()) {
            if (child instanceof Element && "table".equals(((Element) child).getName())) {
                return (Element) child;
            }
        }
        return null;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {
        addChildren(context, parent, htmlElement);

        // The table is found afterwards as the parent's last content element; if building added
        // something after it, or no table at all, only a warning is logged.
        com.k15t.scroll.core.model.Element lastChild = parent.getLastContentElement();

        if (lastChild instanceof Table) {
            lastChild.addAnnotation(new HTMLClassAttribute(TABLE_CSS_CLASS));
            inlineAllImages(lastChild);
        } else {
            logger.warn("Cannot properly process Jira issues table. Table builder failed or put table at an unexpected location.");
        }
    }

    private void inlineAllImages(com.k15t.scroll.core.model.Element root) {
        // Images are gathered first and replaced afterwards, so the pre-order walk never runs over
        // a tree that is being changed.
        List<Image> images = new ArrayList<Image>();
        for (com.k15t.scroll.core.model.Element element : ModelIterables.preOrder(root)) {
            if (element instanceof Image) {
                images.add((Image) element);
            }
        }
        for (Image element : images) {
            inlineImage(element);
        }
    }

    private void inlineImage(Image image) {
        com.k15t.scroll.core.model.Element parent = image.getParent();
        // When the parent accepts neither inline elements nor paragraphs, the image stays a block
        // image.
        if (ModelSpecification.isInlineElementAccepted(parent)) {
            parent.replace(image, image.toInlineImage());
        } else if (ModelSpecification.isParagraphAccepted(parent)) {
            Para para = new Para(null);
            parent.replace(image, para);
            para.addContentElement(image.toInlineImage());
        }
    }
}
