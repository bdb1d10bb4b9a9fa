// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.event.events.PluginUninstalledEvent.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

/** Published when a plugin was uninstalled. */
public class PluginUninstalledEvent {

    private final Plugin plugin;

    public PluginUninstalledEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
