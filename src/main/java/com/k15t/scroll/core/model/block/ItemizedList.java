/*
 * Concrete List kind with no behavior beyond the List base.
 */
package com.k15t.scroll.core.model.block;

public class ItemizedList extends List {

    public ItemizedList(String uniqueIdentifier) {
        super(uniqueIdentifier);
    }

}
