package com.k15t.scroll.confluence.core.builder.renderer;

import java.util.Map;

/**
 * The strategy of how to filter the parameters provided to a macro.
 */
public interface ParameterFilter {

    /**
     * Implement this method to specify how to filter the parameters provided to a macro.
     *
     * @param parameterMap an associative array of all of the parameters passed to the macro
     * @return a filtered map of parameter keys and their values.
     */
    public Map<String, String> filterParameters(Map<String, String> parameterMap);
}
