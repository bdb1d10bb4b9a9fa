package com.k15t.scroll.core.model.inline.link;

import com.k15t.scroll.core.model.inline.InlineElement;

/**
 * Represents a target that links can point to.
 */
public class LinkTarget extends InlineElement {


    /**
     * @param uniqueIdentifier the id
     */
    public LinkTarget(String uniqueIdentifier) {
        super(uniqueIdentifier);
    }

    /**
     * @return the anchor id. Is always the same as the unique identifier.
     */
    public String getAnchorId() {
        // No separate anchor is stored. The anchor id always equals the unique identifier.
        return getUniqueIdentifier();
    }
}
