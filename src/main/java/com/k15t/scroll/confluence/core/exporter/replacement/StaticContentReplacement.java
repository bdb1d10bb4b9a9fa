/*
 * Embeds another Confluence page in the export. The page is named by the 'page' parameter as
 * 'title' or 'title:spaceKey'. Without a space key, the page is looked up in the space of the
 * export's root source. A found page is wrapped as a source with its content properties, rendered
 * by the delegating renderer, and built with the inherited page builder. A missing page yields the
 * 'isPageNotAvailable' text or a default message.
 */
package com.k15t.scroll.confluence.core.exporter.replacement;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.k15t.scroll.confluence.core.builder.ConfluenceSource;
import com.k15t.scroll.confluence.core.source.DelegatingSourceRenderer;
import com.k15t.scroll.core.builder.BuilderException;
import com.k15t.scroll.core.builder.Source;
import com.k15t.scroll.core.context.ScrollProcessingContext;
import com.k15t.scroll.core.extension.replacement.AbstractReplacement;
import com.k15t.scroll.core.extension.replacement.ReplacementContext;
import com.k15t.scroll.core.extension.replacement.ReplacementException;
import com.k15t.scroll.core.model.Element;
import com.k15t.scroll.core.model.inline.SimpleText;
import com.k15t.scroll.core.source.RenderedSource;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Deprecated
public class StaticContentReplacement extends AbstractReplacement {

    @Autowired
    private PageManager pageManager;

    @Autowired
    private SpaceManager spaceManager;

    @Autowired
    private ContentPropertyManager contentPropertyManager;

    @Autowired
    private DelegatingSourceRenderer delegatingSourceRenderer;

    @Override
    public Element toElement(Map<String, Object> params, ReplacementContext context) throws ReplacementException {
        // After splitting on colons, parts is empty only when the value is missing, empty or
        // consists of colons alone.
        String[] parts = params.get("page") != null
                ? StringUtils.split(String.valueOf(params.get("page")), ":") : new String[0];
        // An absent or empty value here falls back to the default not-found message further down.
        String notfound = params.get("isPageNotAvailable") != null
                ? String.valueOf(params.get("isPageNotAvailable")) : null;
        String pageTitle;
        String spaceKey;
        if (parts.length == 0) {
            throw new ReplacementException("Parameter 'page' is required.");
        } else if (parts.length == 1) {
            pageTitle = parts[0];
            // The root of the source tree is cast to ConfluenceSource, and its id is parsed as a
            // page id to find the root page's space.
            ConfluenceSource source = (ConfluenceSource) context.getExportContext().getSourceTree();
            AbstractPage rootPage = pageManager.getAbstractPage(Long.parseLong(source.getId()));
            spaceKey = rootPage.getLatestVersion().getSpaceKey();
        } else {
            // Only the first two parts are read, so 'A:B:C' gives title 'A' and space key 'B', and
            // the rest is ignored.
            Space space = spaceManager.getSpace(parts[1]);
            if (space == null) {
                throw new ReplacementException("Unkown spacekey: '" + parts[1] + "'");
            }
            pageTitle = parts[0];
            spaceKey = parts[1];
        }

        // The lookup uses the exact title within the chosen space; null means there is no such
        // page.
        AbstractPage cPage = pageManager.getPage(spaceKey, pageTitle);
        if (cPage != null) {
            try {
                Source source = ConfluenceSource.createWithContentProperties(contentPropertyManager, cPage);
                ScrollProcessingContext processingContext = context.getScrollProcessingContext();
                RenderedSource renderedSource = delegatingSourceRenderer.renderSource(source, processingContext.getBuilderConfig());
                return pageBuilder.build(processingContext, renderedSource, false);
            } catch (BuilderException e) {
                // A build failure becomes visible text in the output instead of making the whole
                // replacement fail.
                return new SimpleText("Error building page '" + cPage + "' for replacement: " + e.getMessage());
            }
        } else {
        	return StringUtils.isNotEmpty(notfound) ? new SimpleText(notfound) : new SimpleText("Static content '" + pageTitle + "' not found.");
        }
    }

}
