// Stand-in for the host's (Confluence's) API: com.atlassian.bandana.BandanaManager.
package com.atlassian.bandana;

/** Key/value store per context; the 2-arg getValue falls back to the global context. */
public interface BandanaManager {

    Iterable<String> getKeys(BandanaContext context);

    Object getValue(BandanaContext context, String key);

    Object getValue(BandanaContext context, String key, boolean lookUp);

    void removeValue(BandanaContext context, String key);

    void setValue(BandanaContext context, String key, Object value);
}
