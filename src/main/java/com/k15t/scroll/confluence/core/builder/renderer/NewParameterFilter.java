package com.k15t.scroll.confluence.core.builder.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * A ParameterFilter which allows to add new parameters.
 */
public class NewParameterFilter implements ParameterFilter {

    /** New parameter and their values. */
    private Map<String, String> filterParameterMap = new HashMap<String, String>();

    public Map<String, String> filterParameters(Map<String, String> parameterMap) {
        // Added values overwrite existing keys of the same name. The given map is modified and
        // returned, not copied.
        parameterMap.putAll(filterParameterMap);
        return parameterMap;
    }

    public void addFilter(String parameterKey, String parameterValue) {
        // Adding the same key again replaces its value.
        filterParameterMap.put(parameterKey, parameterValue);
    }
}
