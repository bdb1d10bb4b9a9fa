// Stand-in for the host's (SAL's) API: com.atlassian.sal.api.pluginsettings.PluginSettings.
package com.atlassian.sal.api.pluginsettings;

/** A persistent key-value store of plugin settings. */
public interface PluginSettings {

    Object get(String key);

    Object put(String key, Object value);
}
