package com.k15t.scroll.confluence.web.rest;

/**
 * Wraps a {@link RuntimeException} to be able to handle it in an {@link javax.ws.rs.ext.ExceptionMapper}
 * properly.
 */
public class WrappedRuntimeException extends RuntimeException {

    /**
     * The mapper reads getCause(), so a null cause is rejected; the check follows super because
     * Java requires the super call to come first.
     */
    public WrappedRuntimeException(Throwable cause) {
        super(cause);
        if (cause == null) {
            throw new IllegalArgumentException("cause must not be null.");
        }
    }
}
