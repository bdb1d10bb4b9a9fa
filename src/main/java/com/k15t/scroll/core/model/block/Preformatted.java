/*
 * Element for preformatted content that extends Element directly, not BlockElement.
 */
package com.k15t.scroll.core.model.block;

import com.k15t.scroll.core.model.Element;

public class Preformatted extends Element {

    public Preformatted(String uniqueIdentifier) {
        super(uniqueIdentifier);
    }

}
