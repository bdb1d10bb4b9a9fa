/*
 * Formal block element with a title; ModelSpecification places it wherever admonitions go.
 */
package com.k15t.scroll.core.model.block;

public class Panel extends FormalBlockElement {

    public Panel(String uniqueIdentifier, String title) {
        super(uniqueIdentifier, title);
    }
}
