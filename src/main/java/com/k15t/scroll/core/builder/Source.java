/*
 * Contract for a source node that is hierarchical and iterable over Source children and exposes
 * its id, titles and string properties.
 */
package com.k15t.scroll.core.builder;

import com.k15t.scroll.core.source.Hierarchical;

import java.util.Map;

public interface Source extends Hierarchical<Source>, Iterable<Source> {
    public String getId();

    public String getTitle();

    public String getDisplayTitle();

    public Map<String, String> getProperties();
}
