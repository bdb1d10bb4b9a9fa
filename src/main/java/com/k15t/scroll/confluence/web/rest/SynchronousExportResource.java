/*
 * A REST resource at /sync-export that runs an export inside the HTTP request and streams the
 * finished file back in the same response. The POST endpoints take a full export scheme as JSON,
 * and the GET endpoints name a stored scheme. All of them funnel into startExport through
 * WrappedRuntimeExceptionTemplate, so a WebApplicationException is returned as its own response
 * and any other runtime exception is wrapped for WrappedRuntimeExceptionMapper. startExport binds
 * the servlet request to ServletActionContext and resolves page, permissions and scheme in a
 * transaction via getExportLogicInput. It then runs an autowired ExportLogic in a fresh working
 * directory and returns a StreamingOutput over the artifact's temp file.
 */
package com.k15t.scroll.confluence.web.rest;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.user.User;
import com.google.common.base.Preconditions;
import com.k15t.scroll.confluence.integration.versions.ScrollVersionsCoordinates;
import com.k15t.scroll.confluence.model.export.ExportArtifact;
import com.k15t.scroll.confluence.model.export.ExportLogic;
import com.k15t.scroll.confluence.model.export.ExportLogicInput;
import com.k15t.scroll.confluence.model.export.ExportTask;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.task.LoggerTaskStatus;
import com.k15t.scroll.confluence.services.domain.DomainObjectCreateException;
import com.k15t.scroll.confluence.services.domain.DomainObjectFactory;
import com.k15t.scroll.confluence.services.exportscheme.ExportSchemeManager;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.permission.ScrollPermissionManager;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.util.RestUtil;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportSpec;
import com.opensymphony.webwork.ServletActionContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.bind.ValidationException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;

/**
 * Provides an API to start synchronous export (with blocking single response,
 * i.e. no polling for export completion and progress is needed).
 */
@Path("/sync-export")
public class SynchronousExportResource {

    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Used for three transactional blocks: the scheme lookup, and startExport's callback, which
     * itself calls getExportLogicInput and so runs a transaction inside a transaction.
     */
    @Autowired
    private TransactionTemplate transactionTemplate;
    @Autowired
    private PageManager pageManager;
    @Autowired
    private ApplicationProperties applicationProperties;
    @Autowired
    private ScopedI18nHelper scopedI18nHelper;
    @Autowired
    private ExportSchemeManager exportSchemeManager;
    @Autowired
    private ScrollPermissionManager scrollPermissionManager;
    @Autowired
    private DomainObjectFactory domainObjectFactory;
    /**
     * Injects dependencies into the ExportLogic that startExport creates with new, since that
     * object does not come from the Spring context.
     */
    @Autowired
    private AutowireCapableBeanFactory beanFactory;
    @Autowired
    private RestResponseFactory responseFactory;
    /**
     * Passed with applicationProperties to ExportTask.createWorkingDirectory to place each
     * export's working directory.
     */
    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    /**
     * Starts an export using the JAXB representation of an export scheme. This
     * export scheme is sent with the request instead of relying on a stored
     * scheme.
     */
    @POST
    @AnonymousAllowed
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response startExportWithNewExportScheme(
            final JaxbExportSpec jaxbExportSpec,
            @Context
            final HttpServletRequest request) {
        // Passing null as the filename makes StringUtils.isBlank true, so this endpoint always
        // asks startExport to send a Content-Disposition header.
        return startExportWithNewExportScheme(null, jaxbExportSpec, request);
    }

