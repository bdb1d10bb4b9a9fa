/*
 * Supplies images and raw bytes to the XHTML-to-PDF renderer. Binary resources whose URI starts
 * with http are fetched through the ResourceLoader, with the parent user agent as the fallback.
 * Image requests split by kind. Base64 data URIs are decoded once, and the same ImageResource is
 * returned on every request. Other URIs are resolved, loaded once as a PDF page, a file-backed
 * TransientFSImage or an in-memory iText image, and cached by resolved URI; each request then gets
 * a copy, so every placement has its own FSImage. Both caches live as long as the instance.
 */
package com.k15t.scroll.pdf.services.exporter.impl;

import com.k15t.scroll.core.io.ResourceLoader;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xhtmlrenderer.extend.FSImage;
import org.xhtmlrenderer.extend.UserAgentCallback;
import org.xhtmlrenderer.layout.SharedContext;
import org.xhtmlrenderer.pdf.ITextFSImage;
import org.xhtmlrenderer.pdf.ITextOutputDevice;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xhtmlrenderer.pdf.PDFAsImage;
import org.xhtmlrenderer.resource.ImageResource;
import org.xhtmlrenderer.swing.NaiveUserAgent;
import org.xhtmlrenderer.util.ImageUtil;

/**
 * User agent callback that caches loaded image resources, but hands out a copy of the cached {@link FSImage} for
 * each request of a non-embedded image, so that multiple usages of the same image in the document do not share
 * the same {@link FSImage} instance.
 */
public class TransientImageCachingUserAgentCallback extends NaiveUserAgent implements UserAgentCallback {

    private static final Logger logger = LoggerFactory.getLogger(TransientImageCachingUserAgentCallback.class);

    /**
     * Taken from the renderer at construction; its dots per pixel scale bitmap images, and it is
     * handed to each TransientFSImage.
     */
    private final SharedContext sharedContext;
    /**
     * Supplies the PdfReader and the dots per point used to size PDF pages that are embedded as
     * images.
     */
    private final ITextOutputDevice outputDevice;
    private final ResourceLoader resourceLoader;

    /**
     * Keyed by resolved URI; it also holds failed loads as resources with a null image, so a
     * broken URI is not loaded again.
     */
    private final Map<String, ImageResource> cache = new HashMap<String, ImageResource>();
    /**
     * Keyed by the whole data URI; a decode failure is stored as a resource with neither URI nor
     * image.
     */
    private final Map<String, ImageResource> embeddedImageCache = new HashMap<String, ImageResource>();

    public TransientImageCachingUserAgentCallback(ITextRenderer renderer, ResourceLoader resourceLoader) {
        super(0);
        this.sharedContext = renderer.getSharedContext();
        this.outputDevice = renderer.getOutputDevice();
        this.resourceLoader = resourceLoader;
    }

    /**
     * http resources are loaded with the ResourceLoader. If that fails, or for other resources, the default
     * implementation is used.
     */
    @Override
    public byte[] getBinaryResource(String uri) {
        // The prefix test ignores case, so both http and https URIs take this path.
        if (StringUtils.startsWithIgnoreCase(uri, "http")) {
            InputStream inputStream = null;
            try {
                inputStream = resourceLoader.getResource(uri).getContentAsStream();
                return IOUtils.toByteArray(inputStream);
            } catch (IOException e) {
                // The failure is only logged; control leaves the try block and falls through to
                // the parent implementation below.
                logger.warn("Could not load resource from uri '{}' with scroll resource loader, now trying fs callback.", uri);
            } finally {
                // closeQuietly accepts a null stream, which is what remains here when getResource
                // or getContentAsStream threw before the assignment.
                IOUtils.closeQuietly(inputStream);
            }
        }

        return super.getBinaryResource(uri);
    }

    @Override
    public String resolveURI(String uri) {
        String result = super.resolveURI(uri);

        // a base URL starting with "file:////" may come back as "file:/" in the resolved URI; restore the original base
        String baseURL = getBaseURL();
        if (StringUtils.startsWith(baseURL, "file:////")) {
            String incorrectlyNormalizedBase = StringUtils.replaceOnce(baseURL, "file:////", "file:/");
            if (StringUtils.startsWith(result, incorrectlyNormalizedBase)) {
                result = StringUtils.replaceOnce(result, incorrectlyNormalizedBase, baseURL);
            }
        }

        return result;
    }

    /**
     * Base64 encoded images and other images are cached. For non-embedded images a copy of the cached image is
     * returned, so that the same FSImage is not used on multiple positions.
     */
    @Override
    public ImageResource getImageResource(String uri) {
        ImageResource resource;
        ImageResource result = null;
        // Data URIs skip resolveURI and are cached under the full encoded string; the cached
        // resource itself is returned, not a copy.
        if (ImageUtil.isEmbeddedBase64Image(uri)) {
            resource = embeddedImageCache.get(uri);
            if (resource == null) {
                resource = createFromEmbeddedBase64Image(uri);
                embeddedImageCache.put(uri, resource);
            }
            result = resource;
        } else {
            // Resolving first lets relative and absolute references to the same image share one
            // cache entry.
            uri = this.resolveURI(uri);
            resource = cache.get(uri);
            if (resource == null) {
                resource = loadImageResource(uri);
                cache.put(uri, resource);
            }

            // Copying means placements never share one FSImage instance; the copy keeps the cached
            // resource's URI.
            if (resource != null) {
                // each usage gets its own image instance
                result = new ImageResource(resource.getImageUri(), clone(resource.getImage()));
            } else {
                result = new ImageResource(uri, null);
            }
        }

        return result;
    }

