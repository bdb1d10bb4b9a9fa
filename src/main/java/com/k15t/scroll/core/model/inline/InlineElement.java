/*
 * Base for inline content; the no-argument constructor leaves the unique identifier null.
 */
package com.k15t.scroll.core.model.inline;

import com.k15t.scroll.core.model.Element;

public abstract class InlineElement extends Element {

    public InlineElement() {
        super(null);
    }

    public InlineElement(String uniqueIdentifier) {
        super(uniqueIdentifier);
    }
}
