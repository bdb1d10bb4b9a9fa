/*
 * Stateless inline line break with a null unique identifier.
 */
package com.k15t.scroll.core.model.inline;

public class LineBreak extends InlineElement {
}
