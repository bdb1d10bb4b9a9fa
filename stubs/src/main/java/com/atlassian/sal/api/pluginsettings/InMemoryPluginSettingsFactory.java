// Stand-in for the host's (SAL's) API: in-memory implementation of com.atlassian.sal.api.pluginsettings.PluginSettingsFactory.
package com.atlassian.sal.api.pluginsettings;

/** Gives the same in-memory global settings on every call. */
public class InMemoryPluginSettingsFactory implements PluginSettingsFactory {

    private final PluginSettings globalSettings = new InMemoryPluginSettings();

    @Override
    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }
}
