// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.PluginState.
package com.atlassian.plugin;

/** Life-cycle state of a plugin. */
public enum PluginState {
    INSTALLED, ENABLED, DISABLED, UNINSTALLED
}
