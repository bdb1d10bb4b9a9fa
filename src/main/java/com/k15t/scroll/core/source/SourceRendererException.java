/*
 * Checked exception for a failed SourceRenderer.render call. Its four constructors forward message
 * and cause straight to Exception.
 */
package com.k15t.scroll.core.source;

public class SourceRendererException extends Exception {

    public SourceRendererException() {
        super();
    }

    public SourceRendererException(String message, Throwable cause) {
        super(message, cause);
    }

    public SourceRendererException(String message) {
        super(message);
    }

    public SourceRendererException(Throwable cause) {
        super(cause);
    }
}
