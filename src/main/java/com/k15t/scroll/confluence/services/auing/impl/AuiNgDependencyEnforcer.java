package com.k15t.scroll.confluence.services.auing.impl;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.event.events.PluginDisabledEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginUninstalledEvent;
import com.atlassian.plugin.webresource.WebResourceModuleDescriptor;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * If the `aui-ng` plugin gets uninstalled or disabled, we disable our local web-resource modules
 * which depend on `aui-ng`. If that plugin gets enabled again, we enable our local dependent
 * web-resource modules again.
 */
@Component
public class AuiNgDependencyEnforcer {

    private static final Logger logger = LoggerFactory.getLogger(AuiNgDependencyEnforcer.class);

    private static final String AUI_NG_PLUGIN_KEY = "com.k15t.js.aui-ng";

    @Autowired
    private EventPublisher eventPublisher;

    @Autowired
    private PluginController pluginController;

    @Autowired
    private PluginAccessor pluginAccessor;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    private final Set<String> localWebResourceKeys = new HashSet<>();


    /**
     * The key set is filled once, before registering for events, so a listener never sees a partly
     * built set. Web-resource modules added to this plugin later are not tracked.
     */
    @PostConstruct
    public void initialize() {
        // Load all local `WebResourceModuleDescriptor` modules which are relevant for that
        // detection. They implicitly depend on the `aui-ng` plugin and its web-resource modules.
        final Plugin plugin = this.pluginAccessor.getPlugin(this.scrollProductInfoProvider.getPluginKey());
        // Every web-resource module of this plugin is treated as depending on aui-ng; other module
        // types are left alone.
        for (ModuleDescriptor<?> localModule : plugin.getModuleDescriptors()) {
            if (localModule instanceof WebResourceModuleDescriptor) {
                this.localWebResourceKeys.add(localModule.getCompleteKey());
            }
        }

        this.eventPublisher.register(this);
    }


    @PreDestroy
    public void terminate() throws Exception {
        // Unregistering keeps the publisher from calling into this bean after it is destroyed.
        this.eventPublisher.unregister(this);
    }


    @EventListener
    public void onPluginDisabled(final PluginDisabledEvent event) {
        // When the `aui-ng` plugin gets disabled we disable our local dependent
        // web-resource modules.
        if (this.isAuiNgPlugin(event.getPlugin())) {
            this.disableLocalDependantWebResources();
        }
    }


    @EventListener
    public void onPluginUninstalled(final PluginUninstalledEvent event) {
        // Same logic for plugin uninstalls.
        if (this.isAuiNgPlugin(event.getPlugin())) {
            // Uninstalling aui-ng has the same effect here as disabling it.
            this.disableLocalDependantWebResources();
        }
    }


    @EventListener
    public void onPluginEnabled(final PluginEnabledEvent event) {
        // When the `aui-ng` plugin gets enabled, we enable our local dependent
        // web-resource modules again.
        if (this.isAuiNgPlugin(event.getPlugin())) {
            // Every tracked module is enabled, including any that were disabled for reasons other
            // than aui-ng.
            this.enableLocalDependantWebResources();
        }
    }


    /**
     * Whether or not the given plugin is the `aui-ng` plugin.
     * Note: The `aui-ng` plugin is technically currently not a module, but a plugin.
     *
     * @param plugin Plugin
     *
     * @return True if that's the `aui-ng` plugin.
     */
    private boolean isAuiNgPlugin(final Plugin plugin) {
        // Only the plugin key is compared, so any plugin installed under that key counts as
        // aui-ng.
        return AUI_NG_PLUGIN_KEY.equals(plugin.getKey());
    }


    private void enableLocalDependantWebResources() {
        // HashSet iteration order is undefined, so modules are enabled and disabled in no fixed
        // order.
        for (String localWebResourceKey : this.localWebResourceKeys) {
            logger.debug("Enabling module '" + localWebResourceKey + "'.");
            this.pluginController.enablePluginModule(localWebResourceKey);
        }
    }


    private void disableLocalDependantWebResources() {
        for (String localWebResourceKey : this.localWebResourceKeys) {
            logger.debug("Disabling module '" + localWebResourceKey + "'.");
            this.pluginController.disablePluginModule(localWebResourceKey);
        }
    }

}
