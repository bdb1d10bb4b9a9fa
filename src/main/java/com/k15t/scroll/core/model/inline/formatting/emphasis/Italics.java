/*
 * Emphasis element with no state of its own and a null identifier.
 */
package com.k15t.scroll.core.model.inline.formatting.emphasis;

public class Italics extends Emphasis {
}
