/*
 * Keeps an HTML element as literal markup. It serializes the element and all its descendants with
 * JDOM and stores the text, together with the element's id and CSS classes, as a PlainHtml element
 * on the parent. matches always returns false, so this builder is used only when other code calls
 * it directly.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.PlainHtml;

import java.util.List;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class PlainHtmlElementBuilder extends AbstractBuilder {

  public PlainHtmlElementBuilder(List<AbstractBuilder> builders) {
    super(builders);
  }

  @Override
  public boolean matches(ScrollProcessingContext context, Element htmlElement) {
    // plain html is never matched directly
    return false;
  }

  @Override
  protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
    return true;
  }

  @Override
  protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
    // use jdom to write plain html text
    XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
    String htmlText = outputter.outputString(htmlElement);

    // Without an id attribute the id passed on is null.
    PlainHtml plainHtml = new PlainHtml(htmlElement.getAttributeValue("id"), htmlText);
    copyCssClasses(htmlElement, plainHtml);

    addContent(parent, plainHtml);
  }

  @Override
  protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
    // accept always returns true, so this branch cannot be reached through the normal accept
    // check.
    throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");
  }
}
