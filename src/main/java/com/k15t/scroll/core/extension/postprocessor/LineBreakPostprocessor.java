/*
 * Removes LineBreak elements from both ends of every Para in a model tree, walking depth first and
 * leaving Programlisting subtrees alone.
 */
package com.k15t.scroll.core.extension.postprocessor;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.Programlisting;
import com.k15t.scroll.core.model.inline.LineBreak;

public class LineBreakPostprocessor extends AbstractPostProcessor {

  @Override
  public void process(ScrollProcessingContext context, Element element) {
    process(element);
  }

  private void process(Element element) {
    // Returning before the recursion also protects every element nested inside the listing.
    if (element instanceof Programlisting) {
      return;
    }

    // A para's edges are trimmed before its children are visited.
    if (element instanceof Para) {
      Para para = (Para) element;
      stripLeadingLineBreaks(para);
      stripTrailingLineBreaks(para);
    }

    // Recursive investigation
    for (Element e : element.getContent()) {
      process(e);
    }
  }

  private void stripLeadingLineBreaks(Para para) {
    boolean stripable = true;
    // Removes the first child while it is a LineBreak and stops at any other element or when the
    // para is empty, so a para of only line breaks ends up empty. Example: [br, br, text, br]
    // becomes [text, br] here and [text] after the trailing pass.
    while (stripable && para.getContentSize() > 0) {
      Element element = para.getContent().get(0);
      if (element instanceof LineBreak) {
        para.getContent().remove(element);
      } else {
        stripable = false;
      }
    }
  }

  private void stripTrailingLineBreaks(Para para) {
    boolean stripable = true;
    // Mirrors the leading pass from the last child, reading the size again after each removal.
    while (stripable && para.getContentSize() > 0) {
      Element element = para.getContent().get(para.getContentSize() - 1);
      if (element instanceof LineBreak) {
        para.getContent().remove(element);
      } else {
        stripable = false;
      }
    }
  }

}
