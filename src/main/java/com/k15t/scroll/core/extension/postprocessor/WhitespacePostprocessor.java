/*
 * Trims whitespace at the edges of each line of text in every Para of a model tree, walking depth
 * first and skipping Programlisting subtrees. A LineBreak restarts trimming, so text just after a
 * break loses leading whitespace and text just before one loses trailing whitespace. Empty
 * SimpleText pieces at those edges are removed.
 */
package com.k15t.scroll.core.extension.postprocessor;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Programlisting;
import com.k15t.scroll.core.model.inline.LineBreak;
import com.k15t.scroll.core.model.inline.SimpleText;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class WhitespacePostprocessor extends AbstractPostProcessor {

  @Override
  public void process(ScrollProcessingContext context, Element element) {
    process(element);
  }

  private void process(Element element) {
    if (element instanceof Programlisting) {
      // Don't touch contents of Programlisting!
      return;
    }

    if (element instanceof Para) {
      Para para = (Para) element;
      stripLeadingSpaces(para);
      stripTrailingSpaces(para);
    }

    // Recursive investigation
    for (Element e : element.getContent()) {
      process(e);
    }
  }

  private void stripLeadingSpaces(Para para) {
    boolean stripable = true;
    for (Iterator<Element> contentIterator = para.getContent().iterator(); contentIterator.hasNext();) {
      Element e = contentIterator.next();
      // Forward pass. Empty texts at the start of a line are removed and stripping goes on; the
      // first non-empty text is left-stripped and stops stripping until the next LineBreak, and
      // any other element stops it too. A text of only spaces becomes empty but stays.
      if (stripable && e instanceof SimpleText) {
        SimpleText simpleText = (SimpleText) e;
        if (StringUtils.isEmpty(simpleText.getText())) {
          contentIterator.remove();
        } else {
          simpleText.setText(StringUtils.stripStart(simpleText.getText(), null));
          stripable = false;
        }
      } else if (e instanceof LineBreak) {
        stripable = true;
      } else {
        stripable = false;
      }
    }
  }

  private void stripTrailingSpaces(Para para) {
    boolean stripable = true;
    // Backward pass by index, so removing the current element does not shift the elements still to
    // be visited. Example: [" ", br, "  a"] becomes ["", br, "a"] after the forward pass, and this
    // pass then drops the empty text to give [br, "a"].
    for (int i = para.getContentSize(); i > 0; i--) {
      Element e = para.getContent().get(i - 1);

      if (stripable && e instanceof SimpleText) {
        SimpleText simpleText = (SimpleText) e;
        if (StringUtils.isEmpty(simpleText.getText())) {
          para.getContent().remove(e);
        } else {
          simpleText.setText(StringUtils.stripEnd(simpleText.getText(), null));
          stripable = false;
        }

      } else if (e instanceof LineBreak) {
        stripable = true;

      } else {
        stripable = false;
      }
    }
  }

}
