// Stand-in for the host's (Confluence's) API: in-memory ContentPropertyManager.
package com.atlassian.confluence.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the properties in a map per content id. */
public class InMemoryContentPropertyManager implements ContentPropertyManager {

    /**
     * Properties live only in this map and are lost with it, unlike the host's manager, which
     * stores them persistently.
     */
    private final Map<Long, Map<String, String>> properties = new ConcurrentHashMap<>();

    @Override
    public String getTextProperty(ContentEntityObject entity, String key) {
        return of(entity).get(key);
    }

    @Override
    public void setTextProperty(ContentEntityObject entity, String key, String value) {
        if (value == null) {
            removeProperty(entity, key);
        } else {
            of(entity).put(key, value);
        }
    }

    @Override
    public void removeProperty(ContentEntityObject entity, String key) {
        of(entity).remove(key);
    }

    private Map<String, String> of(ContentEntityObject entity) {
        return properties.computeIfAbsent(entity.getId(), id -> new ConcurrentHashMap<>());
    }
}
