/*
 * Resolves a replacement to one property of the space that holds the exported page, chosen by the
 * 'expression' parameter: the space name, key, group name, or a link to the space. An unknown
 * expression, a page that cannot be found, or a malformed space address each give empty text
 * rather than an error.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceGroup;
import com.k15t.scroll.core.extension.replacement.AbstractReplacement;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.model.inline.link.Link;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SpacePropertyReplacement extends AbstractReplacement {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private PageManager pageManager;

    @Autowired
    private SettingsManager settingsManager;

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        String expression = (String) params.get("expression");
        AbstractPage page = pageManager.getAbstractPage(Long.valueOf(context.getPage().getPageId()));

        if (page != null) {
            // Falls back to the space of the latest version when the page object carries no space
            // of its own.
            Space space = page.getSpace() != null ? page.getSpace() : page.getLatestVersion().getSpace();

            if (StringUtils.equals(expression, "name")) {
                return new SimpleText(space.getName());
            } else if (StringUtils.equals(expression, "key")) {
                return new SimpleText(space.getKey());
            } else if (StringUtils.equals(expression, "group")) {
                // A space without a group yields empty text, not null.
                String groupName = "";
                SpaceGroup group = space.getSpaceGroup();
                if (group != null) {
                    groupName = group.getName();
                }

                return new SimpleText(groupName);
            } else if (StringUtils.equals(expression, "url")) {
                try {
                    // The absolute address is the global base URL followed directly by the space's
                    // URL path, with no separator added between them.
                    String address = settingsManager.getGlobalSettings().getBaseUrl() + space.getUrlPath();
                    Link link = new Link(null, new URI(address));
                    SimpleText label = new SimpleText(address);
                    // The label is set as a child of the link and added to its content, so the
                    // link shows its own address as its text.
                    label.setParent(link);
                    link.getContent().add(label);
                    return link;
                } catch (URISyntaxException e) {
                    logger.error("Could not determine the URI of the space with key '" + space.getKey() + "'.", e);
                    return new SimpleText("");
                }
            }
        }

        // Reached when the page is not found or the expression matches none of the four supported
        // names.
        return new SimpleText("");
    }

}
