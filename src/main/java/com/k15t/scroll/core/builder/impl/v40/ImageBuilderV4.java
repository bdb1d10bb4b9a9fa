package com.k15t.scroll.core.builder.impl.v40;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.impl.v302.ImageBuilder;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.io.Resource;
import com.k15t.scroll.core.io.ResourceLoader;
import com.k15t.scroll.core.util.EncodingUtil;
import com.k15t.scroll.core.util.HTMLUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;

/**
 * This image builder extends from the regular image builder and adds new functionality for Confluence
 * data images.
 *
 */
public class ImageBuilderV4 extends ImageBuilder {

    private static final String DATA_EMOTICON_NAME = "data-emoticon-name";

    /**
     * Creates this builder and injects the other builders.
     *
     * @param builders the builders to be used
     */
    public ImageBuilderV4(List<AbstractBuilder> builders, ResourceLoader resourceLoader) {
        super(builders, resourceLoader);
    }

    @Override
    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        // Only images for which HTMLUtil.hasDataAttribute holds are matched here.
        return "img".equals(htmlElement.getName()) && HTMLUtil.hasDataAttribute(htmlElement);
    }

    @Override
    protected void buildAccepted(
            ScrollProcessingContext context,
            com.k15t.scroll.core.model.Element parent,
            Element htmlElement
    ) throws BuilderException {
        String src = htmlElement.getAttributeValue("src");
        Resource resource = resourceLoader.getResource(src);
        buildAccepted(context, parent, htmlElement, src, resource);
    }

    @Override
    protected String getTitle(Element htmlElement, String src) {
        String title = htmlElement.getAttributeValue("title");
        String alt = htmlElement.getAttributeValue("alt");
        // Alt serves as a fallback title only when title is empty and the image is not an
        // emoticon.
        if (StringUtils.isEmpty(title) && !StringUtils.isEmpty(alt) && !HTMLUtil.hasAttribute(DATA_EMOTICON_NAME, htmlElement)) {
            title = alt;
        }
        // Query strings are cut off before comparing, and the URL-decoded src is checked too. For
        // example, src "/a/my%20pic.png?version=2" with title "my pic.png" drops the title. An
        // empty title also ends up null, since every string ends with "".
        if (StringUtils.endsWith(StringUtils.substringBeforeLast(src, "?"), title) ||
                StringUtils.endsWith(StringUtils.substringBeforeLast(EncodingUtil.urlDecodeUtf8(src), "?"), title) ||
                (StringUtils.startsWith(title, "worddav") && StringUtils.endsWith(title, "[imported from a Word document]"))) {
            // drop titles that only repeat the file name or mark images imported from Word
            title = null;
        }
        return title;
    }
}
