/*
 * Abstract base for block elements that only passes the identifier on to Element.
 */
package com.k15t.scroll.core.model.block;

import com.k15t.scroll.core.model.Element;

public abstract class BlockElement extends Element {

    public BlockElement(String uniqueIdentifier) {
        super(uniqueIdentifier);
    }

}
