/*
 * Makes other plugins' Scroll macro modules load afresh when this component is torn down outside
 * of an application stop. On startup the component registers itself with the event publisher so
 * that onApplicationShutdown can record an application stop. When the bean is destroyed,
 * reenablePluginModules walks every module of every enabled plugin and toggles those whose key
 * matches a known Scroll macro suffix. The shuttingDown flag connects the event listener to that
 * destroy step.
 */
package com.k15t.scroll.confluence.compatibility;

import com.atlassian.config.lifecycle.events.ApplicationStoppingEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;

import java.util.Collection;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScrollPluginCompatibilityEnabler {

    /**
     * Matched against the end of a module's complete key after a "scroll." prefix, with or without
     * "-xhtml". For example, "x:scroll.ignore.inline-xhtml" matches through "ignore.inline".
     */
    private static final String[] COMMON_MACRO_KEY_SUFFIXES = {
            "code",
            "ignore",
            "ignore.inline",
            "only",
            "only.inline",
            "title",
            "indexterm",
            "indexterm.legacy",
            "pi",
            "bookmark",
            "pagetitle",
            "tablelayout"
    };
    private static final Logger logger = LoggerFactory.getLogger(ScrollPluginCompatibilityEnabler.class);

    @Autowired
    private PluginAccessor pluginAccessor;

    @Autowired
    private PluginController pluginController;

    @Autowired
    private EventPublisher eventPublisher;

    /**
     * Volatile so that the write from the event listener is visible to the thread that runs the
     * destroy callback.
     */
    private volatile boolean shuttingDown = false;

    @PostConstruct
    public void initialize() throws Exception {
        eventPublisher.register(this);
    }

    @PreDestroy
    public void terminate() throws Exception {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onApplicationShutdown(ApplicationStoppingEvent event) {
        shuttingDown = true;
    }

    @PreDestroy
    public void reenablePluginModules() {
        // During an application stop no modules are toggled.
        if (!shuttingDown) {
            for (Plugin plugin : pluginAccessor.getEnabledPlugins()) {
                Collection<ModuleDescriptor<?>>
                        moduleDescriptorList = plugin.getModuleDescriptors();
                for (ModuleDescriptor<?> md : moduleDescriptorList) {
                    String completeKey = md.getCompleteKey();
                    if (matches(completeKey)) {
                        // Disabling before enabling makes the plugin system load the module again,
                        // so it is bound afresh.
                        pluginController.disablePluginModule(completeKey);
                        pluginController.enablePluginModule(completeKey);
                        logger.debug("Re-enabled macro module with key: '" + completeKey + "'");
                    }
                }
            }
        }
    }

    private boolean matches(String completeKey) {
        for (String keySuffix : COMMON_MACRO_KEY_SUFFIXES) {
            if (completeKey.endsWith("scroll." + keySuffix)
                    || completeKey.endsWith("scroll." + keySuffix + "-xhtml")) {
                return true;
            }
        }

        return false;
    }

}
