/*
 * Attaches a title from a scroll-title tag to a model element built near it. buildAccepted records
 * the parent's last child, builds the tag's own children into the parent, and then searches
 * backwards for a formal block element or inline image to title. A formal block simply receives
 * the title; an inline image is promoted to a block Image only when it is alone in a Link that is
 * alone in a Para. If neither works, a warning is sent both to the log and to the monitor, and the
 * built children stay in place.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.io.ResourceLoader;
import com.k15t.scroll.core.model.block.FormalBlockElement;
import com.k15t.scroll.core.model.block.Para;
import com.k15t.scroll.core.model.block.image.Image;
import com.k15t.scroll.core.model.inline.image.InlineImage;
import com.k15t.scroll.core.model.inline.link.Link;
import com.k15t.scroll.core.util.HTMLUtil;
import com.k15t.scroll.core.util.LinkUtil;
import com.k15t.scroll.core.util.ModelIterables;

import java.util.List;

import javax.annotation.Nullable;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This builder handles <code>scroll-title</code> tags and applies their title to the preceding formal block
 * element or image.
 */
public class ScrollTitleBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(ScrollTitleBuilder.class);

    /**
     * Name of the <code>scroll-title</code> tag.
     */
    public static final String TAG = "scroll-title";

    /**
     * Used only when an inline image is turned into a block Image, to resolve the image's src into
     * a Resource.
     */
    private ResourceLoader resourceLoader;

    /**
     * Creates this builder and injects the other builders.
     *
     * @param builders the builders to be used
     */
    public ScrollTitleBuilder(List<AbstractBuilder> builders, ResourceLoader resourceLoader) {
        super(builders);
        this.resourceLoader = resourceLoader;
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return TAG.equals(htmlElement.getName()) && HTMLUtil.hasAttribute("title", htmlElement);
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        // Scroll titles are handled in all positions
        return true;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        String title = htmlElement.getAttributeValue("title");

        String anchor = htmlElement.getAttributeValue("anchor");

        // Captured before the children are added, so it marks where the search in
        // findElementToBeTitled must stop; it is null when parent was empty, and then the whole
        // parent is searched.
        com.k15t.scroll.core.model.Element lastChild = parent.getLastContentElement();
        // The children have to be built before the search, because the element to be titled may be
        // among the content built from the tag's children.
        addChildren(context, parent, htmlElement);

        com.k15t.scroll.core.model.Element findings = findElementToBeTitled(parent, lastChild);
        // applyTitle also returns false for a null element, so a single check covers both failure
        // cases below.
        boolean couldApplyTitle = applyTitle(findings, title, anchor, context);
        if (!couldApplyTitle) {
            // A candidate was found, but it could not take the title, for example an inline image
            // that is not wrapped in a lone link inside a lone paragraph.
            if (findings != null) {
                String elementName = findings.getClass().getSimpleName();
                logger.warn("Title \"{}\" could not be applied to element of type {}.", title, elementName);
                getMonitor().warn(getClass(),
                        parent.getRoot().getPageId(),
                        "core.title.notapplicable",
                        title,
                        elementName);
            } else {
                logger.warn("Could not find an element to which the title \"{}\" could be applied.", title);
                getMonitor().warn(getClass(), parent.getRoot().getPageId(), "core.title.noneapplicable", title);
            }
        }
    }

    /**
     * Walks the parent's subtree from the end backwards and returns the first FormalBlockElement
     * or InlineImage reached before childToStopAt. It returns null when the stop element, or the
     * end of the walk, comes first.
     */
    private com.k15t.scroll.core.model.Element findElementToBeTitled(com.k15t.scroll.core.model.Element parent, com
            .k15t.scroll.core.model.Element childToStopAt) {
        com.k15t.scroll.core.model.Element titledElement = null;
        for (com.k15t.scroll.core.model.Element child : ModelIterables.reversePostOrder(parent)) {
            // stop as soon as processing reaches the last child before the title
            if (child == childToStopAt) {
                break;
            } else if (child == parent) {
                // don't apply title to element itself
            } else if (child instanceof FormalBlockElement || child instanceof InlineImage) {
                // in reverse order the first match is the last titleable element
                titledElement = child;
                break;
            }
        }
        return titledElement;
    }

    /**
     * Returns true only when the model was changed: a formal block gets its title set, and a
     * qualifying inline image is replaced by a titled block Image. Any other element, including
     * null, yields false.
     */
    private boolean applyTitle(com.k15t.scroll.core.model.Element element, String title, @Nullable String anchor,
                               ScrollProcessingContext context) {
        if (element instanceof FormalBlockElement) {
            FormalBlockElement formalBlockElement = (FormalBlockElement) element;
            formalBlockElement.setTitle(title);
            setAnchorIfProvided(formalBlockElement, anchor, context);
            return true;
        } else if (element instanceof InlineImage) {
            InlineImage inlineImage = (InlineImage) element;
            // Requires the shape Para > Link > InlineImage, with each wrapper holding exactly one
            // child. Only then can the whole link be swapped out without losing sibling content.
            if (inlineImage.getParent() != null
                    && inlineImage.getParent() instanceof Link
                    && inlineImage.getParent().getContentSize() == 1
                    && inlineImage.getParent().getParent() != null
                    && inlineImage.getParent().getParent() instanceof Para
                    && inlineImage.getParent().getParent().getContentSize() == 1) {
                Resource resource = resourceLoader.getResource(inlineImage.getSrc());
                // The new Image keeps the inline image's identifier, unless an anchor replaces it
                // just below.
                Image newImage = new Image(inlineImage.getUniqueIdentifier(), title, resource);
                setAnchorIfProvided(newImage, anchor, context);

                Para linkParent = (Para) inlineImage.getParent().getParent();
                // The index is read before removal, so the Image takes the link's exact slot in
                // the paragraph.
                int position = linkParent.getContent().indexOf(inlineImage.getParent());
                linkParent.getContent().remove(inlineImage.getParent());
                linkParent.addContentElement(position, newImage);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A null anchor leaves the element's existing identifier untouched. Otherwise the anchor is
     * scoped to the current source before it replaces the identifier.
     */
    private void setAnchorIfProvided(com.k15t.scroll.core.model.Element element, @Nullable String anchor,
                                     ScrollProcessingContext
            context) {
        if (anchor != null) {
            anchor = LinkUtil.getSafeScopedId(context.getCurrentSource(), anchor);
            element.setUniqueIdentifier(anchor);
        }
    }

    /**
     * accept always returns true, so this path is not expected to run.
     */
    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element
            htmlElement) {
        throw new UnsupportedOperationException(htmlElement.getName() + " was rejected although accept always "
                + "evaluates to true");
    }

}
