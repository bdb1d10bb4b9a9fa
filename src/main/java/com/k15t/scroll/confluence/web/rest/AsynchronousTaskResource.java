/*
 * Exposes status lookup and cancellation of asynchronous tasks by task ID over REST, and allows
 * anonymous callers for both. Each method hands the work to AsynchronousTaskManager inside a
 * WrappedRuntimeExceptionTemplate callback. A status request returns the task status as JSON, or
 * 404 when the manager has no status for the ID. A cancel request returns 200, or 404 when the
 * manager rejects the ID with an IllegalArgumentException.
 */
package com.k15t.scroll.confluence.web.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.k15t.scroll.confluence.model.task.TaskStatus;
import com.k15t.scroll.confluence.services.task.AsynchronousTaskManager;
import com.k15t.scroll.confluence.web.jaxb.JaxbTaskStatus;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/async-tasks")
public class AsynchronousTaskResource {

    private static final Logger logger = LoggerFactory.getLogger(AsynchronousTaskResource.class);

    @Autowired
    private AsynchronousTaskManager taskManager;
    @Autowired
    private RestResponseFactory responseFactory;

    @GET
    @AnonymousAllowed
    @Path("/{taskId}")
    @Produces({
            MediaType.APPLICATION_JSON
    })
    public Response getStatus(final @PathParam("taskId") String taskId, final @Context HttpServletRequest request) {
        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
            @Override
            public Response doAndCatch() {
                // The guard skips building the concatenated message when trace logging is off.
                if (logger.isTraceEnabled()) {
                    logger.trace("Tryining to get status for task with with ID '" + taskId + "'.");
                }
                TaskStatus status = taskManager.getTaskStatus(taskId);
                // A null status is the manager's signal for an unknown ID and is answered with
                // 404, not with an empty body.
                if (status != null) {
                    return responseFactory.ok(new JaxbTaskStatus(status)).build();
                } else {
                    logger.debug("Task with with ID '" + taskId + "' not found.");
                    return responseFactory.status(Response.Status.NOT_FOUND).build();
                }
            }
        });
    }

    @DELETE
    @AnonymousAllowed
    @Path("/{taskId}")
    public Response cancelTask(final @PathParam("taskId") String taskId) {
        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
            @Override
            public Response doAndCatch() {
                if (logger.isDebugEnabled()) {
                    logger.debug("Trying to cancel task with with ID '" + taskId + "'.");
                }
                // Only IllegalArgumentException is read as "unknown task". Any other exception
                // from cancelTask leaves this callback and goes to the wrapping template.
                try {
                    taskManager.cancelTask(taskId);
                    return responseFactory.ok().build();
                } catch (IllegalArgumentException e) {
                    logger.debug("Task with with ID '" + taskId + "' not found.");
                    return responseFactory.status(Response.Status.NOT_FOUND).build();
                }
            }
        });
    }

}
