/*
 * Titled structural division whose anchor id is its unique identifier, so the two always agree.
 * The title can be replaced after construction.
 */
package com.k15t.scroll.core.model.divisions;

import com.k15t.scroll.core.model.Element;

public abstract class DivisionElement extends Element {

    private String title;

    public DivisionElement(String uniqueIdentifier, String title) {
        super(uniqueIdentifier);
        this.title = title;
    }

    public String getAnchorId() {
        return getUniqueIdentifier();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
