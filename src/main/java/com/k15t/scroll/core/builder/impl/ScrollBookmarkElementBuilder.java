/*
 * Turns span elements marked with the bookmark CSS class and carrying an id into Bookmark
 * elements. HeadingElementBuilder runs it on a heading's spans and copies the resulting ids onto
 * the heading.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.annotation.HTMLClassAttribute;
import com.k15t.scroll.core.model.inline.Bookmark;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

public class ScrollBookmarkElementBuilder  extends AbstractBuilder {

    /**
     * The class attribute must equal this value exactly; a span with "scroll-bookmark other" is
     * not matched.
     */
    public static final String CLASS_NAME = "scroll-bookmark";

    public ScrollBookmarkElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // The tag name is compared case-sensitively here, unlike in InlineFormattingBuilder, and a
        // blank or missing id rules the span out.
        return "span".equals(htmlElement.getName())
                    && CLASS_NAME.equals(htmlElement.getAttributeValue("class"))
                    && StringUtils.isNotBlank(htmlElement.getAttributeValue("id"));
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        String bookmarkId = htmlElement.getAttributeValue("id");
        Bookmark  bookmark = new Bookmark(bookmarkId);
        // The class is attached as an annotation so the bookmark carries its marker class into the
        // model.
        bookmark.addAnnotation(new HTMLClassAttribute(CLASS_NAME));
        // The span's children are not built, so any text inside a bookmark span is dropped.
        parent.addContentElement(bookmark);
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
        // Unreachable through the accept check, since accept always returns true.
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");

    }

}
