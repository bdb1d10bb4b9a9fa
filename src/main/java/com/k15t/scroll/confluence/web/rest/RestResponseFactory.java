/*
 * Builds every REST response used by these resources with caching disabled. The error methods look
 * up localized text through ScopedI18nHelper, wrap it in a JaxbMessage with Error severity, and
 * return a finished Response. ok, status and noContent instead return builders, so callers can add
 * an entity and then call build() themselves.
 */
package com.k15t.scroll.confluence.web.rest;

import com.k15t.scroll.confluence.services.i18n.ScopedI18nHelper;
import com.k15t.scroll.confluence.web.jaxb.JaxbMessage;

import java.util.Date;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Centralized control over the cache headers of REST responses.
 */
@Component
public class RestResponseFactory {

    @Autowired
    private ScopedI18nHelper scopedI18nHelper;

    public Response unauthorized() {
        return withoutCaching(Response.status(Response.Status.UNAUTHORIZED)
                .entity(new JaxbMessage(scopedI18nHelper.getText("rest.common.not.authenticated")
                        , JaxbMessage.Severity.Error))).build();
    }

    public Response unauthorized(final String i18nKey, Object... parameters) {
        return withoutCaching(Response.status(Response.Status.UNAUTHORIZED)
                .entity(new JaxbMessage(scopedI18nHelper.getText(i18nKey, parameters), JaxbMessage.Severity.Error))).build();
    }

    public Response internalServerError() {
        return withoutCaching(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(new JaxbMessage(scopedI18nHelper.getText("rest.common.unexpected.error"), JaxbMessage.Severity.Error))).build();
    }

    public Response internalServerError(String i18nKey, Object... parameters) {
        return withoutCaching(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(new JaxbMessage(scopedI18nHelper.getText(i18nKey, parameters), JaxbMessage.Severity.Error))).build();
    }

    /**
     * The message is JSON also for resources that produce another type (GET /sync-export produces text/plain).
     */
    public Response badRequest(String i18nKey, Object... parameters) {
        // Only the 400 responses force the application/json type, so the message stays JSON on
        // endpoints that declare another output type.
        return withoutCaching(Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON)
                .entity(new JaxbMessage(scopedI18nHelper.getText(i18nKey, parameters), JaxbMessage.Severity.Error))).build();
    }

    public Response notFound(String i18nKey, Object... parameters) {
        return withoutCaching(Response.status(Response.Status.NOT_FOUND)
                .entity(new JaxbMessage(scopedI18nHelper.getText(i18nKey, parameters), JaxbMessage.Severity.Error))).build();
    }

    /**
     * Returns a builder, not a Response; callers must call build().
     */
    public Response.ResponseBuilder ok() {
        return withoutCaching(Response.ok());
    }

    public Response.ResponseBuilder ok(Object entity) {
        return withoutCaching(Response.ok(entity));
    }

    public Response.ResponseBuilder status(Response.Status status) {
        return withoutCaching(Response.status(status));
    }

    public Response.ResponseBuilder noContent() {
        return withoutCaching(Response.noContent());
    }

    /**
     * Adds Cache-Control "private, max-age=0, no-cache" and sets Expires to time zero of the
     * epoch, a time already past, so clients and proxies treat the response as stale at once. It
     * is package-private static so other classes in this package can apply the same headers to
     * builders they create.
     */
    static Response.ResponseBuilder withoutCaching(Response.ResponseBuilder responseBuilder) {
        return responseBuilder.header("Cache-Control", "private, max-age=0, no-cache")
                .expires(new Date(0));
    }

}
