/*
 * Paragraph element that extends Element directly, not BlockElement.
 */
package com.k15t.scroll.core.model.block;

import com.k15t.scroll.core.model.Element;

public class Para extends Element {

    public Para(String uniqueIdentifier) {
        super(uniqueIdentifier);
    }

}
