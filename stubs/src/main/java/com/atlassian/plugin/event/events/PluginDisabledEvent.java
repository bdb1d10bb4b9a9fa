// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.event.events.PluginDisabledEvent.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Published when a plugin was disabled. */
public class PluginDisabledEvent {

    private final Plugin plugin;

    public PluginDisabledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
