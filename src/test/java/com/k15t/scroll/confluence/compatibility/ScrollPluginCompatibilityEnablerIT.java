/*
 * Integration test against a running host. It installs a second OSGi plugin whose macro module
 * reuses the key and name of the plug-in's title macro. It then creates and destroys the plug-in's
 * enabler bean twice, once after an application-stopping event and once without, and checks the
 * Reference page view after each. The first destroy must leave the plug-in's own title macro
 * rendering; the second must hand the name to the other plugin's module. The finally block removes
 * that plugin and re-enables the plug-in's title module, so the page is back in its starting
 * state.
 */
package com.k15t.scroll.confluence.compatibility;

import com.atlassian.config.lifecycle.events.ApplicationStoppingEvent;
import com.atlassian.plugin.InMemoryPluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.Resources;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.osgi.factory.ManifestBundle;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;

import host.Host;
import host.HostModuleDescriptor;
import host.HostTests;

import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

import java.util.Collections;
import java.util.jar.Manifest;

import static host.PluginObjects.call;
import static host.PluginObjects.type;
import static org.junit.Assert.assertTrue;

/**
 * When the plug-in goes (its ScrollPluginCompatibilityEnabler is destroyed) while the application keeps running, the
 * macro modules of the shared names of every enabled plugin are enabled again, so that another plugin's macro of the
 * same name serves it; not while the application stops.
 */
public class ScrollPluginCompatibilityEnablerIT {

    private static final String ENABLER = "com.k15t.scroll.confluence.compatibility.ScrollPluginCompatibilityEnabler";
    private static final String OTHER_PLUGIN = "com.example.other-scroll-plugin";

    @Test
    public void sharedMacrosOfOtherPluginsAreEnabledAgainUnlessTheApplicationStops() throws Exception {
        Host host = HostTests.host();
        InMemoryPluginAccessor pluginAccessor = host.getHostContext().getBean(InMemoryPluginAccessor.class);
        AutowireCapableBeanFactory beanFactory = host.getPluginContext().getAutowireCapableBeanFactory();
        OsgiPlugin otherPlugin = new OsgiPlugin(OTHER_PLUGIN, "Other", new PluginInformation("1.0", "Example"),
                host.getPluginContext().getClassLoader(), new ManifestBundle(new Manifest()), new Resources(Collections.emptyList()));
        HostModuleDescriptor otherTitleMacro = new HostModuleDescriptor((ModuleFactory) host.getPluginContext().getBean("moduleFactory"));
        // The module keeps the key scroll.title and the name scroll-title but uses the footnote
        // macro class, so the page output shows which module serves the name.
        otherTitleMacro.init(otherPlugin, DocumentHelper.createElement("macro").addAttribute("key", "scroll.title")
                .addAttribute("name", "scroll-title").addAttribute("class", "com.k15t.scroll.confluence.core.macros.ScrollFootnoteMacro"));
        otherPlugin.addModuleDescriptor(otherTitleMacro);
        pluginAccessor.addPlugin(otherPlugin);
        // The other plugin is enabled here so that its shared macro module counts as one of an
        // enabled plugin.
        pluginAccessor.enablePlugin(OTHER_PLUGIN);
        try {
            // Creating the bean through the autowiring factory and destroying it with destroyBean
            // runs its lifecycle callbacks as the host would.
            Object stopping = beanFactory.createBean(type(ENABLER));
            // The stopping event reaches the enabler before the destroy, so this destroy
            // re-enables nothing and the page still shows the title macro's div.
            call(stopping, "onApplicationShutdown", new ApplicationStoppingEvent());
            beanFactory.destroyBean(stopping);
            assertTrue(viewReference().contains("<div class='scroll-title-macro'>"));

            beanFactory.destroyBean(beanFactory.createBean(type(ENABLER)));
            // Without the event, destroying the enabler enables the other plugin's scroll-title
            // module, and the page now renders a footnote.
            assertTrue(viewReference().contains("<span class=\"footnote\"><p>The macros of the PDF exporter"));
        } finally {
            pluginAccessor.uninstallPlugin(OTHER_PLUGIN);
            // Re-enabling the plug-in's own module makes it serve scroll-title again, which the
            // last assertion checks after cleanup.
            pluginAccessor.enablePluginModule("com.k15t.scroll.scroll-pdf:scroll.title");
        }
        assertTrue(viewReference().contains("<div class='scroll-title-macro'>"));
    }

    private static String viewReference() throws Exception {
        return HostTests.request("user", "GET", "/pages/viewpage.action?pageId=" + HostTests.pageId("Reference"), null, 200);
    }
}
