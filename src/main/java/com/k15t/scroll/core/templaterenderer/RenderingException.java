package com.k15t.scroll.core.templaterenderer;

/**
 * Unchecked exception thrown by TemplateRenderer when a template cannot be loaded or rendered.
 */
public class RenderingException extends RuntimeException {

    public RenderingException(Throwable cause) {
        super(cause);
    }
}
