/*
 * Turns JDOM text nodes into SimpleText and LineBreak elements. build asks ModelSpecification
 * whether the parent takes text. If it does, buildAccepted splits the text at newlines: under a
 * pre ancestor each newline becomes a LineBreak, elsewhere newlines are dropped and the pieces are
 * joined with spaces. Otherwise buildRejected skips blank text, continues a preceding paragraph,
 * or wraps the text in a new paragraph, and throws a BuilderException when none of these applies.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Monitor;
import com.k15t.scroll.core.builder.MonitorThreadLocal;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.inline.LineBreak;
import com.k15t.scroll.core.model.inline.SimpleText;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Content;
import org.jdom.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleTextBuilder {

  private static final Logger logger = LoggerFactory.getLogger(SimpleTextBuilder.class);

  public static void build(Element parent, Text htmlText) throws BuilderException {
    if (accept(parent)) {
      buildAccepted(parent, htmlText);
    } else {
      buildRejected(parent, htmlText);
    }
  }

  private static boolean accept(Element parent) {
    return ModelSpecification.isSimpleTextAccepted(parent);
  }

  private static void buildAccepted(Element parent, Text htmlText) {
    String textValue = htmlText.getValue();
    org.jdom.Element htmlParentElement = htmlText.getParentElement();
    // text inside a <pre> keeps its line breaks
    boolean noformat = false;
    // Walks every ancestor, so text at any depth below a pre counts; the name check is
    // case-sensitive.
    while (htmlParentElement != null) {
      if ("pre".equals(htmlParentElement.getName())) {
        noformat = true;
        break;
      }
      htmlParentElement = htmlParentElement.getParentElement();
    }
    if (noformat) {
      LineBreak lineBreak = null;
      boolean hasContent = false;
      if (StringUtils.isNotEmpty(textValue)) {
        int index = 0;
        // A LineBreak follows each piece only after some non-empty piece has appeared, so leading
        // newlines add nothing. Example "a\n\nb": SimpleText "a", LineBreak, LineBreak, then the
        // rest "b".
        while ((index = textValue.indexOf("\n")) != -1) {
          String left = textValue.substring(0, index);
          if (StringUtils.isNotEmpty(left)) {
            hasContent = true;
            SimpleText simpleText = new SimpleText(left);
            parent.addContentElement(simpleText);
          }
          if (hasContent) {
            lineBreak = new LineBreak();
            parent.addContentElement(lineBreak);
          }
          // indexOf found a newline, so index is always below the length and the loop always
          // advances past it.
          if (index < textValue.length()) {
            textValue = textValue.substring(index + 1);
          }
        }
      }
      // there is also some right to it
      if (StringUtils.isEmpty(StringUtils.trimToEmpty(textValue)) && hasContent) {
        // the right part is empty, we can remove the line break
        parent.getContent().remove(lineBreak);
      } else {
        SimpleText simpleText = new SimpleText(textValue);
        parent.addContentElement(simpleText);
      }
      return;
    }

    // ignore text consisting only of line breaks followed by blanks
    if (textValue.matches("\n+\\p{Blank}*")) {
      return;
    }

    htmlParentElement = htmlText.getParentElement();
    if (htmlParentElement != null) {
      if ("p".equals(htmlParentElement.getName())) {
        // check it this text node is the last child
        if ((htmlParentElement.getContentSize() - 1) == htmlParentElement.indexOf(htmlText)) {
          // has only empty space
          if (StringUtils.isEmpty(StringUtils.trimToEmpty(textValue))) {
            return;
          }
        }
      }
    }

    boolean hasContent = false;
    if (StringUtils.isNotEmpty(textValue)) {
      int index = 0;
      // Example "foo\n  bar": "foo" is added, the rest loses its leading spaces and becomes "bar",
      // and is then added as " bar" because the last element is SimpleText.
      while ((index = textValue.indexOf("\n")) != -1) {
        String left = textValue.substring(0, index);
        if (StringUtils.isNotEmpty(left)) {
          // hasContent covers only this text node, so text from an earlier node never gets the
          // extra leading space.
          if (parent.getLastContentElement() instanceof SimpleText && hasContent) {
            // in this element we had a linebreak already, so we need to introduce a space
            SimpleText simpleText = new SimpleText(" " + left);
            parent.addContentElement(simpleText);
          } else {
            SimpleText simpleText = new SimpleText(left);
            parent.addContentElement(simpleText);
          }
          hasContent = true;
        }
        if (index < textValue.length()) {
          textValue = textValue.substring(index + 1);
          // Only leading spaces are stripped after a newline; tabs stay.
          textValue = textValue.replaceFirst(" *", "");
        }
      }
    }
    // there is also some right to it
    if (StringUtils.isEmpty(StringUtils.trimToEmpty(textValue)) && hasContent) {
      // only whitespace remains after the content, nothing to add
    } else {
      if (parent.getLastContentElement() instanceof SimpleText && hasContent) {
        // in this element we had a linebreak already, so we need to introduce a space
        SimpleText simpleText = new SimpleText(" " + textValue);
        parent.addContentElement(simpleText);
      } else {
        SimpleText simpleText = new SimpleText(textValue);
        parent.addContentElement(simpleText);
      }
    }
  }

  private static void buildRejected(Element parent, Text htmlText) throws BuilderException {
    if (logger.isDebugEnabled()) {
      logger.debug("SimpleText element not allowed as content in " + parent.getClass().getSimpleName() + " - trying to recover");
    }

    // ignore text consisting only of line breaks followed by blanks
    if (htmlText.getValue().matches("\n+\\p{Blank}*")) {
      if (logger.isDebugEnabled()) {
        logger.debug("Recovered by ignoring empty text value");
      }
      return;
    }

    Element lastContentElement = parent.getLastContentElement();
    // The text continues the paragraph just built before it, if that paragraph takes text.
    if ((lastContentElement instanceof Para) && accept(lastContentElement)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Recoverd by appending content to previous sibling (paragraph)");
      }
      // add a line break in between
      Content previousSibling = getPreviousSiblingOf(htmlText);
      // When the HTML node right before this text is a p element, a LineBreak separates that
      // paragraph's content from the new text.
      if (isParagraph(previousSibling)) {
        lastContentElement.addContentElement(new LineBreak());
      }
      buildAccepted(lastContentElement, htmlText);
      return;
    }

    // otherwise wrap the text into a new paragraph
    Para para = new Para(null);

    // A new paragraph is used only if the parent takes paragraphs and a paragraph takes text.
    if (ModelSpecification.isParagraphAccepted(parent) && accept(para)) {
      if (logger.isDebugEnabled()) {
        logger.debug("Recoverd by wrapping content into new paragraph");
      }
      parent.addContentElement(para);
      buildAccepted(para, htmlText);
      return;
    } else {
      // no recovery strategy applies
      throw new BuilderException("core.messages.nostrategyfound", new Object[]{parent.getClass().getSimpleName()});
    }
  }

  protected static Monitor getMonitor() {
    return MonitorThreadLocal.getMonitor();
  }

  /**
   * Returns null when the node is its parent's first child.
   */
  private static Content getPreviousSiblingOf(Content content) {
    List contentList = content.getParent().getContent();
    int currentIndex = contentList.indexOf(content);
    if (currentIndex > 0) {
      return (Content) contentList.get(currentIndex - 1);
    }
    return null;
  }

  private static boolean isParagraph(Content content) {
    if (content instanceof org.jdom.Element) {
      org.jdom.Element element = (org.jdom.Element) content;
      // Compared case-insensitively, unlike the pre check in buildAccepted.
      return "p".equalsIgnoreCase(element.getName());
    }
    return false;
  }
}
