// Stand-in for the host's (Confluence's) API: the checked exception of storage-format processing.
package com.atlassian.confluence.content.render.xhtml;

/**
 * Thrown when storage format cannot be parsed, transformed or rendered.
 */
public class XhtmlException extends Exception {

    public XhtmlException(String message) {
        super(message);
    }

    public XhtmlException(Throwable cause) {
        super(cause);
    }

    public XhtmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
