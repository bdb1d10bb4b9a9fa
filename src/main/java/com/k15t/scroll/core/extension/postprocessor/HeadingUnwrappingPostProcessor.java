/*
 * Walks the model tree depth first and replaces each Para whose only child is a Heading with that
 * Heading in the Para's parent, updating both parent links.
 */
package com.k15t.scroll.core.extension.postprocessor;

import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.divisions.Heading;

public class HeadingUnwrappingPostProcessor extends AbstractPostProcessor {

  @Override
  public void process(ScrollProcessingContext context, Element element) {
    if (element instanceof Para && element.getContentSize() == 1 && element.getContent().get(0) instanceof Heading) {

      // Strip this para and move the heading out
      Para para = (Para) element;
      Element parent = para.getParent();
      Heading heading = (Heading) para.getContent().get(0);

      // The heading is set at the para's index, so sibling order and the parent's size are
      // unchanged and the loop that descends one level up stays valid; the unwrapped heading
      // itself is not descended into.
      int position = parent.getContent().indexOf(element);
      parent.getContent().set(position, heading);
      heading.setParent(parent);
      para.setParent(null);

    } else {

      // Go down the document tree
      for (int i = 0; i < element.getContentSize(); i++) {
        process(context, element.getContent().get(i));
      }
    }
  }
}
