/*
 * Drives the resource loading configuration REST endpoints of the started host through
 * HostTests.request, where each call names the user, method, path, body and the status it expects.
 * One test reads the stored setting, replaces it and writes it back. It then runs connection tests
 * that succeed for the automatic mode and for the host's own URL and fail for an ftp URL. The
 * other tests check which callers each endpoint refuses.
 */
package com.k15t.scroll.confluence.web.rest;

import host.HostTests;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The resource loading configuration through the started host: the administrator reads and stores it and tests the
 * connection, in which the host calls itself back as the signed-in user.
 */
public class ResourceLoadingConfigResourceIT {

    private static final String REST = "/rest/scroll-pdf/1.0/resource-loading-config";

    @Test
    public void theAdministratorStoresTheConfigAndTestsTheConnection() throws Exception {
        String baseUrl = HostTests.host().getBaseUrl();
        // The body is kept as returned so that the finally block can write back exactly what was
        // stored, whatever the PUT changed.
        String stored = HostTests.request("admin", "GET", REST + "/config", null, 200);
        assertEquals("AUTO", HostTests.json(stored).get("type").getTextValue());
        // Restoring in finally keeps the stored type at AUTO even when an assertion fails, which
        // onlyTheAdministratorMayConfigure relies on.
        try {
            HostTests.request("admin", "PUT", REST + "/config", "{\"type\":\"CONFIGURED\",\"configuredUrl\":\"" + baseUrl + "\"}", 200);
            assertEquals(baseUrl, json("admin", REST + "/config").get("configuredUrl").getTextValue());
        } finally {
            HostTests.request("admin", "PUT", REST + "/config", stored, 200);
        }

        assertTrue(json("admin", REST + "/testConnection?type=AUTO").get("success").getBooleanValue());
        assertTrue(json("admin", REST + "/testConnection?type=CONFIGURED&configuredUrl=" + baseUrl).get("success").getBooleanValue());
        // The ftp URL still answers 200; the failure shows only as success false, with the refusal
        // text in the exception field.
        JsonNode failed = json("admin", REST + "/testConnection?type=CONFIGURED&configuredUrl=ftp://localhost/");
        assertFalse(failed.get("success").getBooleanValue());
        assertTrue(failed.get("exception").getTextValue(), failed.get("exception").getTextValue().contains("Only HTTP and HTTPS"));
    }

    @Test
    public void onlyTheAdministratorMayConfigure() throws Exception {
        HostTests.request("user", "GET", REST + "/config", null, 403);
        HostTests.request("user", "PUT", REST + "/config", "{\"type\":\"DIRECT\"}", 403);
        HostTests.request("user", "GET", REST + "/testConnection?type=AUTO", null, 403);
        HostTests.request(null, "GET", REST + "/config", null, 401);
        // This admin read shows that the refused PUT stored nothing and the type is still AUTO.
        assertEquals("AUTO", json("admin", REST + "/config").get("type").getTextValue());
    }

    @Test
    public void theConnectionTestTargetAnswersOnlyTheExpectedUser() throws Exception {
        // Without expectedUser the target answers anyone with digits only. With it, the same
        // digits come back only to that user, and anyone else, signed in or not, gets 401.
        String id = HostTests.request(null, "GET", REST + "/connectionTestTarget", null, 200);
        assertTrue(id, id.matches("\\d+"));
        assertEquals(id, HostTests.request("admin", "GET", REST + "/connectionTestTarget?expectedUser=admin", null, 200));
        HostTests.request("user", "GET", REST + "/connectionTestTarget?expectedUser=admin", null, 401);
        HostTests.request(null, "GET", REST + "/connectionTestTarget?expectedUser=admin", null, 401);
    }

    /**
     * Sends a GET that is expected to answer 200 and parses the body into a Jackson tree for field
     * access.
     */
    private static JsonNode json(String user, String path) throws Exception {
        return HostTests.json(HostTests.request(user, "GET", path, null, 200));
    }
}
