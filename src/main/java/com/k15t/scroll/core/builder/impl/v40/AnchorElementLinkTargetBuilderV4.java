/*
 * Turns an empty span whose class is exactly confluence-anchor-link and that carries an id into a
 * LinkTarget. The model decides whether a link target may sit under the current parent; if it may
 * not, the span is dropped with a warning.
 */
package com.k15t.scroll.core.builder.impl.v40;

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
 * Builds Link-Targets from empty {@code <span class="confluence-anchor-link" id="foo"/>} tags.
 */
public class AnchorElementLinkTargetBuilderV4 extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(AnchorElementLinkTargetBuilderV4.class);

    public AnchorElementLinkTargetBuilderV4(List<AbstractBuilder> builders) {
        super(builders);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // The class must equal the string exactly, so a span with extra classes does not match.
        // The tag name is compared case-insensitively, and the span must have no content at all.
        return "span".equalsIgnoreCase(htmlElement.getName())
                && HTMLUtil.hasAttribute("id", htmlElement)
                && StringUtils.equals("confluence-anchor-link", htmlElement.getAttributeValue("class"))
                && htmlElement.getContentSize() == 0;
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isLinkTargetAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent,
            Element htmlElement) throws BuilderException {
        String id = htmlElement.getAttributeValue("id");
        // The raw id is scoped to the current source by LinkUtil, so equal ids on different
        // sources can map to distinct targets.
        LinkTarget linkTarget = new LinkTarget(LinkUtil.getAnchorId(context.getCurrentSource(), id));
        copyCssClasses(htmlElement, linkTarget);
        addContent(parent, linkTarget);
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) {
        // Nothing is added to the model here; the anchor is lost and is only reported to the
        // monitor and the log.
        getMonitor().warn(getClass(), parent.getRoot().getPageId(), "core.builder.linktarget.unsupported");
        logger.warn("LinkTarget not supported at this position, thus being ignored");
    }
}
