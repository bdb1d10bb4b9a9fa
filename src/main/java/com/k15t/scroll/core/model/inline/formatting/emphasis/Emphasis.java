/*
 * Abstract marker base for emphasis styles; it adds no state or behavior.
 */
package com.k15t.scroll.core.model.inline.formatting.emphasis;

import com.k15t.scroll.core.model.inline.formatting.InlineFormattingElement;

public abstract class Emphasis extends InlineFormattingElement {
}
