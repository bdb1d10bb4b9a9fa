/*
 * Info admonition: getType always returns "info", and all other state comes from
 * AdmonitionElement.
 */
package com.k15t.scroll.core.model.block.admonition;

public class Info extends AdmonitionElement {

    public Info(String uniqueIdentifier, String title, boolean displayIcon) {
        super(uniqueIdentifier, title, displayIcon);
    }

    @Override
    public String getType() {
        return "info";
    }
}
