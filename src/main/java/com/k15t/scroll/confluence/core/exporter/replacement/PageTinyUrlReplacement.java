/*
 * Builds a link whose target and label are both a page's short URL. The address is the
 * application's absolute base URL, then "/x/", then the identifier that TinyUrl derives from the
 * page ID. The page is handed in by the AbstractPagePropertyReplacement base through
 * getCacheableElement. If the address is not a valid URI, the error is logged and empty text is
 * returned instead of a link.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.TinyUrl;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.model.inline.link.Link;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves the tiny URL of the current content element.
 **/
public class PageTinyUrlReplacement extends AbstractPagePropertyReplacement {

    private static final Logger logger = LoggerFactory.getLogger(PageTinyUrlReplacement.class);

    @Autowired
    private ApplicationProperties applicationProperties;

    @Override
    protected Element getCacheableElement(final AbstractPage page, Map<String, Object> params,
            ReplacementContext context) throws ReplacementException {
        final TinyUrl tinyUrl = new TinyUrl(page.getId());
        // The same address string serves as both link target and visible label.
        final String address = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/x/" + tinyUrl.getIdentifier();

        try {
            final Link link = new Link(null, new URI(address));

            final SimpleText label = new SimpleText(address);
            // The label gets the link as its parent and is added to the link's content, so the
            // tree is connected both ways.
            label.setParent(link);

            link.getContent().add(label);

            return link;
        } catch (URISyntaxException e) {
            logger.error("Could not determine the URI of the root page.", e);
        }

        // Reached only after a URISyntaxException; the export gets empty text instead of a
        // failure.
        return new SimpleText("");
    }
}
