/*
 * Note admonition: getType always returns "note", and all other state comes from
 * AdmonitionElement.
 */
package com.k15t.scroll.core.model.block.admonition;

public class Note extends AdmonitionElement {

    public Note(String uniqueIdentifier, String title, boolean displayIcon) {
        super(uniqueIdentifier, title, displayIcon);
    }

    @Override
    public String getType() {
        return "note";
    }
}
