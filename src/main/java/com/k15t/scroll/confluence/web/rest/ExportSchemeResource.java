/*
 * Serves REST endpoints under /export-scheme to list, load, create, update and delete export
 * schemes. Storage goes through ExportSchemeManager, and DomainObjectFactory converts between the
 * JAXB request and response objects and the domain ExportScheme. Each handler runs its work in a
 * WrappedRuntimeExceptionCallback passed to WrappedRuntimeExceptionTemplate.execute. Every
 * response, success or error, is built by RestResponseFactory, which turns i18n keys into JSON
 * messages. Where a handler catches manager exceptions, it maps them by type:
 * IllegalArgumentException to 400, SecurityException to 401, and anything else to a logged 500.
 */
package com.k15t.scroll.confluence.web.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.user.User;
import com.k15t.scroll.confluence.model.exportscheme.ExportScheme;
import com.k15t.scroll.confluence.model.exportscheme.ExportSchemeDescriptor;
import com.k15t.scroll.confluence.services.domain.DomainObjectFactory;
import com.k15t.scroll.confluence.services.exportscheme.ExportSchemeManager;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportScheme;
import com.k15t.scroll.confluence.web.jaxb.JaxbExportSchemeDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.xml.bind.ValidationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Backend to store export scheme related information.
 */
@Path("/export-scheme")
public class ExportSchemeResource {

    private static final Logger logger = LoggerFactory.getLogger(ExportSchemeResource.class);

    /**
     * Sorts descriptors whose id ends in LASTUSED ahead of all others, then orders by name
     * ignoring case. Two LASTUSED entries are also ordered by name. For example, (id "s_LASTUSED",
     * name "Zeta"), (id "a", name "alpha") and (id "b", name "Beta") sort as Zeta, alpha, Beta.
     */
    private static final Comparator<ExportSchemeDescriptor> EXPORT_SCHEME_COMPARATOR = new Comparator<ExportSchemeDescriptor>() {

        @Override
        public int compare(ExportSchemeDescriptor o1, ExportSchemeDescriptor o2) {
            if (isLastUsed(o1) && !isLastUsed(o2)) {
                return -1;
            }
            if (isLastUsed(o2) && !isLastUsed(o1)) {
                return 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
        }

        // StringUtils.endsWith returns false for a null id, so a descriptor without an id is
        // treated as not last used. The suffix match is case-sensitive.
        private boolean isLastUsed(ExportSchemeDescriptor esd) {
            return StringUtils.endsWith(esd.getId(), "LASTUSED");
        }
    };

    /**
     * Every scheme read and write in this resource goes through this manager.
     */
    @Autowired
    private ExportSchemeManager exportSchemeManager;

    /**
     * Converts in both directions: JAXB to domain for create and update, and domain to JAXB for
     * load.
     */
    @Autowired
    private DomainObjectFactory domainObjectFactory;

    @Autowired
    private RestResponseFactory responseFactory;

    /**
     * Loading export scheme descriptor list includes LASTUSED export scheme, the associated space export scheme and the
     * bundles one.
     */
    @GET
    @AnonymousAllowed
    @Produces("application/json")
    public Response listExportSchemes(@QueryParam("spaceKey") final String spaceKey,
            @QueryParam("includeGlobal") final boolean includeGlobal,
            @QueryParam("includeBundled") @DefaultValue("true") final boolean includeBundled,
            @QueryParam("exporterId") final String exporterId) {

        // Collects space-level, optional global and optional bundled descriptors into one list,
        // sorts it, and wraps each entry for JSON output.
        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {

            @Override
            public Response doAndCatch() {

                // A missing exporterId is rejected before any lookup; an empty string is not null
                // and passes this check.
                if (exporterId == null) {
                    return responseFactory.badRequest("rest.resource.exportscheme.invalid.params");
                }

                List<ExportSchemeDescriptor> descriptors = new ArrayList<ExportSchemeDescriptor>();

                // If the space-level lookup fails, the whole listing fails with a 500 instead of
                // returning a partial list.
                try {
                    descriptors.addAll(exportSchemeManager.listExportSchemes(spaceKey, exporterId));
                } catch (Exception e) {
                    logger.error("Could not retrieve export scheme descriptor list.", e);
                    return responseFactory.internalServerError();
                }

                // Global schemes are added only when a non-blank spaceKey is given and
                // includeGlobal is true. Because includeGlobal is a primitive without a default,
                // it is false when absent, so ?spaceKey=DOC&exporterId=x returns space and bundled
                // entries only.
                if (StringUtils.isNotBlank(spaceKey) && includeGlobal) {
                    try {
                        descriptors.addAll(exportSchemeManager.listExportSchemes(null, exporterId));
                    } catch (Exception e) {
                        logger.error("Could not retrieve export scheme descriptor list.", e);
                        return responseFactory.internalServerError();
                    }
                }

                // includeBundled defaults to true. This call is outside any try block, so its
                // exceptions are not turned into a 500 here and reach the template instead.
                if (includeBundled) {
                    descriptors.addAll(exportSchemeManager.getBundledExportSchemeDescriptors());
                }

                // Collections.sort is stable, so entries that compare equal keep their insertion
                // order: space, then global, then bundled. Duplicates are not removed.
                Collections.sort(descriptors, EXPORT_SCHEME_COMPARATOR);

                List<JaxbExportSchemeDescriptor> result = new ArrayList<JaxbExportSchemeDescriptor>();
                for (ExportSchemeDescriptor esd : descriptors) {
                    result.add(new JaxbExportSchemeDescriptor(esd));
                }

                // The anonymous GenericEntity subclass keeps the List<JaxbExportSchemeDescriptor>
                // element type available to the JSON provider at runtime.
                return responseFactory.ok(new GenericEntity<List<JaxbExportSchemeDescriptor>>(result) {}).build();
            }
        });
    }

