/*
 * A JAX-RS provider that turns the WrappedRuntimeException thrown by
 * WrappedRuntimeExceptionTemplate into an uncached 500 JSON response describing the original
 * cause.
 */
package com.k15t.scroll.confluence.web.rest;

import com.k15t.scroll.confluence.web.jaxb.JaxbMessage;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a {@link WrappedRuntimeException} into a {@link Response}.
 */
@Provider
public class WrappedRuntimeExceptionMapper implements ExceptionMapper<WrappedRuntimeException> {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public Response toResponse(WrappedRuntimeException e) {
        this.logger.error("", e);

        // Never null, because the WrappedRuntimeException constructor rejects a null cause.
        Throwable cause = e.getCause();
        // The X-ScrollExceptionType header carries the cause's class name, such as
        // java.lang.SecurityException, so clients can tell failures apart without parsing the
        // JaxbMessage body.
        return RestResponseFactory.withoutCaching(Response.status(Response.Status.INTERNAL_SERVER_ERROR).header("X-ScrollExceptionType", cause.getClass().getName()).entity(new JaxbMessage(cause)).type(MediaType.APPLICATION_JSON)).build();
    }

}
