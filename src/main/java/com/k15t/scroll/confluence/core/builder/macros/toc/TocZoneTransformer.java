/*
 * Applies the toc rewrite to divs whose class is "toc-zone".
 */
package com.k15t.scroll.confluence.core.builder.macros.toc;

public class TocZoneTransformer extends AbstractTocTransformer {

    public static final String TOCZONE = "toc-zone";


    protected String getClassName() {
        return TOCZONE;
    }

    
}
