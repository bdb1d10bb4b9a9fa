/*
 * Builds an error model element from error markup. Two shapes match: a div with class error that
 * holds a span with class error, or any span with class error. The error text is taken from the
 * span's descendants. The element is an InlineError when the parent accepts inline elements and a
 * BlockError otherwise. It is attached to the parent before the remaining HTML content is built
 * beneath it.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ErrorElement;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.BlockError;
import com.k15t.scroll.core.model.inline.InlineError;
import com.k15t.scroll.core.util.HTMLUtil;
import com.k15t.scroll.core.util.XPathUtil;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AbstractBuilder} implementation for building a scroll {@link ErrorElement} from
 * the given HTML elements that belong to an error message (e.g. content of an "Unknown Macro").
 */
public class ErrorMessageBuilder extends AbstractBuilder {

  private static final Logger logger = LoggerFactory.getLogger(ErrorMessageBuilder.class);

  /**
   * Evaluated against the div: the div must have class error and a direct child span with class
   * error.
   */
  private final String UNKNOWNMACRO_MATCH_XPATH = "self::node()[@class='error']/h:span[@class='error']";
  
  public ErrorMessageBuilder(List<AbstractBuilder> builders) {
    super(builders);
  }

  @Override
  public boolean matches(ScrollProcessingContext context, Element htmlElement) {
    try {
      // Only the div form needs the XPath query; a span is matched by its class alone.
      return (("div".equals(htmlElement.getName()) && CollectionUtils.isNotEmpty(XPathUtil.evaluateXPath(UNKNOWNMACRO_MATCH_XPATH, htmlElement)))
              || ("span".equals(htmlElement.getName()) && HTMLUtil.hasClass("error", htmlElement)));
    } catch (JDOMException e) {
      logger.error("JDOM XPath Query " + UNKNOWNMACRO_MATCH_XPATH + " caused exception: " + e.getMessage());
      getMonitor().error(getClass(), null, "core.jdom.exception", UNKNOWNMACRO_MATCH_XPATH);
      return false;
    }

  }

  @Override
  protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
    return ModelSpecification.isErrorElementAccepted(parent);
  }

  @Override
  protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, org.jdom.Element htmlElement) throws BuilderException {
        
    /*
     * Detach the error span and a leading whitespace-only text node, so that only
     * the remaining content of the div is added as children of the error element.
    */
    if ("div".equals(htmlElement.getName())) {
      // getChildren returns elements only, so a text node before the span does not shift index 0.
      org.jdom.Element htmlSpanElement = (org.jdom.Element) htmlElement.getChildren().get(0);
      htmlSpanElement.detach(); // Actual error message
      
      // After the span is gone, a leading text node that is empty once trimmed is dropped. Text
      // that is not blank stays as content.
      if (htmlElement.getContentSize() > 0 && htmlElement.getContent().get(0) instanceof Text) {
        Text text = (Text) htmlElement.getContent().get(0);
        if (StringUtils.isEmpty(text.getValue().trim())) {
          text.detach();
        }
      }
      
      // The span was detached but keeps its own content, so its text is still available as the
      // message.
      String errorMessage = HTMLUtil.getDecendantsText(htmlSpanElement, false);
      ErrorElement errorElement = getErrorElement(parent, errorMessage);
      addContent(parent, errorElement);
      
      // Only what is left of the div, without the span, becomes the error element's content.
      addChildren(context, errorElement, htmlElement);
    } else {
      // For a span, its text serves as the message and its children are also built under the error
      // element.
      String errorMessage = HTMLUtil.getDecendantsText(htmlElement, false);
      ErrorElement errorElement = getErrorElement(parent, errorMessage);
      addContent(parent, errorElement);
      addChildren(context, errorElement, htmlElement);
    }
  }

  /**
   * Both variants receive the same two fixed source strings; only the inline test on the parent
   * decides which one is made.
   */
  private ErrorElement getErrorElement(com.k15t.scroll.core.model.Element parent, String errorMessage) {
    if (ModelSpecification.isInlineElementAccepted(parent)) {
      return new InlineError("Confluence", "CONF", errorMessage);
    } else {
      return new BlockError("Confluence", "CONF", errorMessage);
    }
  }

  @Override
  protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, org.jdom.Element htmlElement) {
    // A rejection throws instead of dropping or unwrapping the element.
    throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always evaluates to true");
  }

}
