package com.k15t.scroll.core.source;

import java.util.List;

/**
 * A tree node whose parent and children share the type T. A null parent marks a top-level element.
 */
public interface Hierarchical<T> {

    /**
     * Returns the parent this element is attached to.
     * 
     * @return parent or <code>null</code> if top-level
     */
    T getParent();

    /**
     * Sets the parent this element is attached to.
     * 
     * @param parent the parent, may be <code>null</code>
     */
    void setParent(T parent);

    /**
     * Returns immediate children of this element.
     * 
     * @return {@link List} of children
     */
    List<T> getChildren();

    /**
     * Adds a child to this element.
     * 
     * @param child the child
     */
    void addChild(T child);

    /**
     * Returns the number of all descendants.
     * 
     * @return number of descendants
     */
    int getNoOfDescendants();

}
