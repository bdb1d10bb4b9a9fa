/*
 * Inline element with no state; its implicit constructor leaves the identifier null.
 */
package com.k15t.scroll.core.model.inline;

public class Footnote extends InlineElement {

}
