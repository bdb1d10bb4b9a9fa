/*
 * Formal block holding program code with an optional title and a syntax name. The constants are
 * the syntax names defined here, and DEFAULT is what getSyntax reports when no syntax is set.
 */
package com.k15t.scroll.core.model.block;

import org.apache.commons.lang3.StringUtils;

public class Programlisting extends FormalBlockElement {

    public static final String XML = "xml";
    public static final String JAVASCRIPT = "javascript";
    public static final String JAVA = "java";
    public static final String ACTIONSCRIPT = "actionscript";
    public static final String HTML = "html";
    public static final String SQL = "sql";
    public static final String DEFAULT = "none";
    private String syntax;


    public Programlisting(String uniqueIdentifier) {
        super(uniqueIdentifier, null);
    }


    public Programlisting(String uniqueIdentifier, String title) {
        super(uniqueIdentifier, title);
    }


    /**
     * Null and empty both read as DEFAULT, so getSyntax never returns null or an empty string,
     * even after setSyntax(null).
     */
    public String getSyntax() {
        if (StringUtils.isEmpty(syntax)) {
            return DEFAULT;
        }
        return syntax;
    }


    public void setSyntax(String syntax) {
        this.syntax = syntax;
    }

}
