/*
 * PI element holding only an identifier and a parameter map, both passed to
 * AbstractExtensionElement.
 */
package com.k15t.scroll.core.model.extension;

import java.util.Map;

public class PIElement extends AbstractExtensionElement {

    public PIElement(String uniqueIdentifier, Map<String, String> parameterMap) {
        super(uniqueIdentifier, parameterMap);
    }

}
