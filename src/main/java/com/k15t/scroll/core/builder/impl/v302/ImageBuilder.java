/*
 * Turns HTML images into model images: a bare img, or a span with class image-wrap or a div with
 * an align attribute whose only content is an img. The three-argument buildAccepted unwraps the
 * img, resolves its src through the resource loader, and hands both to the five-argument overload.
 * That overload makes a block Image when isFigure holds and the parent takes images, or an
 * InlineImage when the parent takes inline elements. Any other case goes to buildRejected, which
 * tries recover and otherwise emits the alt, title or src as plain text. getTitle supplies the
 * figure title, preferring title over alt.
 */
package com.k15t.scroll.core.builder.impl.v302;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Constants;
import com.k15t.scroll.core.builder.impl.HTMLImageElementBuilder;
import com.k15t.scroll.core.builder.impl.SimpleTextBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.io.ResourceLoader;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.image.Image;
import com.k15t.scroll.core.model.inline.image.InlineImage;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.jdom.Text;

/**
 * Overridden to take care of figures and to recognize and handle the image-macro as used in confluence
 *
 * @see AbstractBuilder
 */
public class ImageBuilder extends HTMLImageElementBuilder {

    /**
     * Resolves each img src into a Resource; the same loader serves every element this builder
     * handles.
     */
    protected final ResourceLoader resourceLoader;

    public ImageBuilder(List<AbstractBuilder> builders, ResourceLoader resourceLoader) {
        super(builders);

        this.resourceLoader = resourceLoader;
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {

        // A bare img matches unless HTMLUtil.hasDataAttribute reports a data attribute on it.
        if ("img".equals(htmlElement.getName()) && !HTMLUtil.hasDataAttribute(htmlElement)) {
            return true;
        }

        // wrapper element whose only content is an image
        if (htmlElement.getContentSize() == 1 && htmlElement.getContent().get(0) instanceof Element && "img".equals(((Element) htmlElement
                .getContent().get(0)).getName())) {
            // The whole class value must equal image-wrap, ignoring case, so class="image-wrap
            // border" does not match.
            if ("span".equals(htmlElement.getName()) && htmlElement.getAttributeValue("class") != null && "image-wrap".equalsIgnoreCase(htmlElement.getAttributeValue("class"))) {
                return true;
            }
            // Any non-empty align value qualifies, e.g. align="center".
            if ("div".equals(htmlElement.getName()) && StringUtils.isNotEmpty(htmlElement.getAttributeValue("align"))) {
                return true;
            }
        }

        // Wrappers with whitespace text beside the img have more than one content node, so they
        // fall through to here and are not matched.
        return false;
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

        Element imageElement = htmlElement;
        // For a wrapper, only the inner img in the XHTML namespace is used from here on; the
        // wrapper's own attributes are ignored.
        if ("div".equalsIgnoreCase(htmlElement.getName())) {
            imageElement = htmlElement.getChild("img", Constants.XHTML_NAMESPACE);
        }

        if ("span".equalsIgnoreCase(htmlElement.getName())) {
            imageElement = htmlElement.getChild("img", Constants.XHTML_NAMESPACE);
        }

        String src = imageElement.getAttributeValue("src");
        // The raw src attribute is passed to the loader unchanged.
        Resource resource = this.resourceLoader.getResource(src);

        // Splitting the work lets subclasses override the overload and reuse the unwrapping and
        // resource lookup.
        this.buildAccepted(context, parent, imageElement, src, resource);
    }

    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement, String src, Resource resource) throws
            BuilderException {

        // if it is an image by it self, unsurrounded by toplist elements, a figure
        if (isFigure(parent, htmlElement)) {
            // The title is worked out before the acceptance check; a figure title falls back to
            // alt text when title is empty.
            String title = this.getTitle(htmlElement, src);
            if (ModelSpecification.isImageAccepted(parent)) {
                ImageSize imageSize = this.getImageSize(htmlElement, resource);
                // The id comes from the img itself, not from the wrapper that matched.
                Image image = new Image(htmlElement.getAttributeValue("id"), title, resource, imageSize.getHeight(), imageSize.getWidth());
                copyCssClasses(htmlElement, image);
                addContent(parent, image);
            } else {
                // A figure the parent cannot hold is rejected outright; it is not downgraded to an
                // inline image.
                this.buildRejected(context, parent, htmlElement);
            }
        } else {
            // if we are here, the image is inline
            if (ModelSpecification.isInlineElementAccepted(parent)) {
                ImageSize imageSize = this.getImageSize(htmlElement, resource);
                InlineImage inlineImage = new InlineImage(resource, imageSize.getHeight(), imageSize.getWidth());
                copyCssClasses(htmlElement, inlineImage);
                addContent(parent, inlineImage);
            } else {
                buildRejected(context, parent, htmlElement);
            }
        }
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {

        // When recover handles the element, no fallback text is produced.
        if (recover(context, parent, htmlElement)) {
            return;
        }

        // The unwrapping repeats buildAccepted's, because buildRejected may receive the wrapper
        // element rather than the img.
        Element imageElement = htmlElement;
        if ("div".equalsIgnoreCase(htmlElement.getName())) {
            imageElement = htmlElement.getChild("img", Constants.XHTML_NAMESPACE);
        }

        if ("span".equalsIgnoreCase(htmlElement.getName())) {
            imageElement = htmlElement.getChild("img", Constants.XHTML_NAMESPACE);
        }

        // Fallback order is alt, then title, then src; at most one text node is emitted, and
        // nothing at all if all three are empty.
        String alt = imageElement.getAttributeValue("alt");
        if (StringUtils.isNotEmpty(alt)) {
            Text text = new Text(alt);
            SimpleTextBuilder.build(parent, text);
            return;
        }

        String title = imageElement.getAttributeValue("title");
        if (StringUtils.isNotEmpty(title)) {
            Text text = new Text(title);
            SimpleTextBuilder.build(parent, text);
            return;
        }

        String src = imageElement.getAttributeValue("src");
        if (StringUtils.isNotEmpty(src)) {
            Text text = new Text(src);
            SimpleTextBuilder.build(parent, text);
            return;
        }
    }

    /**
     * Example: title="" and alt="Logo" yields "Logo"; when both are empty the title value ("" or
     * null) is returned as is. src is not consulted.
     */
    protected String getTitle(Element htmlElement, String src) {
        String title = htmlElement.getAttributeValue("title");
        String alt = htmlElement.getAttributeValue("alt");

        if (StringUtils.isEmpty(title) && !StringUtils.isEmpty(alt)) {
            title = alt;
        }
        return title;
    }

 }
