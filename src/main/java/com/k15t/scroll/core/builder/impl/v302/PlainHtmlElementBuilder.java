/*
 * Restricts the inherited plain-HTML builder to div elements with the scroll-unprocessed CSS
 * class, and only while the builder config enables plain HTML elements. Building itself is
 * inherited unchanged.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;

import java.util.List;

import org.jdom.Element;

/**
 * Matches div elements marked as unprocessed when plain HTML elements are enabled.
 */
public class PlainHtmlElementBuilder extends com.k15t.scroll.core.builder.impl.PlainHtmlElementBuilder {

    public PlainHtmlElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // The config flag is read on every match, so toggling it affects later elements straight
        // away.
        return "div".equals(htmlElement.getName()) && context.getBuilderConfig().isEnablePlainHtmlElements() && hasCssClass(htmlElement,
                "scroll-unprocessed");
    }

}
