/*
 * Maps an HTML img element to either a block Image (a figure) or an InlineImage. Both are backed
 * by a Resource that opens the src URL only when its content is read. isFigure judges from the
 * model parent and the img's HTML siblings whether the image stands alone. buildAccepted then adds
 * the block or inline form if the parent permits it, and otherwise hands over to buildRejected.
 * buildRejected first tries the shared recover step, then falls back to the alt, title or src
 * text. getImageSize and ImageSize read width and height from attributes or inline CSS.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.block.image.Image;
import com.k15t.scroll.core.model.divisions.DivisionElement;
import com.k15t.scroll.core.model.inline.InlineElement;
import com.k15t.scroll.core.model.inline.image.InlineImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLImageElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLImageElementBuilder.class);

    public HTMLImageElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "img".equals(htmlElement.getName());
    }

    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        // The image is accepted if the parent can take either form; which form is actually built
        // is decided later by isFigure.
        return ModelSpecification.isImageAccepted(parent) || ModelSpecification.isInlineElementAccepted(parent);
    }

    protected void buildAccepted(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {
        final String src = htmlElement.getAttributeValue("src");
        // The resource is lazy: the URL is opened on each getContentAsStream call, so a missing or
        // malformed src surfaces only then, as an IOException.
        Resource resource = new Resource() {
            @Override
            public InputStream getContentAsStream() throws IOException {
                URL url = new URL(src);
                return url.openStream();
            }

            @Override
            public String getLocation() {
                return src;
            }
        };

        if (isFigure(parent, htmlElement)) {
            // The caption comes from title, then from alt. Empty values end as null, so the Image
            // gets no title rather than an empty one.
            String title = htmlElement.getAttributeValue("title");
            if (StringUtils.isEmpty(title)) {
                title = htmlElement.getAttributeValue("alt");
                if (StringUtils.isEmpty(title)) {
                    title = null;
                }
            }

            if (ModelSpecification.isImageAccepted(parent)) {
                Image image = new Image(htmlElement.getAttributeValue("id"), title, resource);
                copyCssClasses(htmlElement, image);
                addContent(parent, image);
            } else {
                // A figure whose parent does not take images is not downgraded to an InlineImage;
                // it goes through the rejection fallbacks instead.
                buildRejected(context, parent, htmlElement);
            }

        } else if (ModelSpecification.isInlineElementAccepted(parent)) {
            InlineImage inlineImage = new InlineImage(resource);
            copyCssClasses(htmlElement, inlineImage);
            addContent(parent, inlineImage);

        } else {
            // Neither form fits this parent, for example when isFigure is false and the parent
            // does not allow inline content.
            buildRejected(context, parent, htmlElement);
        }
    }

    protected void buildRejected(ScrollProcessingContext context,
                                 com.k15t.scroll.core.model.Element parent,
                                 Element htmlElement)
            throws BuilderException {

        // A true result from recover ends the method; otherwise the text fallbacks below run.
        if (recover(context, parent, htmlElement)) {
            return;
        }

        // The fallback text order is alt, then title, then src. An img with all three empty leaves
        // no output.
        String alt = htmlElement.getAttributeValue("alt");
        if (StringUtils.isNotEmpty(alt)) {
            Text text = new Text(alt);
            SimpleTextBuilder.build(parent, text);
            return;
        }

        String title = htmlElement.getAttributeValue("title");
        if (StringUtils.isNotEmpty(title)) {
            Text text = new Text(title);
            SimpleTextBuilder.build(parent, text);
            return;
        }

        String src = htmlElement.getAttributeValue("src");
        if (StringUtils.isNotEmpty(src)) {
            Text text = new Text(src);
            SimpleTextBuilder.build(parent, text);
            return;
        }
    }

    /**
     * Decides whether an image stands alone as a figure. A division parent always means yes and an
     * inline parent always means no. Otherwise the HTML context decides: the image, or the
     * outermost single-content span or div wrapping it, must be separated from neighbouring text
     * by line breaks (or by a list after it). An img with no HTML parent counts as a figure.
     */
    protected boolean isFigure(com.k15t.scroll.core.model.Element parent, Element htmlElement) {
        if (parent instanceof DivisionElement) {
            return true;
        } else if (parent instanceof InlineElement) {
            return false;
        }
        if (htmlElement.getParentElement() != null) {

            // look for the top most parent of the parent element where the parent do only contain one
            // sub-element or spans
            Element parentHtmlElement;
            Element childHtmlElement = htmlElement;
            // Example: in <p>text<br/><span><img/></span></p> the span holds one node, so the
            // climb moves to the span and stops at p. The span is the last node in p and a br
            // precedes it, so the image is a figure.
            if ("span".equals(htmlElement.getParentElement().getName())
                    || "div".equals(htmlElement.getParentElement().getName())) {
                parentHtmlElement = htmlElement.getParentElement();
                // The climb continues only through span or div wrappers that hold exactly one
                // content node, with whitespace text nodes counted. It stops at a wrapper that has
                // no parent element.
                while (parentHtmlElement.getParentElement() != null
                        && ("span".equals(parentHtmlElement.getName())
                        || "div".equals(parentHtmlElement.getName()))
                        && parentHtmlElement.getContentSize() == 1) {
                    childHtmlElement = parentHtmlElement;
                    parentHtmlElement = parentHtmlElement.getParentElement();
                }
            } else {
                parentHtmlElement = htmlElement.getParentElement();
            }

            List<Content> contents = parentHtmlElement.getContent();
            int index = contents.indexOf(childHtmlElement);
            // A node that is first needs a clean break only after it, a last node only before it,
            // and a node in the middle on both sides. A single child passes the first branch,
            // because nothing follows it.
            if (index == 0) {
                return after(contents, index);
            } else if (index == contents.size() - 1) {
                return before(contents, index);
            } else {
                return after(contents, index) && before(contents, index);
            }
        }
        return true;
    }

    /**
     * Scans forward from index. Whitespace-only text and content that is neither element nor text
     * are skipped, and non-blank text means false. The first element decides: br, ul or ol in any
     * case gives true, anything else gives false. Reaching the end gives true.
     */
    protected boolean after(List<Content> contents, int index) {
        for (int i = index + 1; i < contents.size(); i++) {
            Content content = contents.get(i);
            if (content instanceof Element) {
                Element e = (Element) content;
                return e.getName().equalsIgnoreCase("br")
                        || e.getName().equalsIgnoreCase("ul")
                        || e.getName().equalsIgnoreCase("ol");
            } else if (content instanceof Text) {
                Text t = (Text) content;
                String normalizedText = t.getTextNormalize();
                if (!normalizedText.equals("")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Mirrors after but scans backwards, and only a br element counts as a break before the image.
     */
    protected boolean before(List<Content> contents, int index) {
        for (int i = index - 1; i >= 0; i--) {
            Content content = contents.get(i);
            if (content instanceof Element) {
                Element e = (Element) content;
                return e.getName().equalsIgnoreCase("br");
            } else if (content instanceof Text) {
                Text t = (Text) content;
                String normalizedText = t.getTextNormalize();
                if (!normalizedText.equals("")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads width and height from the width and height attributes. If either is blank, the missing
     * values are taken from the style attribute's 'width:' and 'height:' declarations. Values have
     * 'px' removed and must then be plain integers, otherwise that dimension stays null. Example:
     * style='width: 120px; height:80px;' gives 120 and 80, while a last declaration without ';' or
     * a value like '50%' gives null.
     */
    protected ImageSize getImageSize(Element htmlElement, Resource resource) {
        String widthSpec = htmlElement.getAttributeValue("width");
        String heightSpec = htmlElement.getAttributeValue("height");

        if (StringUtils.isBlank(widthSpec) || StringUtils.isBlank(heightSpec)) {
            String style = htmlElement.getAttributeValue("style");

            String cssWidthSpec = StringUtils.trimToEmpty(StringUtils.substringBetween(style, "width:", ";"));
            String cssHeightSpec = StringUtils.trimToEmpty(StringUtils.substringBetween(style, "height:", ";"));

            // Attribute values win, and the CSS value only fills an attribute that is blank.
            widthSpec = StringUtils.defaultIfBlank(widthSpec, cssWidthSpec);
            heightSpec = StringUtils.defaultIfBlank(heightSpec, cssHeightSpec);
        }

        Integer width = null;
        Integer height = null;

        if (StringUtils.isNotBlank(widthSpec)) {
            width = parseInt(StringUtils.remove(widthSpec, "px"));

            if (width == null && logger.isDebugEnabled()) {
                logger.debug("Can not parse width information for resource " + resource.getLocation());
            }
        }
        if (StringUtils.isNotBlank(heightSpec)) {
            height = parseInt(StringUtils.remove(heightSpec, "px"));

            if (height == null && logger.isDebugEnabled()) {
                logger.debug("Can not parse height information for resource " + resource.getLocation());
            }
        }

        return new ImageSize(width, height);
    }

    @Nullable
    private Integer parseInt(@Nullable String input) {
        try {
            if (input == null) {
                return null;
            }
            return Integer.parseInt(input);
        } catch (NumberFormatException ignore) {
            return null;
        }
    }

    /**
     * Pair of dimensions, each null when it is absent or not a plain integer.
     */
    protected static final class ImageSize {

        private Integer width;
        private Integer height;

        public ImageSize(@Nullable Integer width, @Nullable Integer height) {
            this.width = width;
            this.height = height;
        }

        @Nullable
        public Integer getWidth() {
            return width;
        }

        @Nullable
        public Integer getHeight() {
            return height;
        }
    }

}