    private ImageResource createFromEmbeddedBase64Image(String uri) {
        try {
            byte[] bytes = ImageUtil.getEmbeddedBase64Image(uri);
            Image image = Image.getInstance(bytes);
            scaleToOutputResolution(image);
            return new ImageResource(null, new ITextFSImage(image));
        } catch (Exception e) {
            logger.error("Can't read XHTML embedded image.", e);
            return new ImageResource(null, null);
        }
    }

    /**
     * Branches on the URI text alone. The .pdf suffix is checked before the file prefix, so
     * 'file:/a/b.pdf' becomes a PDF page image. Never returns null: a failed load becomes a
     * resource with the URI and no image.
     */
    private ImageResource loadImageResource(String uriStr) {
        ImageResource resource = null;
        if (isPdfFile(uriStr)) {
            resource = createPdfImageResource(uriStr);
        } else {
            if (isLocalImage(uriStr)) {
                resource = createTransientImageResource(uriStr);
            } else {
                resource = createInMemoryImageResource(uriStr);
            }
        }
        if (resource == null) {
            resource = new ImageResource(uriStr, null);
        }
        return resource;
    }

    private boolean isPdfFile(String uri) {
        return StringUtils.endsWithIgnoreCase(uri, ".pdf");
    }

    private ImageResource createPdfImageResource(String uriStr) {
        try {
            URI uri = new URI(uriStr);
            PdfReader reader = outputDevice.getReader(uri);
            PDFAsImage image = new PDFAsImage(uri);
            // Only page 1 is measured, including its rotation; e.g. an A4 page of 595 x 842 points
            // at 20 dots per point gets an initial size of 11900 x 16840.
            Rectangle rect = reader.getPageSizeWithRotation(1);
            image.setInitialWidth(rect.getWidth() * outputDevice.getDotsPerPoint());
            image.setInitialHeight(rect.getHeight() * outputDevice.getDotsPerPoint());
            return new ImageResource(uriStr, image);
        } catch (Exception e) {
            // Any failure, such as a malformed URI or an unreadable PDF, is logged and reported as
            // null, which loadImageResource replaces.
            logger.error("Can't read image file; unexpected problem for URI '" + uriStr + "'", e);
        }
        return null;
    }

    /**
     * Returns true for URIs starting with "file".
     */
    private boolean isLocalImage(String uri) {
        return StringUtils.startsWithIgnoreCase(uri, "file");
    }

    private ImageResource createTransientImageResource(String uri) {
        try {
            // No image data is read in this method; only the file URI and the shared context are
            // passed to TransientFSImage.
            return new ImageResource(uri, new TransientFSImage(uri, sharedContext));
        } catch (Exception e) {
            logger.error("Can't read image file; unexpected problem for URI '" + uri + "'", e);
        }
        return null;
    }

    private ImageResource createInMemoryImageResource(String uriStr) {
        try {
            // Goes through getBinaryResource, so http URIs use the ResourceLoader first; any
            // exception from reading or decoding ends in the catch block and yields null.
            byte[] bytes = getBinaryResource(uriStr);
            Image image = Image.getInstance(bytes);
            scaleToOutputResolution(image);
            return new ImageResource(uriStr, new ITextFSImage(image));
        } catch (Exception e) {
            logger.error("Can't read image file; unexpected problem for URI '" + uriStr + "'", e);
        }
        return null;
    }

    /**
     * Scales the image by the dots per pixel of the shared context.
     */
    private void scaleToOutputResolution(Image image) {
        float factor = sharedContext.getDotsPerPixel();
        // Example: a 100 x 50 pixel image with 20 dots per pixel is scaled to 2000 x 1000.
        image.scaleAbsolute(image.getPlainWidth() * factor, image.getPlainHeight() * factor);
    }

    /**
     * Handles an ITextFSImage through its own clone and rebuilds a PDFAsImage field by field; an
     * image of neither type, or a null image, gives null.
     */
    private FSImage clone(FSImage image) {
        if (image instanceof ITextFSImage) {
            return (FSImage) ((ITextFSImage) image).clone();
        } else if (image instanceof PDFAsImage) {
            PDFAsImage pdfAsImage = (PDFAsImage) image;
            // The copy takes the source's current width and height as its initial size, along with
            // its unscaled size.
            PDFAsImage clone = new PDFAsImage(pdfAsImage.getURI());
            clone.setInitialHeight(pdfAsImage.getHeightAsFloat());
            clone.setInitialWidth(pdfAsImage.getWidthAsFloat());
            clone.setUnscaledHeight(pdfAsImage.getUnscaledHeight());
            clone.setUnscaledWidth(pdfAsImage.getUnscaledWidth());
            return clone;
        }
        return null;
    }
}
