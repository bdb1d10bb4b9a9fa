package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;

import java.util.List;

import org.jdom.Element;

/**
 * Extended {@link com.k15t.scroll.core.builder.impl.HTMLDivElementBuilder}
 * that does not match divs marked as {@code scroll-unprocessed} when plain
 * HTML elements are enabled.
 */
public class HTMLDivElementBuilder extends com.k15t.scroll.core.builder.impl.HTMLDivElementBuilder {

  public HTMLDivElementBuilder(List<AbstractBuilder> nestedBuilders) {
    super(nestedBuilders);
  }

  @Override
  public boolean matches(ScrollProcessingContext context, Element htmlElement) {
    // With plain HTML elements disabled every div matches. When they are enabled, divs marked
    // scroll-unprocessed are left to other builders.
    return "div".equals(htmlElement.getName())
            && (!context.getBuilderConfig().isEnablePlainHtmlElements()
            || !hasCssClass(htmlElement, "scroll-unprocessed"));
  }
  
}
