package com.k15t.scroll.core.model.inline.image;

import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.ImageElement;
import com.k15t.scroll.core.model.inline.InlineElement;

import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an image element in the model.
 */
public class InlineImage extends InlineElement implements ImageElement {
    /**
     * Content and location both come from this resource, so it must be non-null before
     * getInputStream or getSrc is called.
     */
    private Resource resource;
    private Integer heigth;
    private Integer width;

    /**
     * Creates a new image element.
     *
     * @param resource the resource holding the image content
     */
    public InlineImage(Resource resource) {
        // Height and width stay null here, so callers of getHeight and getWidth must handle an
        // unknown size.
        this.resource = resource;
    }

    /**
     * Creates a new image element.
     *
     * @param resource the resource holding the image content
     */
    public InlineImage(Resource resource, Integer heigth, Integer width) {
        this.resource = resource;
        this.heigth = heigth;
        this.width = width;
    }

    @Override
    public Integer getHeight() {
        return heigth;
    }

    @Override
    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return resource.getContentAsStream();
    }

    @Override
    public String getSrc() {
        return resource.getLocation();
    }

    /**
     * Images are leaves in the model. Both content-adding overloads throw, so nothing can be
     * nested under an image through them.
     */
    @Override
    public void addContentElement(Element element) {
        throw new UnsupportedOperationException("InlineImage element must not have any content elements.");
    }

    @Override
    public void addContentElement(int index, Element element) {
        throw new UnsupportedOperationException("InlineImage element must not have any content elements.");
    }
}
