package com.k15t.scroll.core.model.block;

/**
 * Block element with an optional title, which can be replaced after construction.
 */
public abstract class FormalBlockElement extends BlockElement {

    private String title;

    public FormalBlockElement(String uniqueIdentifier, String title) {
        super(uniqueIdentifier);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
