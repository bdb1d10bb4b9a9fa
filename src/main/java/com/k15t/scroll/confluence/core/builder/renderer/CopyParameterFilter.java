package com.k15t.scroll.confluence.core.builder.renderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ParameterFilter which allows all the provided parameters of a macro or allows only the specified ones.
 */
public class CopyParameterFilter implements ParameterFilter {

    /** Copy all or just the one provided with this filters {@link #addFilter(String)} method? */
    private boolean copyAll;

    /** The list of parameter keys which should be copied by this filter. */
    private List<String> filterList = new ArrayList<String>();

    /**
     *
     * @param copyAll Copy all or just the one provided with this filters {@link #addFilter(String)} method?
     */
    public CopyParameterFilter(boolean copyAll) {
        this.copyAll = copyAll;
    }

    public Map<String, String> filterParameters(Map<String, String> parameterMap) {

        // In filter mode only the listed keys are kept, and ":: RAW ::" is always kept as well.
        // The result is a new map.
        if (!copyAll) {
            Map<String, String> filteredParameterMap = new HashMap<String, String>();
            for (String parameterKey : parameterMap.keySet()) {
                if (filterList.contains(parameterKey) || parameterKey.equals(":: RAW ::")) {
                    filteredParameterMap.put(parameterKey, parameterMap.get(parameterKey));
                }
            }
            return filteredParameterMap;
        } else {
            // Copy-all returns the same map instance, so later filters that modify it change the
            // caller's map too.
            return parameterMap;
        }
    }

    /**
     * Adds a key to this filters parameter list.
     * @param parameterKey The parameter key which should be allowed by this filter.
     */
    public void addFilter(String parameterKey) {
        // Adding a key twice has no extra effect, since keys are checked with contains.
        filterList.add(parameterKey);
    }
}
