/*
 * Base for titled callout blocks: each subclass returns a fixed type string from getType, and all
 * of them carry an icon flag that is set once at construction.
 */
package com.k15t.scroll.core.model.block.admonition;

import com.k15t.scroll.core.model.block.FormalBlockElement;

public abstract class AdmonitionElement extends FormalBlockElement {

    private final boolean displayIcon;

    public AdmonitionElement(String uniqueIdentifier, String title, boolean displayIcon) {
        super(uniqueIdentifier, title);
        this.displayIcon = displayIcon;
    }

    public abstract String getType();

    public boolean isDisplayIcon() {
        return displayIcon;
    }
}
