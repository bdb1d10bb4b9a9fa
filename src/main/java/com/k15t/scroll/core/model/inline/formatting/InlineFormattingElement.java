/*
 * Abstract base for the inline formatting elements; it adds no state or behavior.
 */
package com.k15t.scroll.core.model.inline.formatting;

import com.k15t.scroll.core.model.inline.InlineElement;

public abstract class InlineFormattingElement extends InlineElement {

}
