/*
 * Starts exports as asynchronous tasks and serves the finished artifacts. There are two entry
 * points: the PUT takes an inline export scheme inside the JSON spec, and the GET loads a stored
 * scheme by ID inside a transaction and converts it to JAXB. Both paths converge in startExport,
 * which checks that the page exists and that the caller may export it. It then builds a
 * Spring-wired ExportTask, submits it to the task manager and answers 202 with the task ID.
 * Clients poll the download endpoint with that ID, getting 202 while it runs, 500 on failure, 404
 * if it is unknown, or the artifact bytes.
 */
package com.k15t.scroll.confluence.web.rest;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.google.common.base.Preconditions;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsCoordinates;
import com.k15t.scroll.confluence.model.export.ClonedHttpServletRequest;
import com.k15t.scroll.confluence.model.export.ExportTask;
import com.k15t.scroll.confluence.model.export.ExportTaskResult;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.task.AsyncTaskResult;
import com.k15t.scroll.confluence.model.task.ExecutionExceptionResult;
import com.k15t.scroll.confluence.services.domain.DomainObjectFactory;
import com.k15t.scroll.confluence.services.exportscheme.ExportSchemeManager;
import com.k15t.scroll.confluence.services.permission.ScrollPermissionManager;
import com.k15t.scroll.confluence.services.task.AsynchronousTaskManager;
import com.k15t.scroll.confluence.util.RestUtil;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportSpec;
import com.k15t.scroll.confluence.web.jaxb.JaxbTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * REST endpoint to start exports and then download the export artifacts.
 */
@Path("/export")
public class ExportResource {

    private static final Logger logger = LoggerFactory.getLogger(ExportResource.class);

    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private ScrollPermissionManager scrollPermissionManager;
    @Autowired
    private AsynchronousTaskManager taskManger;
    @Autowired
    private ExportSchemeManager exportSchemeManager;
    /**
     * Used to inject dependencies into ExportTask objects, which are created with new rather than
     * obtained from the container.
     */
    @Autowired
    private AutowireCapableBeanFactory beanFactory;
    @Autowired
    private RestResponseFactory responseFactory;
    @Autowired
    private DomainObjectFactory domainObjectFactory;

