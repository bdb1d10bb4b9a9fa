/*
 * Program listing whose code arrives already rendered as HTML; it gives Programlisting a null
 * identifier plus the title and keeps the markup itself.
 */
package com.k15t.scroll.core.model.block;

public class HtmlFormattedProgramListing extends Programlisting {

    private String htmlFormattedCode;

    public HtmlFormattedProgramListing(String htmlFormattedCode, String title) {
        super(null, title);
        this.htmlFormattedCode = htmlFormattedCode;
    }

    public String getHtmlFormattedCode() {
        return htmlFormattedCode;
    }
}
