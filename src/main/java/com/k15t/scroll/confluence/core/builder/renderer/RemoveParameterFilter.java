/*
 * Strips parameters before an embedded macro sees them. Keys registered through addFilter are
 * removed from the given map, or, with removeAll, an empty map is returned instead. Each call
 * reads the current list, so keys must be registered before filtering.
 */
package com.k15t.scroll.confluence.core.builder.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remove filter to control parameters which are handled to embedded macros
 */
public class RemoveParameterFilter implements ParameterFilter {

    private List<String> filterList;

    private boolean removeAll;

    public RemoveParameterFilter(boolean removeAll) {
        this.filterList = new ArrayList<>();
        this.removeAll = removeAll;
    }

    @Override
    public Map<String, String> filterParameters(Map<String, String> parameterMap) {

        // Removal edits and returns the caller's own map, and keys that are not present are
        // ignored. Example: with the list [title], the input {title=x, id=1} becomes {id=1}.
        if (!this.removeAll) {
            for(String filterKey : this.filterList) {
                parameterMap.remove(filterKey);
            }

            return parameterMap;
        } else {
            return new HashMap<>();

        }
    }

    public void addFilter(String parameterKey) {
        this.filterList.add(parameterKey);
    }
}
