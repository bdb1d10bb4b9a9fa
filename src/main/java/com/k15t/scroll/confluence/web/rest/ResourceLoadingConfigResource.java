/*
 * Exposes admin endpoints under /resource-loading-config to read and replace the global resource
 * loading configuration and to test a connection with given settings. The config and test
 * endpoints run inside the SAL TransactionTemplate and check admin rights through UserManager
 * before doing any work. testConnection validates a CONFIGURED URL before entering the
 * transaction. A failed test is reported as HTTP 200 with success false, a localized message and a
 * stack trace, not as an error status. connectionTestTarget allows anonymous access: it returns
 * the connection helper's random id and checks that the caller's Confluence user matches an
 * optional expectedUser.
 */
package com.k15t.scroll.confluence.web.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.k15t.scroll.confluence.io.ResourceLoadingConfig;
import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.services.io.ResourceLoadingConfigManager;
import com.k15t.scroll.confluence.services.io.impl.ResourceLoadingConnectionHelper;
import com.k15t.scroll.confluence.web.jaxb.JaxbResourceLoadingConfig;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Configuration backend to store global resource loading connection settings.
 */
@Path("/resource-loading-config")
public class ResourceLoadingConfigResource {

    private static final Logger logger = LoggerFactory.getLogger(ResourceLoadingConfigResource.class);

    @Autowired
    private UserManager userManager;

    @Autowired
    private ResourceLoadingConfigManager configManager;

    @Autowired
    private ScopedI18nHelper scopedI18nHelper;

    @Autowired
    private TransactionTemplate transactionTemplate;

    @Autowired
    private ResourceLoadingConnectionHelper resourceLoadingConnectionHelper;

    @Autowired
    private RestResponseFactory responseFactory;

    /**
     * Load the current global space configuration.
     *
     * @return The space configuration.
     */
    @GET
    @Path("/config")
    @Produces("application/json")
    public Response getSpaceConfig() {
        return transactionTemplate.execute(new TransactionCallback<Response>() {

            @Override
            public Response doInTransaction() {
                if (!hasPermission()) {
                    return responseFactory.status(Response.Status.FORBIDDEN).build();
                }

                return responseFactory.ok(new JaxbResourceLoadingConfig(configManager.getConfig())).build();
            }
        });
    }

    /**
     * Save new global space configuration.
     *
     * @param jaxbConfig The new configuration.
     */
    @PUT
    @Path("/config")
    @Consumes("application/json")
    @Produces("application/json")
    public Response saveSpaceConfig(final JaxbResourceLoadingConfig jaxbConfig) {
        return transactionTemplate.execute(new TransactionCallback<Response>() {

            @Override
            public Response doInTransaction() {
                if (!hasPermission()) {
                    return responseFactory.status(Response.Status.FORBIDDEN).build();
                }

                configManager.setConfig(jaxbConfig.toResourceLoadingConfig());

                return responseFactory.ok().build();
            }
        });
    }

    /**
     * Test the resource loading connection with the given parameters.
     *
     * @return The test result.
     */
    @GET
    @Path("/testConnection")
    @Produces("application/json")
    public Response testConnection(@QueryParam("type") final ResourceLoadingConfig.Type type,
            @QueryParam("configuredUrl") final String configuredUrl) {

        // URL checks apply only to the CONFIGURED type; other types pass configuredUrl through
        // unchecked. validateUrl throws WebApplicationException, so an invalid URL ends the
        // request here with the testFailed response.
        if (type == ResourceLoadingConfig.Type.CONFIGURED) {
            validateUrl(configuredUrl);
        }

        return transactionTemplate.execute(new TransactionCallback<Response>() {

            @Override
            public Response doInTransaction() {
                if (!hasPermission()) {
                    return responseFactory.status(Response.Status.FORBIDDEN).build();
                }

                try {
                    // Any exception from building the config or running the test is logged and
                    // returned as a 200 body with success false.
                    ResourceLoadingConfig config = new ResourceLoadingConfig(type, configuredUrl);

                    resourceLoadingConnectionHelper.performConnectionTest(config);
                    return ok();
                } catch (Exception e) {
                    logger.error("Connection test failed.", e);
                    return testFailed(e);
                }
            }
        });
    }

    private void validateUrl(String configuredUrl) {
        try {
            if (StringUtils.isBlank(configuredUrl)) {
                // defaultString turns a null URL into "", because the URISyntaxException
                // constructor throws NullPointerException on a null input.
                throw new URISyntaxException(StringUtils.defaultString(configuredUrl), "URL may not be empty");
            }
            if (!StringUtils.startsWith(configuredUrl, "http://") && !StringUtils.startsWith(configuredUrl,
                    "https://")) {
                throw new URISyntaxException(configuredUrl, "Only HTTP and HTTPS addresses are allowed");
            }

            new URI(configuredUrl, true, "UTF-8");
        } catch (URISyntaxException e) {
            // Both failure types are wrapped in a WebApplicationException that carries the
            // ready-made testFailed response.
            throw new WebApplicationException(testFailed(e));
        } catch (URIException e) {
            throw new WebApplicationException(testFailed(e));
        }
    }

    private Response ok() {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", true);

        return responseFactory.ok(result).build();
    }

    /**
     * The message is always the same localized text. The caller's exception goes into "exception"
     * as a full stack trace string, and a null exception omits that key.
     */
    private Response testFailed(Exception e) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", false);
        result.put("message", scopedI18nHelper.getText("admin.resourceloading.error.testconnectionfailed"));
        if (e != null) {
            result.put("exception", ExceptionUtils.getFullStackTrace(e));
        }

        return responseFactory.ok(result).build();
    }

    /**
     * Returns the helper's random id as an octet stream. If expectedUser is given, it must match
     * the current username ignoring case, and a mismatch or no logged-in user gives 401. Without
     * expectedUser, a logged-in user only triggers a warning and the request still succeeds.
     */
    @GET
    @Path("/connectionTestTarget")
    @Produces("application/octet-stream")
    @AnonymousAllowed
    public Response connectionTestTarget(@QueryParam(value = "expectedUser") String expectedUser) {
        if (StringUtils.isNotBlank(expectedUser)) {
            logger.debug("Received connection test request with expected user context '{}'.", expectedUser);
            if (!StringUtils.equalsIgnoreCase(expectedUser, AuthenticatedUserThreadLocal.getUsername())) {
                logger.warn("Expected authentication context for user '{}' does not match actual context '{}'.",
                        expectedUser, AuthenticatedUserThreadLocal.getUsername());
                return responseFactory.status(Response.Status.UNAUTHORIZED).build();
            }
        } else {
            logger.debug("Received connection test request without expected user context.");
            if (StringUtils.isNotBlank(AuthenticatedUserThreadLocal.getUsername())) {
                logger.warn("Received connection test request without expected user context but a context is available for user '{}'.",
                        AuthenticatedUserThreadLocal.getUsername());
            }
        }

        return responseFactory.ok(resourceLoadingConnectionHelper.getRandomId()).build();
    }

    /**
     * Admin status is checked for the username UserManager reports for the current request.
     */
    private boolean hasPermission() {
        return userManager.isAdmin(userManager.getRemoteUsername());
    }

}