    /**
     * Load the given export scheme.
     *
     * @param exportSchemeId The export scheme to return
     * @return The full export scheme
     */
    @GET
    @AnonymousAllowed
    @Path("/{exportSchemeId}")
    @Produces("application/json")
    public Response getExportScheme(@PathParam("exportSchemeId") final String exportSchemeId) {

        logger.debug("Loading export scheme '{}'.", exportSchemeId);
        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {

            @Override
            public Response doAndCatch() {

                ExportScheme exportScheme;
                // An IllegalArgumentException from the manager is reported as 400 with the
                // requested id. Any other exception becomes 500. A null result falls through to
                // the 404 below.
                try {
                    exportScheme = exportSchemeManager.getExportScheme(exportSchemeId);
                } catch (IllegalArgumentException e) {
                    logger.error("Could not retrieve export scheme.", e);
                    return responseFactory.badRequest("rest.resource.exportscheme.invalid.id", exportSchemeId);
                } catch (Exception e) {
                    logger.error("Could not retrieve export scheme.", e);
                    return responseFactory.internalServerError();
                }
                if (exportScheme == null) {
                    return responseFactory.notFound("rest.resource.exportscheme.not.found", exportSchemeId);
                }

                return responseFactory.ok(domainObjectFactory.createJaxbExportScheme(exportScheme)).build();

            }
        });
    }

    /**
     * Save a new export scheme.
     *
     * @param exportScheme The new export scheme
     * @return A descriptor of the new export scheme
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response saveNewExportScheme(@QueryParam("spaceKey") final String spaceKey,
            final JaxbExportScheme exportScheme) {

        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {

            @Override
            public Response doAndCatch() {

                // This method has no @AnonymousAllowed, and it also rejects requests without a
                // Confluence user with 401 before looking at the body.
                User user = AuthenticatedUserThreadLocal.getUser();
                if (user == null) {
                    return responseFactory.unauthorized();
                }

                if (exportScheme == null) {
                    return responseFactory.badRequest("rest.resource.exportscheme.exportscheme.is.null");
                }

                // The checks run in this order: body present, validate(), non-blank name, blank
                // id. The first failure produces the 400.
                try {
                    exportScheme.validate();
                } catch (ValidationException e) {
                    logger.error("Export scheme did not pass validation.", e);
                    return responseFactory.badRequest("rest.resource.exportscheme.invalid.exportscheme",
                            e.getMessage());
                }

                if (StringUtils.isBlank(exportScheme.name)) {
                    return responseFactory.badRequest("rest.resource.exportscheme.error.need.name");
                }

                // A new scheme must arrive without an id, because the manager assigns one and
                // returns it.
                if (StringUtils.isNotBlank(exportScheme.id)) {
                    return responseFactory.badRequest("rest.resource.exportscheme.error.need.empty.id");
                }

                JaxbExportSchemeDescriptor result = null;
                try {
                    String newId =
                            exportSchemeManager.storeNewExportScheme(spaceKey, domainObjectFactory.createExportScheme(exportScheme));

                    // The returned descriptor is built from the new id plus the submitted name and
                    // description; it is not reread from storage.
                    result = new JaxbExportSchemeDescriptor(newId, exportScheme.name, exportScheme.description);
                } catch (SecurityException e) {
                    return responseFactory.unauthorized("rest.common.not.admin", exportScheme.id);
                } catch (Exception e) {
                    logger.error("Could not store export scheme.", e);
                    return responseFactory.internalServerError();
                }

                return responseFactory.ok(result).build();
            }
        });
    }

    /**
     * Update an export scheme.
     *
     * @param exportSchemeId The id of the export scheme to update
     * @param exportScheme The updated export scheme
     * @return A descriptor of the updated export scheme
     */
    @PUT
    @AnonymousAllowed
    @Path("/{exportSchemeId}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response updateExistingExportScheme(@PathParam("exportSchemeId") final String exportSchemeId,
            final JaxbExportScheme exportScheme) {

        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {

            @Override
            public Response doAndCatch() {

                if (exportScheme == null) {
                    return responseFactory.badRequest("rest.resource.exportscheme.exportscheme.is.null");
                }
                try {
                    exportScheme.validate();
                } catch (ValidationException e) {
                    logger.error("Export scheme did not pass validation.", e);
                    return responseFactory.badRequest("rest.resource.exportscheme.invalid.exportscheme",
                            e.getMessage());
                }

                if (StringUtils.isBlank(exportScheme.name)) {
                    return responseFactory.badRequest("rest.resource.exportscheme.error.need.name");
                }

                // The body id must be non-blank and equal to the path id. For example, PUT
                // /export-scheme/abc with body id "abd" gets a 400 naming "abc".
                if (StringUtils.isBlank(exportScheme.id) || !StringUtils.equals(exportSchemeId, exportScheme.id)) {
                    return responseFactory.badRequest("rest.resource.exportscheme.invalid.id", exportSchemeId);
                }

                // The id INITIAL and any id starting with bundled_ are refused as system schemes
                // before the manager is called.
                if (StringUtils.equals("INITIAL", exportSchemeId)) {
                    return responseFactory.badRequest("rest.resource.exportscheme.cannot.modify.system", exportSchemeId);
                }

                if (StringUtils.startsWith(exportSchemeId, "bundled_")) {
                    return responseFactory.badRequest("rest.resource.exportscheme.cannot.modify.system", exportSchemeId);
                }

                JaxbExportSchemeDescriptor result = null;
                try {
                    exportSchemeManager.updateExportScheme(domainObjectFactory.createExportScheme(exportScheme));

                    // The descriptor echoes the submitted object, not the stored state.
                    result = new JaxbExportSchemeDescriptor(exportScheme);
                } catch (SecurityException e) {
                    return responseFactory.unauthorized("rest.common.not.admin", exportSchemeId);
                } catch (UnsupportedOperationException e) {
                    return responseFactory.badRequest("rest.resource.exportscheme.cannot.store.global.lastused");
                } catch (Exception e) {
                    logger.error("Could not store export scheme.", e);
                    return responseFactory.internalServerError();
                }

                return responseFactory.ok(result).build();
            }
        });
    }

    /**
     * Delete an export scheme.
     *
     * @param exportSchemeId The id of the export scheme to delete.
     */
    @DELETE
    @AnonymousAllowed
    @Path("/{exportSchemeId}")
    public Response deleteExportScheme(@PathParam("exportSchemeId") final String exportSchemeId) {

        return WrappedRuntimeExceptionTemplate.execute(new WrappedRuntimeExceptionCallback() {

            @Override
            public Response doAndCatch() {

                // Only INITIAL is refused here. Other ids, including bundled_ ones, go to the
                // manager, whose exceptions are mapped below.
                if (StringUtils.equals("INITIAL", exportSchemeId)) {
                    return responseFactory.badRequest("rest.resource.exportscheme.cannot.modify.default",
                            exportSchemeId);
                }

                try {
                    exportSchemeManager.deleteExportScheme(exportSchemeId);
                } catch (SecurityException e) {
                    return responseFactory.unauthorized("rest.common.not.admin", exportSchemeId);
                } catch (IllegalArgumentException e) {
                    return responseFactory.badRequest("rest.resource.exportscheme.invalid.id", exportSchemeId);
                } catch (Exception e) {
                    logger.error("Could not delete export scheme.", e);
                    return responseFactory.internalServerError();
                }

                // A successful delete returns 204 with no body.
                return responseFactory.noContent().build();
            }
        });
    }
}
