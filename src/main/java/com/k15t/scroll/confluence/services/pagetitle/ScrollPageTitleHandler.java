/*
 * Keeps a page's stored scroll title in step with the scroll-pagetitle macro in its body each time
 * the page is created or updated. The bean registers itself with the event publisher after
 * construction and unregisters before destruction, and both event handlers lead into one shared
 * save path. That path parses the body for macros. A blank result goes to
 * ScrollPageUtil.removeScrollPageTitle, and a value differing from the stored one goes to
 * setScrollPageTitle. A request attribute keyed by page id limits the work to once per page within
 * one HTTP request.
 */
package com.k15t.scroll.confluence.services.pagetitle;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.MacroDefinitionHandler;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.k15t.scroll.confluence.util.ScrollPageUtil;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScrollPageTitleHandler {

    private static final Logger logger = LoggerFactory.getLogger(ScrollPageTitleHandler.class);

    // Marker for the current request indicating that the scroll page-title was already extracted, so that
    // the extraction runs only once per page within a single request.
    private static final String EXECUTION_MARKER = "com.k15t.scroll.exporter.scroll-page-title-processed";

    @Autowired
    private EventPublisher eventPublisher;

    @Autowired
    private XhtmlContent xhtmlContent;

    @Autowired
    private ContentPropertyManager contentPropertyManager;


    @PostConstruct
    public void initialize() throws Exception {
        // Registration is what lets the @EventListener methods below receive create and update
        // events at all.
        eventPublisher.register(this);
    }

    @PreDestroy
    public void terminate() throws Exception {
        // Unregistering stops a destroyed bean from still receiving page events.
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onPageCreated(PageCreateEvent event) {
        onPageSaved(event.getPage());
    }

    @EventListener
    public void onPageUpdated(PageUpdateEvent event) {
        onPageSaved(event.getPage());
    }

    /**
     * When there is no current HTTP request, no marker can be stored, so the title is handled on
     * every event for the page.
     */
    private void onPageSaved(Page page) {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        if (request == null || request.getAttribute(getExecutionMarker(page)) == null) {
            handleScrollPageTitle(page);

            // The marker is set only after handling returns, so if handling throws, a later event
            // for the same page in the same request tries again.
            if (request != null) {
                request.setAttribute(getExecutionMarker(page), Boolean.TRUE);
            }
        }
    }

    /**
     * The page id makes the marker per page, e.g. id 12345 gives the constant followed by
     * ":12345", so saving two pages in one request handles both.
     */
    private String getExecutionMarker(Page page) {
        return EXECUTION_MARKER + ":" + page.getIdAsString();
    }

    /**
     * Compares with the stored value so that the content property is written only when the macro
     * text actually differs.
     */
    private void handleScrollPageTitle(Page page) {
        String actualScrollTitle = getScrollTitleFromPageBody(page);

        if (StringUtils.isBlank(actualScrollTitle)) {
            // The page has no page title macro, or only an empty one.
            ScrollPageUtil.removeScrollPageTitle(contentPropertyManager, page);
        } else {
            //check if the page title macro content changed
            String storedScrollTitle = getScrollTitleFromContentProperties(page);
            if (!StringUtils.equals(actualScrollTitle, storedScrollTitle)) {
                ScrollPageUtil.setScrollPageTitle(contentPropertyManager, page, actualScrollTitle);
            }
        }
    }

    /**
     * Returns the body text of the last matching macro, or null when the body has none.
     */
    private String getScrollTitleFromPageBody(Page page) {
        ScrollPageTitleMacroDefinitionHandler handler = new ScrollPageTitleMacroDefinitionHandler();
        ConversionContext ctx = new DefaultConversionContext(page.toPageContext());

        try {
            xhtmlContent.handleMacroDefinitions(page.getBodyAsString(), ctx, handler);
        } catch (XhtmlException e) {
            logger.error("Could not parse page contents.", e);
            // On a parse failure the stored title is returned; a non-blank stored value then
            // equals itself, so nothing is rewritten.
            return getScrollTitleFromContentProperties(page);
        }

        return handler.getLastScrollPageTitle();
    }

    private String getScrollTitleFromContentProperties(Page page) {
        return ScrollPageUtil.getScrollPageTitle(contentPropertyManager, page, null);
    }

    /**
     * Collects macro bodies while the body is walked; with several scroll-pagetitle macros, each
     * one overwrites the previous, so the last wins.
     */
    private static class ScrollPageTitleMacroDefinitionHandler implements MacroDefinitionHandler {

        private String lastScrollPageTitle;

        @Override
        public void handle(MacroDefinition macroDefinition) {
            // The macro name is matched without regard to case.
            if ("scroll-pagetitle".equalsIgnoreCase(macroDefinition.getName())) {
                lastScrollPageTitle = macroDefinition.getBodyText();
            }
        }

        public String getLastScrollPageTitle() {
            return lastScrollPageTitle;
        }
    }

}