    /**
     * Like {@link #startExportWithNewExportScheme(com.k15t.scroll.confluence.web.jaxb.JaxbExportSpec, javax.servlet.http.HttpServletRequest)}
     * but using a custom filename for the export artifact.
     */
    @POST
    @Path("/{filename}")
    @AnonymousAllowed
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response startExportWithNewExportScheme(
            @PathParam("filename")
            final String filename,
            final JaxbExportSpec jaxbExportSpec,
            @Context
            final HttpServletRequest request) {

        // The template returns any WebApplicationException as its response; other runtime
        // exceptions, such as the NullPointerException from the check below, reach the client as a
        // 500 JSON message via the mapper.
        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
            public Response doAndCatch() {
                if (logger.isDebugEnabled()) {
                    logger.debug("Trying to start export with spec " + jaxbExportSpec);
                }
                // A null spec body would already fail here with a NullPointerException on the
                // field access, which also ends as a wrapped 500.
                Preconditions.checkNotNull(jaxbExportSpec.rootPageId, "Root Page ID may not be null.");

                // suggestFilename is true only for a blank filename (null, empty or whitespace);
                // for POST /sync-export/my.pdf it is false, and no Content-Disposition header is
                // set.
                return startExport(jaxbExportSpec.exportScheme, jaxbExportSpec.rootPageId, jaxbExportSpec.versionId, jaxbExportSpec.variantId, jaxbExportSpec.languageKey, request, StringUtils.isBlank(filename));
            }
        });
    }

    /**
     * Starts an export using an export scheme with the given ID and the page
     * with the given root page ID.
     *
     * @param exportSchemeId The export scheme ID.
     * @param rootPageId     The rootPage ID to export.
     */
    @GET
    @AnonymousAllowed
    @Produces({MediaType.TEXT_PLAIN})
    public Response startExportWithExistingExportScheme(
            @QueryParam("exportSchemeId")
            final String exportSchemeId,
            @QueryParam("rootPageId")
            final long rootPageId,
            @QueryParam("versionId")
            final String versionId,
            @QueryParam("variantId")
            final String variantId,
            @QueryParam("languageKey")
            final String languageKey,
            @Context
            final HttpServletRequest request) {
        // Same as the POST overload: a null filename means the Content-Disposition header is set.
        return startExportWithExistingExportScheme(null, exportSchemeId, rootPageId, versionId, variantId, languageKey, request);
    }

    /**
     * Like {@link #startExportWithExistingExportScheme(java.lang.String, long, java.lang.String, java.lang.String, java.lang.String, javax.servlet.http.HttpServletRequest)}
     * but using a custom filename for the export artifact.
     */
    @GET
    @Path("/{filename}")
    @AnonymousAllowed
    @Produces({MediaType.TEXT_PLAIN})
    public Response startExportWithExistingExportScheme(
            @PathParam("filename")
            final String filename,
            @QueryParam("exportSchemeId")
            final String exportSchemeId,
            @QueryParam("rootPageId")
            final long rootPageId,
            @QueryParam("versionId")
            final String versionId,
            @QueryParam("variantId")
            final String variantId,
            @QueryParam("languageKey")
            final String languageKey,
            @Context
            final HttpServletRequest request) {
        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {
            public Response doAndCatch() {
                if (logger.isDebugEnabled()) {
                    logger.debug("Trying to start export with export scheme '" + exportSchemeId + "' and root page '" + rootPageId + "'.");
                }
                Preconditions.checkNotNull(exportSchemeId, "Parameter exportSchemeId may not be null.");
                // rootPageId is a primitive long, so this autoboxed check passes for any value; a
                // missing query parameter arrives as 0 and is left to the page lookup in
                // getExportLogicInput.
                Preconditions.checkNotNull(rootPageId, "Parameter rootPageId may not be null.");

                // An invalid ID or an I/O failure surfaces here as a WebApplicationException (400
                // or 500), which the template returns unchanged.
                ExportScheme exportScheme = loadExportScheme(exportSchemeId);
                if (exportScheme == null) {
                    String message = "Could not find export scheme with ID '" + exportSchemeId + "'";
                    logger.error(message);
                    // A plain-text 404 for an unknown scheme, returned before any transaction for
                    // the export is opened.
                    return responseFactory.status(Response.Status.NOT_FOUND).entity(message).build();
                }

                // The stored scheme is converted to its JAXB form so both entry points share
                // startExport, which validates it and converts it back to a domain object.
                final JaxbExportScheme jaxbExportScheme = domainObjectFactory.createJaxbExportScheme(exportScheme);

                return startExport(jaxbExportScheme, rootPageId, versionId, variantId, languageKey, request, StringUtils.isBlank(filename));
            }
        });
    }

    /**
     * Looks up the scheme in a transaction and returns null when the manager returns null. It
     * turns an IllegalArgumentException into a 400 carrying the i18n key and the ID, and an
     * IOException into a 500; both are thrown as WebApplicationException so the template does not
     * wrap them.
     */
    private ExportScheme loadExportScheme(final String exportSchemeId) {
        return transactionTemplate.execute(new TransactionCallback<ExportScheme>() {
            public ExportScheme doInTransaction() {
                try {
                    return exportSchemeManager.getExportScheme(exportSchemeId);
                } catch (IllegalArgumentException e) {
                    logger.error("Error when getting export scheme with ID '" + exportSchemeId + "':", e);
                    throw new WebApplicationException(responseFactory.badRequest("rest.resource.preset.invalid.id", exportSchemeId));
                } catch (IOException e) {
                    logger.error("Error when getting export scheme with ID '" + exportSchemeId + "':", e);
                    throw new WebApplicationException(responseFactory.internalServerError());
                }
            }
        });
    }

    /**
     * Returns a 404 when the page is missing, a 500 with the exception message when the export
     * fails, and otherwise a 200 octet-stream with Content-Length and an optional
     * Content-Disposition header. SecurityException and IllegalArgumentException from
     * getExportLogicInput propagate to the template.
     */
    private Response startExport(final JaxbExportScheme jaxbExportScheme, final long rootPageId, final String versionId, final String variantId, final String languageKey, final HttpServletRequest request, final boolean suggestFilename) {
        try {
            // Binds the request to WebWork's thread-local context for code reached during the
            // export; the finally below clears it even on exceptions, so the worker thread does
            // not keep a stale request.
            ServletActionContext.setRequest(request);

            return transactionTemplate.execute(new TransactionCallback<Response>() {
                public Response doInTransaction() {

                    // The coordinates carry the page ID together with the optional version,
                    // variant and language; getExportLogicInput reads the page ID back from them.
                    ScrollVersionsCoordinates svCoords = new ScrollVersionsCoordinates(rootPageId, versionId, variantId, languageKey);

                    final ExportLogicInput input = getExportLogicInput(jaxbExportScheme, svCoords);

                    // Exports with no input (root page not found) or whose input has no page ID
                    // are answered with 404 before any working directory is created.
                    if (input == null || input.getPageId() == null) {
                        String message = "Could not find page with ID '" + rootPageId + "'.";
                        logger.error(message);
                        return responseFactory.status(Response.Status.NOT_FOUND).entity(message).build();
                    }

                    final ExportArtifact exportArtifact;
                    try {
                        // All synchronous exports share this constant task ID; progress is
                        // reported to a LoggerTaskStatus built with the i18n helper.
                        String taskId = "<synchronous export>";
                        LoggerTaskStatus taskStatus = new LoggerTaskStatus(scopedI18nHelper);
                        // Each call gets its own working directory from
                        // ExportTask.createWorkingDirectory.
                        File workingDirectory = ExportTask.createWorkingDirectory(applicationProperties, scrollProductInfoProvider);
                        ExportLogic exportLogic = new ExportLogic(taskId, taskStatus, workingDirectory);
                        // Autowiring and then initializing, in this order, gives the hand-built
                        // ExportLogic its injected dependencies and init callbacks before
                        // performExport runs.
                        beanFactory.autowireBean(exportLogic);
                        beanFactory.initializeBean(exportLogic, "exportLogic");

                        exportArtifact = exportLogic.performExport(input);

                    } catch (Exception e) {
                        logger.error("An error occurred during a synchronous export.", e);
                        return responseFactory.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
                    }

                    // The file is read only when JAX-RS writes the body, after this callback has
                    // returned and after the finally block has cleared the request context.
                    final StreamingOutput out = new StreamingOutput() {
                        public void write(OutputStream output) throws IOException, WebApplicationException {
                            InputStream input = null;
                            try {
                                input = new FileInputStream(exportArtifact.getTempfile());
                                IOUtils.copy(input, output);
                                output.flush();
                            } catch (IOException e) {
                                logger.error("Error while streaming data to the client.", e);
                                // Rethrown after logging so the container can abort the partly
                                // written response; the finally closes the file stream either way.
                                throw e;
                            } finally {
                                IOUtils.closeQuietly(input);
                            }
                        }
                    };

                    Response.ResponseBuilder builder = responseFactory.ok(out);
                    if (suggestFilename) {
                        String filename = exportArtifact.getDownloadFilename();
                        // The third argument is "scroll-export-v" plus the text after the last
                        // "-v" in the download name: "guide-v2.pdf" gives "scroll-export-v2.pdf",
                        // and a name without "-v" gives just "scroll-export-v".
                        String filenameHeader = RestUtil.getContentDispositionHeader(
                                filename, request.getHeader("User-Agent"),
                                "scroll-export-v" + StringUtils.substringAfterLast(filename, "-v"));
                        builder.header("Content-Disposition", filenameHeader);
                    }
                    // The length is taken from the temp file before streaming. The octet-stream
                    // type replaces the JSON or text type declared in @Produces.
                    return builder.header("Content-Length", Long.toString(exportArtifact.getTempfile().length())).type(MediaType.APPLICATION_OCTET_STREAM).build();
                }
            });
        } finally {
            ServletActionContext.setRequest(null);
        }
    }

    /**
     * Resolves the current user and the page from the coordinates, checks export permission, then
     * validates and converts the scheme. It returns null when the page does not exist, throws
     * SecurityException without permission and IllegalArgumentException for an invalid scheme; the
     * template turns both exceptions into a 500 JSON message.
     */
    private ExportLogicInput getExportLogicInput(final JaxbExportScheme jaxbExportScheme, final ScrollVersionsCoordinates svCoords) {
        return transactionTemplate.execute(new TransactionCallback<ExportLogicInput>() {
            public ExportLogicInput doInTransaction() {

                User user = AuthenticatedUserThreadLocal.getUser();
                // A missing user is only logged; the permission check below still runs with a null
                // user.
                if (user == null) {
                    logger.warn("No user is logged in. There may be export errors.");
                }

                AbstractPage page = pageManager.getAbstractPage(svCoords.getConfluencePageId());
                if (page == null) {
                    return null;
                }

                // Permission is checked before the scheme is validated, so a user without
                // permission gets the SecurityException even if the scheme is also invalid.
                if (scrollPermissionManager.hasExportPermissions(user, page)) {
                    // fine
                } else {
                    throw new SecurityException("No export permissions for space or export root page.");
                }

                ExportScheme exportScheme;
                try {
                    // Validation runs before conversion; a failure in either step is rethrown as
                    // the same IllegalArgumentException, keeping the original exception as its
                    // cause.
                    jaxbExportScheme.validate();
                    exportScheme = domainObjectFactory.createExportScheme(jaxbExportScheme);
                } catch (ValidationException e) {
                    throw new IllegalArgumentException("export scheme seems to be invalid", e);
                } catch (DomainObjectCreateException e) {
                    throw new IllegalArgumentException("export scheme seems to be invalid", e);
                }

                // The space key is taken from the page's latest version.
                return new ExportLogicInput(page.getId(), page.getLatestVersion().getSpaceKey(), svCoords, exportScheme);
            }
        });
    }

}
