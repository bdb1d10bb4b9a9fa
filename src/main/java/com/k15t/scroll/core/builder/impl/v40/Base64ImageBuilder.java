/*
 * Builds images from img elements whose src is a data URL with base64 content. The payload is
 * decoded into an in-memory resource and handed to the inherited image-building path. It overrides
 * matches, so the data attribute check of the parent builder does not apply here.
 */
package com.k15t.scroll.core.builder.impl.v40;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.io.DownloadFailedResource;
import com.k15t.scroll.core.io.InMemoryResource;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.io.ResourceLoader;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This builder creates {@link com.k15t.scroll.core.model.block.image.Image} instances from an {@code img} HTML element
 * whose source is a BASE64 encoded data URL.
 */
public class Base64ImageBuilder extends ImageBuilderV4 {

    private static final Logger logger = LoggerFactory.getLogger(Base64ImageBuilder.class);

    private static final String DATA_URL_PROTOCOL = "data:";
    private static final String BASE64_START = ";base64,";
    private static final String DEFAULT_MEDIA_TYPE = "text/plain";

    private static final String LOCATION_PREFIX = "inline/";

    /**
     * Creates this builder and injects the other builders.
     *
     * @param builders the builders to be used
     */
    public Base64ImageBuilder(List<AbstractBuilder> builders, ResourceLoader resourceLoader) {
        super(builders, resourceLoader);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // Matches on the src value alone: it must start with "data:" and contain ";base64,". A
        // null src fails both checks.
        return "img".equals(htmlElement.getName()) && isBase64EncodedImage(htmlElement);
    }

    private boolean isBase64EncodedImage(Element htmlElement) {
        String src = htmlElement.getAttributeValue("src");
        return StringUtils.startsWith(src, DATA_URL_PROTOCOL) && StringUtils.contains(src, BASE64_START);
    }

    @Override
    protected void buildAccepted(
            ScrollProcessingContext context,
            com.k15t.scroll.core.model.Element parent,
            Element htmlElement
    ) throws BuilderException {
        String src = htmlElement.getAttributeValue("src");
        // Everything after the first ";base64," is taken as the payload. For
        // "data:image/png;base64,AAAA" this gives "AAAA".
        String base64Data = StringUtils.substringAfter(src, BASE64_START);
        String mediaType = extractMediaType(src);

        byte[] imageData = null;
        if (base64Data != null) {
            try {
                imageData = decodeBase64(base64Data);
            } catch (UnsupportedEncodingException e) {
                logger.debug("Can't parse base64 encoded image.", e);
            }
        }

        // When decoding threw, a DownloadFailedResource is used instead, so the image element is
        // still built.
        Resource resource = imageData != null
                ? new InMemoryResource(imageData, generateLocation(base64Data, mediaType))
                : new DownloadFailedResource();
        // Delegates to the inherited five-argument buildAccepted with the original src, so title
        // handling still sees the full data URL.
        buildAccepted(context, parent, htmlElement, src, resource);
    }

    /**
     * Takes the text between "data:" and ";base64,", for example "image/png". An empty media type,
     * as in "data:;base64,...", falls back to text/plain.
     */
    private String extractMediaType(String dataUrl) {
        return StringUtils
                .defaultIfEmpty(StringUtils.substringBetween(dataUrl, DATA_URL_PROTOCOL, BASE64_START), DEFAULT_MEDIA_TYPE);
    }

    private byte[] decodeBase64(String base64) throws UnsupportedEncodingException {
        return Base64.decodeBase64(base64.getBytes("UTF-8"));
    }

    /**
     * The file name is the SHA-1 hex digest of the base64 text, so identical image data always
     * maps to the same location. Example: "image/png" gives "inline/<digest>.png".
     */
    private String generateLocation(String base64, String mediaType) {
        String name = DigestUtils.shaHex(base64);
        String extension = StringUtils.substringAfter(mediaType, "/");
        return LOCATION_PREFIX + name + (extension != null ? "." + extension : "");
    }

}
