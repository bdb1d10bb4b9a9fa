package com.k15t.scroll.core.util.google;

/**
 * An object that converts literal text into a format safe for inclusion in a particular context
 * (such as an XML document).
 */
public abstract class Escaper {

    /**
     * Returns the escaped form of a given literal string.
     *
     * @param string the literal string to be escaped
     * @return the escaped form of {@code string}
     */
    public abstract String escape(String string);
}
