// Stand-in for the host's (Atlassian template renderer's) API: com.atlassian.templaterenderer.RenderingException.
package com.atlassian.templaterenderer;

/** A template cannot be found or rendered. */
public class RenderingException extends RuntimeException {

    public RenderingException(Throwable cause) {
        super(cause);
    }
}
