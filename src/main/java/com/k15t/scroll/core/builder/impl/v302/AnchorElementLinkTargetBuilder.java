/*
 * Turns an empty a element that has a name and no href into a LinkTarget model element. The anchor
 * name has its spaces removed and is then scoped to the current source through LinkUtil. Where the
 * parent does not accept link targets, the anchor is dropped with a monitor warning.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.inline.link.LinkTarget;
import com.k15t.scroll.core.util.HTMLUtil;
import com.k15t.scroll.core.util.LinkUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AbstractBuilder} implementation for link targets. Matches empty anchor tags with
 * {@code name} attribute and no {@code href} attribute.
 */
public class AnchorElementLinkTargetBuilder extends AbstractBuilder {

  private static final Logger logger = LoggerFactory.getLogger(AnchorElementLinkTargetBuilder.class);

  public AnchorElementLinkTargetBuilder(List<AbstractBuilder> nestedBuilders) {
    super(nestedBuilders);
  }

  @Override
  public boolean matches(ScrollProcessingContext context, Element htmlElement) {
    // The tag name is compared without regard to case. A content size of zero also rules out
    // anchors that contain only whitespace text.
    return "a".equalsIgnoreCase(htmlElement.getName())
        && HTMLUtil.hasAttribute("name", htmlElement)
        && !HTMLUtil.hasAttribute("href", htmlElement)
        && htmlElement.getContentSize() == 0;
  }

  @Override
  protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
    return ModelSpecification.isLinkTargetAccepted(parent);
  }

  @Override
  protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement)
      throws BuilderException {
    String anchorName = htmlElement.getAttributeValue("name");
    // For example, "my anchor" becomes "myanchor".
    anchorName = StringUtils.remove(anchorName, ' '); // strip spaces from the anchor name
    // The id the target carries comes from LinkUtil, built from the current source and the name
    // without spaces.
    String anchor = LinkUtil.getSafeScopedId(context.getCurrentSource(), anchorName);
    LinkTarget target = new LinkTarget(anchor);
    copyCssClasses(htmlElement, target);
    addContent(parent, target);
  }

  @Override
  protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
    // Nothing is added to the model here, and the page id for the warning is read from the
    // parent's root.
    getMonitor().warn(getClass(), parent.getRoot().getPageId(), "core.builder.linktarget.unsupported");
    logger.warn("LinkTarget not supported at this position, thus being ignored");
  }
  
}
