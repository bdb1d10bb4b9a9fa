// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.event.events.PluginEnabledEvent.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Published when a plugin was enabled. */
public class PluginEnabledEvent {

    private final Plugin plugin;

    public PluginEnabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
