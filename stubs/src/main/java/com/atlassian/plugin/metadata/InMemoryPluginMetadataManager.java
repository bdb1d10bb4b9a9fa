// Stand-in for the host's (Atlassian plugin framework's) API: in-memory implementation of com.atlassian.plugin.metadata.PluginMetadataManager.
package com.atlassian.plugin.metadata;

import com.atlassian.plugin.Plugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Plugins are system-provided when their key is one of the keys given at construction. */
public class InMemoryPluginMetadataManager implements PluginMetadataManager {

    private final Set<String> systemPluginKeys;

    public InMemoryPluginMetadataManager(Collection<String> systemPluginKeys) {
        this.systemPluginKeys = new HashSet<>(systemPluginKeys);
    }

    @Override
    public boolean isSystemProvided(Plugin plugin) {
        return systemPluginKeys.contains(plugin.getKey());
    }
}
