/*
 * Decides whether an img inside a span whose class contains confluence-embedded-file-wrapper
 * becomes a figure or stays inline. matches selects such images; isFigure first checks the type of
 * the model parent, then looks at the siblings of the wrapping span through the inherited before
 * and after checks.
 */
package com.k15t.scroll.core.builder.impl.v57;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.impl.v40.ImageBuilderV4;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.io.ResourceLoader;
import com.k15t.scroll.core.model.divisions.DivisionElement;
import com.k15t.scroll.core.model.inline.InlineElement;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Content;
import org.jdom.Element;

public class ImageBuilderV57 extends ImageBuilderV4 {

  public ImageBuilderV57(List<AbstractBuilder> builders, ResourceLoader resourceLoader) {
    super(builders, resourceLoader);
  }

  @Override
  public boolean matches(ScrollProcessingContext context, Element htmlElement) {
    // StringUtils.contains returns false for a missing class attribute, so a span without a class
    // never matches; any class value containing the wrapper name as a substring does.
    return "img".equals(htmlElement.getName())
        && htmlElement.getParentElement() != null
        && "span".equals(htmlElement.getParentElement().getName())
        && StringUtils.contains(htmlElement.getParentElement().getAttributeValue("class"), "confluence-embedded-file-wrapper");
  }

  @Override
  protected boolean isFigure(com.k15t.scroll.core.model.Element parent, Element htmlElement) {
    // The model parent decides first: a division parent always gives a figure, an inline parent
    // never does, and any other parent falls through to the sibling check.
    if (parent instanceof DivisionElement) {
      return true;
    }

    if (parent instanceof InlineElement) {
      return false;
    }

    // Find anything between <span> that wraps <img>.
    org.jdom.Element span = htmlElement.getParentElement();
    // A span with no parent element has no siblings to inspect, so the image is treated as a
    // figure.
    if (span.getParentElement() == null) {
      return true;
    }
    List<Content> contents = span.getParentElement().getContent();
    int index = contents.indexOf(span);

    // Only sides that have neighbours are checked: a first child is judged by what follows, a last
    // child by what precedes, and a middle child must pass both checks.
    if (index == 0) {
      return after(contents, index);
    } else if (index == contents.size() - 1) {
      return before(contents, index);
    } else {
      return after(contents, index) && before(contents, index);
    }
  }

}
