// Stand-in for the host's (Confluence's) API: the context of a (wiki) rendering.
package com.atlassian.renderer;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters and output type of one rendering.
 */
public class RenderContext {

    private final Map<Object, Object> params = new HashMap<Object, Object>();
    private String outputType = "display";

    public void addParam(Object key, Object value) {
        params.put(key, value);
    }

    public String getOutputType() {
        return outputType;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }
}
