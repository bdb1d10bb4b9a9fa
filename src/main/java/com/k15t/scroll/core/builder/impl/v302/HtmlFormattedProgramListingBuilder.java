/*
 * Turns a div marked with the formatted code class into a single HtmlFormattedProgramListing, but
 * only when plain HTML elements are enabled in the builder config. The whole div is serialized to
 * markup text and stored in the listing, together with an optional title taken from data-title. No
 * child builders run, so the div's content reaches the model only as that text.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.HtmlFormattedProgramListing;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * {@link AbstractBuilder} implementation for pure HTML based code elements,
 * i.e. when plain HTML elements are enabled in the builder config.
 */
public class HtmlFormattedProgramListingBuilder extends AbstractBuilder {

  /**
   * The class that marks such divs; matches tests for it, and copyCssClasses passes the div's
   * classes on to the listing.
   */
  public static final String HTML_FORMATTED_CODE_CSS_CLASS = "scroll-html-formatted-code";

  public HtmlFormattedProgramListingBuilder(List<AbstractBuilder> nestedBuilders) {
    super(nestedBuilders);
  }

  @Override
  public boolean matches(ScrollProcessingContext context, Element htmlElement) {
    return "div".equals(htmlElement.getName())
        && context.getBuilderConfig().isEnablePlainHtmlElements()
        && hasCssClass(htmlElement, HTML_FORMATTED_CODE_CSS_CLASS);
  }

  @Override
  protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
    return ModelSpecification.isHtmlFormattedProgramListingAccepted(parent);
  }

  @Override
  protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement)
      throws BuilderException {
    // A blank data-title, such as "  ", becomes null, the same as a missing one.
    String title = getTitle(htmlElement);
    // The serialized text includes the div's own start tag and attributes, not just its inner
    // content.
    String htmlText = renderHtml(htmlElement);
    HtmlFormattedProgramListing programListing = new HtmlFormattedProgramListing(htmlText, title);
    copyCssClasses(htmlElement, programListing);
    addContent(parent, programListing);
  }

  private String getTitle(Element htmlElement) {
    String title = htmlElement.getAttributeValue("data-title");
    return StringUtils.isNotBlank(title) ? title : null;
  }

  private String renderHtml(Element htmlElement) {
    // Raw format writes whitespace exactly as it is in the tree, with no indentation or trimming.
    return new XMLOutputter(Format.getRawFormat()).outputString(htmlElement);
  }

  @Override
  protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement)
      throws BuilderException {
    // A rejection throws instead of falling back to another representation.
    throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true.");
  }

}
