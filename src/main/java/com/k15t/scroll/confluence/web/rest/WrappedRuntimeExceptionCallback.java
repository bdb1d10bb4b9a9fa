/*
 * A single callback whose doAndCatch body WrappedRuntimeExceptionTemplate runs and whose runtime
 * exceptions it translates.
 */
package com.k15t.scroll.confluence.web.rest;

import javax.ws.rs.core.Response;

public interface WrappedRuntimeExceptionCallback {

    public Response doAndCatch();
}
