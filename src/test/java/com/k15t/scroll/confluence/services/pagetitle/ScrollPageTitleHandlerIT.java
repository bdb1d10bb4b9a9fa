package com.k15t.scroll.confluence.services.pagetitle;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.core.persistence.InMemoryAnyTypeDao;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;

import host.HostTests;
import host.PluginObjects;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Saving a page, as the host publishes it: the last scroll-pagetitle macro of the page's body becomes its Scroll page
 * title (content property metadata.scroll.pagetitle), a page without one loses it; within one request a page is
 * handled once.
 */
public class ScrollPageTitleHandlerIT {

    private static final String PROPERTY = "metadata.scroll.pagetitle";

    @Test
    public void savedPagesGetOrLoseTheTitleOfTheirPageTitleMacro() throws Exception {
        ApplicationContext hostContext = HostTests.host().getHostContext();
        EventPublisher eventPublisher = hostContext.getBean(EventPublisher.class);
        ContentPropertyManager properties = hostContext.getBean(ContentPropertyManager.class);
        Page page = new Page();
        page.setSpace(hostContext.getBean(SpaceManager.class).getSpace("DOC"));
        page.setTitle("Page title sample");
        page.setBodyAsString("<p>Text</p>" + pageTitleMacro("First title") + pageTitleMacro("Scroll title"));
        hostContext.getBean(InMemoryAnyTypeDao.class).save(page);
        try {
            eventPublisher.publish(new PageCreateEvent(page));
            assertEquals("Scroll title", properties.getTextProperty(page, PROPERTY));

            PluginObjects.asRequestOf("user", () -> {
                page.setBodyAsString("<p>Text</p>");
                eventPublisher.publish(new PageUpdateEvent(page));
                assertNull(properties.getTextProperty(page, PROPERTY));
                page.setBodyAsString(pageTitleMacro("Later title"));
                eventPublisher.publish(new PageUpdateEvent(page));
                return null;
            });
            assertNull(properties.getTextProperty(page, PROPERTY));
        } finally {
            properties.removeProperty(page, PROPERTY);
            hostContext.getBean(InMemoryAnyTypeDao.class).remove(page);
        }
    }

    private static String pageTitleMacro(String title) {
        return "<ac:structured-macro ac:name=\"scroll-pagetitle\"><ac:plain-text-body><![CDATA[" + title
                + "]]></ac:plain-text-body></ac:structured-macro>";
    }
}
