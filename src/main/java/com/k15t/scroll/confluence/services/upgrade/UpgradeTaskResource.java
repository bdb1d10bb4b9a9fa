/*
 * Exposes a GET endpoint at /upgrade that runs the export scheme upgrade task on demand. The task
 * is injected through the constructor. It returns plain text: "done" on success, or the
 * exception's stack trace with status 500 if doUpgrade throws.
 */
package com.k15t.scroll.confluence.services.upgrade;

import com.k15t.scroll.confluence.web.rest.RestResponseFactory;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/upgrade")
public class UpgradeTaskResource {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeTaskResource.class);

    @Autowired
    private RestResponseFactory responseFactory;

    private final Upgrade00100CreateExportSchemes upgrade00100CreateExportSchemes;

    public UpgradeTaskResource(Upgrade00100CreateExportSchemes upgrade00100CreateExportSchemes) {

        this.upgrade00100CreateExportSchemes = upgrade00100CreateExportSchemes;
    }

    @GET
    public Response upgrade() {

        try {
            // This runs the same code as the framework-driven upgrade, with the same permission
            // checks for the user making the request.
            upgrade00100CreateExportSchemes.doUpgrade();
        } catch (Exception e) {
            logger.error("Error during upgrade", e);
            return responseFactory.status(Response.Status.INTERNAL_SERVER_ERROR).entity(ExceptionUtils.getStackTrace(e))
                                  .type("text/plain").build();
        }

        return responseFactory.ok("done").type("text/plain").build();
    }

}
