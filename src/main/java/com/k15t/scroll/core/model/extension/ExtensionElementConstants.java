/*
 * Shared string constants: PI names for orientation and page breaks, plus the PI name and
 * parameter keys for table layout.
 */
package com.k15t.scroll.core.model.extension;

public class ExtensionElementConstants {

    // paper orientation and page break PIs
    public static final String PI_LANDSCAPE = "landscape";
    public static final String PI_PORTRAIT = "portrait";
    public static final String PI_PAGEBREAK = "pagebreak";

    // table layout parameter
    public static final String PI_TABLELAYOUT = "tablelayout";
    /**
     * Parameter keys that belong with PI_TABLELAYOUT, not standalone PI names.
     */
    public static final String PI_TABLELAYOUT_WIDTHPARAM = "widths";
    public static final String PI_TABLELAYOUT_STYLEPARAM = "style";

}
