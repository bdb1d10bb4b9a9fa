// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.pluginsettings.PluginSettingsFactory.
package com.atlassian.sal.api.pluginsettings;

/** Gives access to the stored plugin settings. */
public interface PluginSettingsFactory {

    PluginSettings createGlobalSettings();
}
