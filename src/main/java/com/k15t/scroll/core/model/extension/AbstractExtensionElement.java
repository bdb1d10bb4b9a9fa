package com.k15t.scroll.core.model.extension;

import com.k15t.scroll.core.model.Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base for extension elements, whose content is a map of named parameters. The "type" parameter
 * tells what kind of extension it is (see ExtensionElementConstants).
 */
public abstract class AbstractExtensionElement extends Element {

    /**
     * A copy of the given map in its order; a null map gives an empty one.
     */
    private final Map<String, String> parameterMap = new LinkedHashMap<String, String>();


    public AbstractExtensionElement(String uniqueIdentifier, Map<String, String> parameterMap) {
        super(uniqueIdentifier);
        if (parameterMap != null) {
            this.parameterMap.putAll(parameterMap);
        }
    }


    public void addParameter(String name, String value) {
        parameterMap.put(name, value);
    }


    public Map<String, String> getParameterMap() {
        return parameterMap;
    }


    public String getType() {
        return parameterMap.get("type");
    }

}
