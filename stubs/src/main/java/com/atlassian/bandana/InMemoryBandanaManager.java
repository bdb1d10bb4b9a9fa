// Stand-in for the host's (Confluence's) API: in-memory BandanaManager.
package com.atlassian.bandana;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the values per context in maps; lookups fall back to the global context. */
public class InMemoryBandanaManager implements BandanaManager {

    /**
     * Values live only in these maps and are lost when the JVM stops, unlike Confluence, which
     * stores Bandana values in its database.
     */
    private final Map<BandanaContext, Map<String, Object>> values = new ConcurrentHashMap<>();

    @Override
    public Iterable<String> getKeys(BandanaContext context) {
        return new ArrayList<>(slot(context).keySet());
    }

    @Override
    public Object getValue(BandanaContext context, String key) {
        return getValue(context, key, true);
    }

    @Override
    public Object getValue(BandanaContext context, String key, boolean lookUp) {
        Object value = slot(context).get(key);
        if (value == null && lookUp && !ConfluenceBandanaContext.GLOBAL_CONTEXT.equals(context)) {
            value = slot(ConfluenceBandanaContext.GLOBAL_CONTEXT).get(key);
        }
        return value;
    }

    @Override
    public void removeValue(BandanaContext context, String key) {
        slot(context).remove(key);
    }

    @Override
    public void setValue(BandanaContext context, String key, Object value) {
        slot(context).put(key, value);
    }

    private Map<String, Object> slot(BandanaContext context) {
        return values.computeIfAbsent(context, c -> new ConcurrentHashMap<>());
    }
}
