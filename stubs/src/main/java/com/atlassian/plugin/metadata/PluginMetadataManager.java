// Stand-in for the host's (Atlassian plugin framework's) API: com.atlassian.plugin.metadata.PluginMetadataManager.
package com.atlassian.plugin.metadata;

import com.atlassian.plugin.Plugin;

/** Knows how plugins came to be installed. */
public interface PluginMetadataManager {

    boolean isSystemProvided(Plugin plugin);
}
