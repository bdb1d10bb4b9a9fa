/*
 * Block image with an optional title that reads its bytes and its location from a Resource. It
 * reports a height and a width, both of which stay null when the three-argument constructor is
 * used. toInlineImage builds an inline counterpart from the same resource and the current
 * dimensions. The image is a leaf: it accepts no child elements.
 */
package com.k15t.scroll.core.model.block.image;

import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.ImageElement;
import com.k15t.scroll.core.model.block.FormalBlockElement;
import com.k15t.scroll.core.model.inline.image.InlineImage;

import java.io.IOException;
import java.io.InputStream;

public class Image extends FormalBlockElement implements ImageElement {

    private Resource resource;
    private Integer height;
    private Integer width;

    public Image(String uniqueIdentifier, String title, Resource resource) {
        super(uniqueIdentifier, title);
        this.resource = resource;
    }

    /**
     * Chains to the three-argument constructor first, so title and resource are set before the
     * dimensions are stored.
     */
    public Image(String uniqueIdentifier, String title, Resource resource, Integer height, Integer width) {
        this(uniqueIdentifier, title, resource);
        this.height = height;
        this.width = width;
    }

    /**
     * Reads height and width at call time, so any setWidth call meant to affect the inline image
     * must come before this call.
     */
    public InlineImage toInlineImage() {
        return new InlineImage(resource, height, width);
    }

    @Override
    public Integer getHeight() {
        return height;
    }

    @Override
    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    /**
     * Delegates to the resource; the caller owns the returned stream and must close it.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return resource.getContentAsStream();
    }

    @Override
    public String getSrc() {
        return resource.getLocation();
    }

    /**
     * Both add overloads throw UnsupportedOperationException, so no element can be added under an
     * image.
     */
    @Override
    public void addContentElement(Element element) {
        throw new UnsupportedOperationException("Image element must not have any content elements.");
    }

    @Override
    public void addContentElement(int index, Element element) {
        throw new UnsupportedOperationException("Image element must not have any content elements.");
    }

}
