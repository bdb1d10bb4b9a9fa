// Stand-in for the host's (SAL's) API: in-memory implementation of com.atlassian.sal.api.pluginsettings.PluginSettings.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps settings in memory; putting null removes the key. */
public class InMemoryPluginSettings implements PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return value == null ? values.remove(key) : values.put(key, value);
    }
}
