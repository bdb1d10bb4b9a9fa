/*
 * Applies the toc rewrite to divs whose class is "toc".
 */
package com.k15t.scroll.confluence.core.builder.macros.toc;

public class TocTransformer extends AbstractTocTransformer {

    public static final String TOC = "toc";


    protected String getClassName() {
        return TOC;
    }

}
