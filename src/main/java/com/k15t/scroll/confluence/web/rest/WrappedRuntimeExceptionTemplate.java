package com.k15t.scroll.confluence.web.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class WrappedRuntimeExceptionTemplate {

    /**
     * WebApplicationException must be caught before RuntimeException, its supertype, or its
     * prepared response would be wrapped and turned into a 500.
     */
    public static Response execute(WrappedRuntimeExceptionCallback callback) {

        try {
            return callback.doAndCatch();
        } catch (WebApplicationException e) {
            return e.getResponse(); // returns a response without triggering a logger.ERROR like all other runtime exceptions
        } catch (RuntimeException e) {
            throw new WrappedRuntimeException(e);
        }
    }
}
