/*
 * Holds three macro names as shared string constants.
 */
package com.k15t.scroll.confluence.core.macros;

public class MacroConstants {

    public static final String IGNORE_SCROLL = "scroll-ignore";
    public static final String PAGEBREAK = "scroll-pagebreak";
    public static final String IGNORE_WIKI = "scroll-wiki-ignore";

}
