/*
 * Turns an HTML a element into a Link model element when the parent accepts inline content. The
 * href decides the kind of link: a word, a colon and further text is parsed as a URI, and anything
 * else is passed on as the raw string. With no href, or with a URI that fails to parse, only the
 * anchor's children are built into the parent, so the link text survives without a link. A
 * rejected anchor first tries recover and otherwise also keeps just its children.
 */
package com.k15t.scroll.core.builder.impl;

import com.k15t.scroll.core.builder.AbstractBuilder;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.model.ModelSpecification;
import com.k15t.scroll.core.model.inline.link.Link;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTMLAnchorElementBuilder extends AbstractBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HTMLAnchorElementBuilder.class);

    private static Pattern EXTERNAL_URL_PATTERN = Pattern.compile("(\\w+\\:.+)");

    public HTMLAnchorElementBuilder(List<AbstractBuilder> builders) {
        super(builders);
    }

    public boolean matches(ScrollProcessingContext context, Element htmlElement) {
        return "a".equals(htmlElement.getName());
    }

    @Override
    protected boolean accept(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent) {
        return ModelSpecification.isInlineElementAccepted(parent);
    }

    @Override
    protected void buildAccepted(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        Link link = null;
        String href = htmlElement.getAttributeValue("href");
        // isNotEmpty treats both a missing attribute (null) and href="" as no target.
        if (StringUtils.isNotEmpty(href)) {
            Matcher externalUrlMatcher = EXTERNAL_URL_PATTERN.matcher(href);

            if (externalUrlMatcher.matches()) {
                // Because matches() must span the whole string, group 0 is always equal to href
                // here.
                String target = externalUrlMatcher.group(0);
                try {
                    URI url = new URI(target);
                    link = new Link(htmlElement.getAttributeValue("id"), url);
                } catch (URISyntaxException e) {
                    // The bad URL is reported through the monitor under the page id, and link
                    // stays null so the text-only branch below runs.
                    getMonitor().info(getClass(), parent.getRoot().getPageId(), "core.builder.url.invalid");
                    if (logger.isDebugEnabled()) {
                        logger.debug("Invalid URL for external link '" + href + "'.");
                    }
                }
            } else {
                // Targets without a scheme, for example page.html or #top, are kept as the plain
                // href string.
                link = new Link(htmlElement.getAttributeValue("id"), href);
            }

            if (link != null) {
                // The Link is placed into the parent first and the anchor's children are then
                // built into the Link, so they become its content.
                copyCssClasses(htmlElement, link);
                addContent(parent, link);
                addChildren(context, link, htmlElement);
            } else {
                // invalid URL: keep the link text without a link
                addChildren(context, parent, htmlElement);
            }
        } else {
            addChildren(context, parent, htmlElement);
        }
    }

    @Override
    protected void buildRejected(ScrollProcessingContext context, com.k15t.scroll.core.model.Element parent, Element htmlElement) throws BuilderException {
        if (recover(context, parent, htmlElement)) {
            return;
        }

        // Without recovery the anchor element is dropped but its content is kept in the original
        // parent.
        addChildren(context, parent, htmlElement);
    }
}
