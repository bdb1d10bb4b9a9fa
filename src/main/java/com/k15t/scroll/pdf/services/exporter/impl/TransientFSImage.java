package com.k15t.scroll.pdf.services.exporter.impl;

import com.lowagie.text.Image;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;
import org.xhtmlrenderer.extend.FSImage;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFSImage;

/**
 * An {@link ITextFSImage} that doesn't cache the full image scaled as {@link com.lowagie.text.Image} instances because
 * they can take up too much resources.
 */
public class TransientFSImage extends ITextFSImage implements FSImage {

    private static final Logger logger = LoggerFactory.getLogger(TransientFSImage.class);

    private String uri;

    private SharedContext sharedContext;

    private float scalingWidth;
    private float scalingHeight;

    private float width;
    private float height;

    private Long imageSerialId;
    private Long imageMaskSerialId;

    private Image image;

    /**
     * Creates a new TransientFSImage instance.
     * 
     * @param uri
     *            the URI to be used for image retrieval and debug messages
     * @param sharedContext
     *            the {@link SharedContext} shall be used for getting the user agent callback and for scaling
     */
    public TransientFSImage(String uri, SharedContext sharedContext) {
        // Loads the image once, only to learn its size and serial ids; that Image is not kept. A
        // failed load makes the constructor throw RuntimeException.
        super((Image) null);
        this.uri = uri;
        this.sharedContext = sharedContext;

        logger.debug("Loaded image from url: " + uri);
        final Image tmpImage = loadImageFromUrl();

        // we need to reuse the serial ids from the temporary image to maximize the memory savings
        imageSerialId = tmpImage.getMySerialId();
        if (tmpImage.getImageMask() != null) {
            imageMaskSerialId = tmpImage.getImageMask().getMySerialId();
        }

        // Size in PDF dots: a 100 px wide image at 20 dots per pixel gives 2000.
        scalingWidth = tmpImage.getPlainWidth() * sharedContext.getDotsPerPixel();
        scalingHeight = tmpImage.getPlainHeight() * sharedContext.getDotsPerPixel();

        width = scalingWidth;
        height = scalingHeight;
    }

    /**
     * Used by clone: the copy carries size and serial ids but no loaded Image, so it reloads on
     * demand.
     */
    private TransientFSImage(String uri, SharedContext sharedContext, float width, float height, float scalingWidth,
            float scalingHeight, Long imageSerialId, Long imageMaskSerialId) {
        super((Image) null);
        this.uri = uri;
        this.sharedContext = sharedContext;
        this.width = width;
        this.height = height;
        this.scalingWidth = scalingWidth;
        this.scalingHeight = scalingHeight;
        this.imageSerialId = imageSerialId;
        this.imageMaskSerialId = imageMaskSerialId;
    }

    @Override
    public int getWidth() {
        return (int) width;
    }

    @Override
    public int getHeight() {
        return (int) height;
    }

    @Override
    public void scale(int width, int height) {
        int targetWidth = width;
        int targetHeight = height;
        // -1 keeps the aspect ratio: a 200x100 image scaled to (50, -1) gets height 25.
        if (targetWidth == -1) {
            targetWidth = (int) ((double) getWidth() * ((double) targetHeight / (double) getHeight()));
        }
        if (targetHeight == -1) {
            targetHeight = (int) ((double) getHeight() * ((double) targetWidth / (double) getWidth()));
        }

        this.scalingWidth = targetWidth;
        this.scalingHeight = targetHeight;

        this.width = targetWidth;
        this.height = targetHeight;

        // in case we're actually re-scaling
        if (this.image != null) {
            scale(this.image);
        }
    }

    /**
     * The reference is dropped right after it is returned, so every call reloads from the URI and
     * only the caller holds the decoded image.
     */
    @Override
    public Image getImage() {
        final Image result = getImageInternal();
        unloadImage();
        return result;
    }

    private Image getImageInternal() {
        if (image == null) {
            image = reloadImage();
        }
        return image;
    }

    private Image reloadImage() {
        long before = System.currentTimeMillis();
        final Image image = loadImageFromUrl();
        updateImageSerialIds(image);
        scale(image);
        logger.debug("Reloaded image '" + uri + "'in " + (System.currentTimeMillis() - before) + "ms.");
        return image;
    }

    private Image loadImageFromUrl() {
        try {
            return Image.getInstance(sharedContext.getUserAgentCallback().getBinaryResource(uri));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Updates the serial ids of the given image in a way that the memory savings per
    // (re)loaded image aren't influenced by the amount of (re)loaded images.
    private void updateImageSerialIds(final Image image) {
        try {
            // mySerialId has no public setter, so it is set by reflection, and the field name must
            // match iText's Image class. Reusing the ids of the first load lets the PDF writer
            // treat each reload as the image it has already written, not as a new one.
            final Field mySerialId = ReflectionUtils.findField(Image.class, "mySerialId");
            ReflectionUtils.makeAccessible(mySerialId);
            if (imageSerialId != null) {
                ReflectionUtils.setField(mySerialId, image, imageSerialId);
            }
            if (imageMaskSerialId != null && image.getImageMask() != null) {
                ReflectionUtils.setField(mySerialId, image.getImageMask(), imageMaskSerialId);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void scale(final Image image) {
        image.scaleAbsolute(scalingWidth, scalingHeight);
        // Size is read back from the scaled image, so getWidth and getHeight match what is drawn.
        this.width = image.getPlainWidth();
        this.height = image.getPlainHeight();
    }

    private void unloadImage() {
        this.image = null;
    }

    @Override
    public Object clone() {
        return new TransientFSImage(uri, sharedContext, width, height, scalingWidth, scalingHeight, imageSerialId,
                imageMaskSerialId);
    }
}
