/*
 * Tip admonition: getType always returns "tip", and all other state comes from AdmonitionElement.
 */
package com.k15t.scroll.core.model.block.admonition;

public class Tip extends AdmonitionElement {

    public Tip(String uniqueIdentifier, String title, boolean displayIcon) {
        super(uniqueIdentifier, title, displayIcon);
    }

    @Override
    public String getType() {
        return "tip";
    }
}
