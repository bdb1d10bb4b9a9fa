/*
 * Builds a div with class refresh-issues-bottom as a paragraph by renaming it and handing it to
 * the paragraph builder.
 */
package com.k15t.scroll.core.builder.impl.v53;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.impl.HTMLParagraphElementBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;

import org.jdom.Element;

/**
 * Transforms <code>&lt;div class="refresh-issues-bottom" /&gt;</code> to a regular paragraph.
 *
 */
public class JiraRefreshIssuesBuilder extends HTMLParagraphElementBuilder {

    public JiraRefreshIssuesBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // The tag name test ignores case.
        return "div".equalsIgnoreCase(htmlElement.getName()) && HTMLUtil.hasClass("refresh-issues-bottom", htmlElement);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement) throws BuilderException {
        // setName changes the source element itself and returns it, so the div is renamed to p in
        // the input tree before the paragraph build runs.
        super.buildAccepted(context, parent, htmlElement.setName("p"));
    }
}
