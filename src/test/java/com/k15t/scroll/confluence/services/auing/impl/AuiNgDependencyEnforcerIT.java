/*
 * Checks that the plug-in's export-schemes script is served only while the aui-ng plugin is
 * installed and enabled. A minimal OSGi plugin with the aui-ng key, an empty manifest and no
 * resources is added to the host's in-memory plugin accessor. The test then enables, disables,
 * re-enables and uninstalls it, requesting the script after each step. Cleanup removes the added
 * plugin and re-enables the plug-in's web-resource modules, so later tests start from the usual
 * state.
 */
package com.k15t.scroll.confluence.services.auing.impl;

import com.atlassian.plugin.InMemoryPluginAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.Resources;
import com.atlassian.plugin.osgi.factory.ManifestBundle;
import com.atlassian.plugin.osgi.factory.OsgiPlugin;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;

import host.HostTests;

import org.junit.Test;

import java.util.Collections;
import java.util.jar.Manifest;

/**
 * The plug-in's web-resources depend on the aui-ng plugin: they are served while it is enabled, and not while it is
 * disabled or after it is uninstalled.
 */
public class AuiNgDependencyEnforcerIT {

    private static final String AUI_NG = "com.k15t.js.aui-ng";
    private static final String RESOURCE = "/download/resources/com.k15t.scroll.scroll-pdf:export-schemes-resources/export-schemes.js";

    @Test
    public void webResourcesFollowTheAuiNgPlugin() throws Exception {
        InMemoryPluginAccessor pluginAccessor = HostTests.host().getHostContext().getBean(InMemoryPluginAccessor.class);
        // Only the plugin's key and state matter here, so the plugin is built without manifest
        // entries or resources.
        pluginAccessor.addPlugin(new OsgiPlugin(AUI_NG, "AUI NG", new PluginInformation("1.0", "K15t"),
                getClass().getClassLoader(), new ManifestBundle(new Manifest()), new Resources(Collections.emptyList())));
        try {
            pluginAccessor.enablePlugin(AUI_NG);
            HostTests.request("user", "GET", RESOURCE, null, 200);
            pluginAccessor.disablePlugin(AUI_NG);
            HostTests.request("user", "GET", RESOURCE, null, 404);
            pluginAccessor.enablePlugin(AUI_NG);
            HostTests.request("user", "GET", RESOURCE, null, 200);
            pluginAccessor.uninstallPlugin(AUI_NG);
            HostTests.request("user", "GET", RESOURCE, null, 404);
        } finally {
            // The plugin is uninstalled here only if the try block stopped before its own
            // uninstall.
            if (pluginAccessor.getPlugin(AUI_NG) != null) {
                pluginAccessor.uninstallPlugin(AUI_NG);
            }
            // Every web-resource module of the plug-in is enabled again, whatever state the
            // toggling left it in.
            for (ModuleDescriptor<?> module : pluginAccessor.getPlugin("com.k15t.scroll.scroll-pdf").getModuleDescriptors()) {
                if (module instanceof WebResourceModuleDescriptor) {
                    pluginAccessor.enablePluginModule(module.getCompleteKey());
                }
            }
        }
    }
}
