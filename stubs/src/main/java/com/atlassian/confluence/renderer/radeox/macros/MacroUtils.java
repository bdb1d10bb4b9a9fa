// Stand-in for the host's (Confluence's) API: macro helpers.
package com.atlassian.confluence.renderer.radeox.macros;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.spring.container.ContainerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Helpers for macros.
 */
public final class MacroUtils {

    /** The Velocity context items that plugins contribute, by plugin key and context key. */
    private static final Map<String, Map<String, Object>> contextItems = new ConcurrentHashMap<>();

    private MacroUtils() {
    }

    /**
     * @return a new, mutable Velocity context with the context items of the enabled plugins
     */
    public static Map<String, Object> defaultVelocityContext() {
        Map<String, Object> context = new HashMap<String, Object>();
        for (Map.Entry<String, Map<String, Object>> items : contextItems.entrySet()) {
            if (((PluginAccessor) ContainerManager.getComponent("pluginAccessor")).isPluginEnabled(items.getKey())) {
                context.putAll(items.getValue());
            }
        }
        return context;
    }

    /** Adds an item of the plugin to the default Velocity context, where it is while the plugin is enabled. */
    public static void addContextItem(String pluginKey, String contextKey, Object item) {
        contextItems.computeIfAbsent(pluginKey, key -> new ConcurrentHashMap<>()).put(contextKey, item);
    }
}
