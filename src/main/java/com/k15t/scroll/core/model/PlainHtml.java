/*
 * Element holding a raw HTML string next to the identifier passed to Element; ModelSpecification
 * accepts it under any parent.
 */
package com.k15t.scroll.core.model;

public class PlainHtml extends Element {

    public static final String CSS_CLASS = "scroll-unprocessed";


    private final String htmlString;


    public PlainHtml(String uniqueIdentifier, String htmlString) {
        super(uniqueIdentifier);
        this.htmlString = htmlString;
    }


    public String getHtmlString() {
        return htmlString;
    }

}
