/*
 * Abstract base for the list kinds, with Item as the nested entry type; ModelSpecification accepts
 * an Item only directly under a List.
 */
package com.k15t.scroll.core.model.block;

import com.k15t.scroll.core.model.Element;

public abstract class List extends BlockElement {

    protected List(String uniqueIdentifier) {
        super(uniqueIdentifier);
    }


    public static class Item extends Element {

        public Item(String uniqueIdentifier) {
            super(uniqueIdentifier);
        }

    }

}
