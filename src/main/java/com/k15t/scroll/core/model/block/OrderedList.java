/*
 * Concrete List kind with no behavior beyond the List base.
 */
package com.k15t.scroll.core.model.block;

public class OrderedList extends List {

    public OrderedList(String uniqueIdentifier) {
        super(uniqueIdentifier);
    }

}
