// Stand-in for the host's (Confluence's) API: the output types of a conversion.
package com.atlassian.confluence.content.render.xhtml;

/**
 * The output types, with the string values that {@link ConversionContext#getOutputType()} returns.
 */
public enum ConversionContextOutputType {

    PREVIEW("preview");

    private final String value;

    ConversionContextOutputType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