    /**
     * This method starts an export with an inline export scheme.
     * <p>
     * The export scheme is not stored in Confluence, but passed inline with the export spec.
     */
    @PUT
    @AnonymousAllowed
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces({
            MediaType.APPLICATION_JSON
    })
    public Response startExportWithNewExportScheme(final JaxbExportSpec jaxbExportSpec, final @Context HttpServletRequest request) {

        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
            @Override
            public Response doAndCatch() {
                if (logger.isDebugEnabled()) {
                    logger.debug("Trying to start export with spec " + jaxbExportSpec);
                }

                // A missing root page ID fails here with a readable message, and the resulting
                // exception goes to the wrapping template.
                Preconditions.checkNotNull(jaxbExportSpec.rootPageId, "Root Page ID may not be null.");

                return startExport(jaxbExportSpec.exportScheme, jaxbExportSpec.rootPageId, jaxbExportSpec.versionId, jaxbExportSpec.variantId, jaxbExportSpec.languageKey, request);
            }
        });
    }

    /**
     * This method starts an export using an existing (already stored in Confluence) export scheme.
     */
    @GET
    @AnonymousAllowed
    @Produces({
            MediaType.APPLICATION_JSON
    })
    public Response startExportWithExistingExportScheme(@QueryParam("exportSchemeId") final String exportSchemeId, final @QueryParam("rootPageId") long rootPageId, @QueryParam("versionId") final String versionId, @QueryParam("variantId") final String variantId, @QueryParam("languageKey") final String languageKey, final @Context HttpServletRequest request) {
        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
            @Override
            public Response doAndCatch() {
                if (logger.isDebugEnabled()) {
                    logger.debug("Trying to start export with export scheme '" + exportSchemeId + "' and root page '" + rootPageId + "'.");
                }

                Preconditions.checkNotNull(exportSchemeId, "Parameter exportSchemeId may not be null.");
                Preconditions.checkNotNull(rootPageId, "Parameter rootPageId may not be null.");

                // The scheme lookup and conversion run inside a transaction. Failures are turned
                // into WebApplicationExceptions that carry the response: 404 for an unknown ID,
                // 400 with the invalid-id key for an IllegalArgumentException, and 500 for an
                // IOException.
                JaxbExportScheme jaxbExportScheme = transactionTemplate.execute(new TransactionCallback<JaxbExportScheme>() {
                    @Override
                    public JaxbExportScheme doInTransaction() {
                        try {
                            ExportScheme exportScheme = exportSchemeManager.getExportScheme(exportSchemeId);
                            if (exportScheme == null) {
                                String message = "Could not find export scheme with ID '" + exportSchemeId + "'.";
                                logger.error(message);
                                // The WebApplicationException thrown here is not caught by the
                                // catch blocks below, because it is neither an
                                // IllegalArgumentException nor an IOException, so the 404 response
                                // survives.
                                throw new WebApplicationException(responseFactory.status(Response.Status.NOT_FOUND).entity(message).build());
                            }
                            return domainObjectFactory.createJaxbExportScheme(exportScheme);
                        } catch (IllegalArgumentException e) {
                            logger.error("Error when getting export scheme with ID '" + exportSchemeId + "':", e);
                            throw new WebApplicationException(responseFactory.badRequest("rest.resource.exportscheme.invalid.id", exportSchemeId));
                        } catch (IOException e) {
                            logger.error("Error when getting export scheme with ID '" + exportSchemeId + "':", e);
                            throw new WebApplicationException(responseFactory.internalServerError());
                        }
                    }
                });

                // The export is started after the transaction has completed, using the converted
                // scheme.
                return startExport(jaxbExportScheme, rootPageId, versionId, variantId, languageKey, request);
            }
        });
    }

    /**
     * Shared by both start endpoints. The page lookup must come first, because the permission
     * check needs the page object.
     */
    private Response startExport(JaxbExportScheme jaxbExportScheme, long rootPageId, String versionId, String variantId, String languageKey, HttpServletRequest request) {
        AbstractPage page = pageManager.getAbstractPage(rootPageId);
        // An unknown page is answered with 404 and a message body, returned rather than thrown.
        if (page == null) {
            String message = "Could not find page with ID '" + rootPageId + "'.";
            logger.error(message);
            return responseFactory.status(Response.Status.NOT_FOUND).entity(message).build();
        }

        User user = AuthenticatedUserThreadLocal.getUser();

        // The user may be null for anonymous callers. A refusal is thrown as SecurityException
        // rather than returned as a response.
        if (!scrollPermissionManager.hasExportPermissions(user, page)) {
            throw new SecurityException("No export permissions for space or export root page.");
        }

        // The version, variant and language are passed through as given and may be null.
        ScrollVersionsCoordinates svCoords = new ScrollVersionsCoordinates(rootPageId, versionId, variantId, languageKey);

        // anonymous users are identified by their session
        String userId = AuthenticatedUserThreadLocal.getUsername();
        if (userId == null) {
            // getSession() creates a session if the caller has none, so an anonymous caller always
            // gets an ID. The same session must later be used to match this user.
            userId = request.getSession().getId();
        }

        ExportTask task = createExportTask(jaxbExportScheme, rootPageId, request, svCoords, userId);
        // The returned task ID is what clients use for polling and for downloading.
        String taskId = taskManger.startAsyncTask(task);
        return responseFactory.status(Response.Status.ACCEPTED).entity(new JaxbTask(taskId)).build();
    }

    private ExportTask createExportTask(JaxbExportScheme jaxbExportScheme, long rootPageId, HttpServletRequest request, ScrollVersionsCoordinates svCoords, String userId) {
        // The task receives a ClonedHttpServletRequest built from the request, rather than the
        // request object itself.
        ExportTask exportTask = new ExportTask(rootPageId, userId, jaxbExportScheme, svCoords, new ClonedHttpServletRequest(request));

        // Autowiring must come before initializeBean, so that init callbacks run under the bean
        // name "exportTask" already see the injected dependencies.
        beanFactory.autowireBean(exportTask);
        beanFactory.initializeBean(exportTask, "exportTask");

        return exportTask;
    }

    @GET
    @AnonymousAllowed
    @Path("/{exportId}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response downloadExportArtifact(@PathParam("exportId") final String exportId, @Context final HttpServletRequest request) {
        // Without a filename path segment the filename is null, which makes the response add a
        // Content-Disposition header.
        return downloadExportArtifact(exportId, null, request);
    }

    @GET
    @AnonymousAllowed
    @Path("/{exportId}/{filename}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response downloadExportArtifact(final @PathParam("exportId") String exportId, final @PathParam("filename") String filename, final @Context HttpServletRequest request) {
        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
            @Override
            public Response doAndCatch() {
                return transactionTemplate.execute(new TransactionCallback<Response>() {
                    @Override
                    public Response doInTransaction() {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Trying to get ExportTask with ID '" + exportId + "'");
                        }

                        AsyncTaskResult result = null;

                        try {
                            // The manager's answer is read three ways: an IllegalStateException
                            // means the task is still running, null means the ID is unknown, and
                            // an ExecutionExceptionResult means the task failed. The instanceof
                            // test can come first because null never matches it.
                            result = taskManger.getTaskResult(exportId);

                            if (result instanceof ExecutionExceptionResult) {
                                logger.error("Error during task execution", ((ExecutionExceptionResult) result).getException());
                                return responseFactory.status(Response.Status.INTERNAL_SERVER_ERROR).build();
                            } else if (result == null) {
                                logger.debug("ExportTask with ID '" + exportId + "' not found.");
                                return responseFactory.status(Response.Status.NOT_FOUND).build();
                            }
                        } catch (IllegalStateException e) {
                            // task is still running
                            return responseFactory.status(Response.Status.ACCEPTED).type(MediaType.APPLICATION_JSON).entity(new JaxbTask(exportId)).build();
                        }

                        // Any result other than an export result, for example from a non-export
                        // task ID, is answered as not found.
                        if (!(result instanceof ExportTaskResult)) {
                            logger.warn("Illegal task result type for export id '" + exportId + "': " + result.getClass().getName());
                            return responseFactory.status(Response.Status.NOT_FOUND).build();
                        }

                        final ExportTaskResult exportTaskResult = (ExportTaskResult) result;

                        // The body is written only when JAX-RS serializes the response, after this
                        // callback has returned. So the result stream is opened at that point and
                        // closed in finally even when copying fails; the IOException is logged and
                        // rethrown.
                        StreamingOutput out = new StreamingOutput() {
                            @Override
                            public void write(OutputStream output) throws IOException, WebApplicationException {
                                InputStream input = null;
                                try {
                                    input = exportTaskResult.getInputStream();
                                    IOUtils.copy(input, output);
                                    output.flush();
                                } catch (IOException e) {
                                    logger.error("Unexpected error:", e);
                                    throw e;
                                } finally {
                                    IOUtils.closeQuietly(input);
                                }
                            }
                        };

                        ResponseBuilder builder = responseFactory.ok(out);
                        // The header is only added when the URL has no filename segment. Its
                        // fallback name is "scroll-export-v" plus the text after the last "-v" of
                        // the result filename. For example, "guide-v2.1.pdf" gives
                        // "scroll-export-v2.1.pdf", and a name without "-v" gives just
                        // "scroll-export-v".
                        if (StringUtils.isBlank(filename)) {
                            String resultFilename = exportTaskResult.getFilename();
                            String filenameHeader = RestUtil.getContentDispositionHeader(resultFilename, request.getHeader("User-Agent"), "scroll-export-v" + StringUtils.substringAfterLast(resultFilename, "-v"));
                            builder.header("Content-Disposition", filenameHeader);
                        }
                        // The length comes from the result's file size, not from the bytes
                        // actually streamed, and the body is always served as octet-stream.
                        return builder.header("Content-Length", Long.toString(exportTaskResult.getFileSize())).type(MediaType.APPLICATION_OCTET_STREAM).build();
                    }
                });
            }
        });
    }
}
