package com.k15t.scroll.confluence.web;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.InMemoryPluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.Resources;
import com.atlassian.plugin.osgi.factory.ManifestBundle;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.user.User;

import host.HostTests;

import org.junit.Test;
import org.springframework.context.ApplicationContext;

import java.util.Collections;
import java.util.jar.Manifest;

import static host.PluginObjects.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The conditions of the plug-in's web-items in the host's page view: the export item needs a page the user may view;
 * the space tools items are in the space sidebar where the sidebar plugin is enabled, else in the classic space admin.
 */
public class WebConditionsIT {

    @Test
    public void exportItemShowsOnlyForAPageTheUserMayView() throws Exception {
        ApplicationContext hostContext = HostTests.host().getHostContext();
        Page page = hostContext.getBean(PageManager.class).getPage("DOC", "Home");
        assertTrue(HostTests.request("user", "GET", "/pages/viewpage.action?pageId=" + page.getId(), null, 200)
                .contains("id=\"scroll-pdf-export-link\""));

        BaseConfluenceCondition condition = (BaseConfluenceCondition) HostTests.host().getPluginContext()
                .getAutowireCapableBeanFactory().createBean(type("com.k15t.scroll.confluence.web.ShouldDisplayExportWebItemCondition"));
        User user = hostContext.getBean(UserAccessor.class).getUser("user");
        assertTrue(condition.shouldDisplay(Collections.singletonMap("webInterfaceContext", context(page, user))));
        assertFalse(condition.shouldDisplay(Collections.singletonMap("webInterfaceContext", context(page, null))));
        assertFalse(condition.shouldDisplay(Collections.singletonMap("webInterfaceContext", context(null, user))));
    }

    @Test
    public void spaceToolsItemsAreInTheSidebarWhereTheSidebarPluginIsEnabled() throws Exception {
        String sidebarPlugin = "com.atlassian.confluence.plugins.confluence-space-ia";
        String path = "/pages/viewpage.action?pageId=" + HostTests.pageId("Home");
        String classic = HostTests.request("user", "GET", path, null, 200);
        assertTrue(classic.contains("id=\"scroll-pdf-space-admin-export-schemes\""));
        assertFalse(classic.contains("id=\"scroll-pdf-space-tools-export-schemes\""));

        InMemoryPluginAccessor pluginAccessor = HostTests.host().getHostContext().getBean(InMemoryPluginAccessor.class);
        pluginAccessor.addPlugin(new OsgiPlugin(sidebarPlugin, "Space sidebar", new PluginInformation("1.0", "Atlassian"),
                getClass().getClassLoader(), new ManifestBundle(new Manifest()), new Resources(Collections.emptyList())));
        pluginAccessor.enablePlugin(sidebarPlugin);
        try {
            String sidebar = HostTests.request("user", "GET", path, null, 200);
            assertTrue(sidebar.contains("id=\"scroll-pdf-space-tools-export-schemes\""));
            assertTrue(sidebar.contains("id=\"scroll-pdf-space-tools-templates\""));
            assertFalse(sidebar.contains("id=\"scroll-pdf-space-admin-export-schemes\""));
        } finally {
            pluginAccessor.uninstallPlugin(sidebarPlugin);
        }
    }

    private static WebInterfaceContext context(AbstractPage page, User user) {
        return new WebInterfaceContext() {
            @Override
            public AbstractPage getPage() {
                return page;
            }

            @Override
            public Space getSpace() {
                return page != null ? page.getSpace() : null;
            }

            @Override
            public User getUser() {
                return user;
            }
        };
    }
}
