/*
 * Plain division with a title and an identifier, adding no behavior.
 */
package com.k15t.scroll.core.model.divisions;

public class Section extends DivisionElement {

    public Section(String uniqueIdentifier, String title) {
        super(uniqueIdentifier, title);
    }
}
