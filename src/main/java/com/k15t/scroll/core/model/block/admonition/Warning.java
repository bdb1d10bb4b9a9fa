/*
 * Warning admonition: getType always returns "warning", and all other state comes from
 * AdmonitionElement unchanged.
 */
package com.k15t.scroll.core.model.block.admonition;

public class Warning extends AdmonitionElement {

    public Warning(String uniqueIdentifier, String title, boolean displayIcon) {
        super(uniqueIdentifier, title, displayIcon);
    }

    @Override
    public String getType() {
        return "warning";
    }
}
