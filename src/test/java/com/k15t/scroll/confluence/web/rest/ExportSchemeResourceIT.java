package com.k15t.scroll.confluence.web.rest;

import host.HostTests;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The export scheme REST resource through the started host: listing, loading, storing, updating and deleting schemes,
 * as the administrator and as the plain user.
 */
public class ExportSchemeResourceIT {

    private static final String REST = "/rest/scroll-pdf/1.0/export-scheme";

    private static String bundled;

    @BeforeClass
    public static void loadBundledScheme() throws Exception {
        bundled = HostTests.request("user", "GET", REST + "/bundled_default", null, 200);
    }

    @Test
    public void schemesAreStoredListedWithTheLastUsedFirstUpdatedAndDeleted() throws Exception {
        String beta = store("admin", "DOC", scheme(null, "IT beta"), 200).get("id").getTextValue();
        String alpha = store("admin", "DOC", scheme(null, "it Alpha"), 200).get("id").getTextValue();
        assertTrue(beta, beta.matches("DOC-[0-9A-Z]{32}"));
        assertEquals("IT beta", json("user", "GET", REST + "/" + beta, null, 200).get("name").getTextValue());

        CookieHandler.setDefault(new CookieManager()); // one session for the last used scheme
        try {
            json("user", "PUT", REST + "/DOC-LASTUSED", scheme("DOC-LASTUSED", "Last used"), 200);
            List<String> ids = new ArrayList<>();
            for (JsonNode descriptor : json("user", "GET", REST + "?spaceKey=DOC&exporterId=pdf", null, 200)) {
                ids.add(descriptor.get("id").getTextValue());
            }
            assertEquals(ids.toString(), "DOC-LASTUSED", ids.get(0));
            assertTrue(ids.toString(), ids.indexOf("bundled_default") < ids.indexOf(alpha) && ids.indexOf(alpha) < ids.indexOf(beta));
            assertEquals("Last used", json("user", "GET", REST + "/DOC-LASTUSED", null, 200).get("name").getTextValue());
        } finally {
            CookieHandler.setDefault(null);
        }
        HostTests.request("user", "GET", REST + "/DOC-LASTUSED", null, 404); // another session

        json("admin", "PUT", REST + "/" + beta, scheme(beta, "IT gamma"), 200);
        assertEquals("IT gamma", json("user", "GET", REST + "/" + beta, null, 200).get("name").getTextValue());
        HostTests.request("admin", "DELETE", REST + "/" + beta, null, 204);
        HostTests.request("admin", "DELETE", REST + "/" + alpha, null, 204);
        HostTests.request("user", "GET", REST + "/" + beta, null, 404);
    }

    @Test
    public void changesNeedAnAdministrator() throws Exception {
        String id = store("admin", null, scheme(null, "IT global"), 200).get("id").getTextValue();
        try {
            assertTrue(store("user", "DOC", scheme(null, "IT"), 401).get("message").getTextValue().contains("administrator"));
            HostTests.request(null, "POST", REST, scheme(null, "IT"), 401);
            json("user", "PUT", REST + "/" + id, scheme(id, "IT changed"), 401);
            json("user", "DELETE", REST + "/" + id, null, 401);
            assertEquals("IT global", json("user", "GET", REST + "/" + id, null, 200).get("name").getTextValue());
        } finally {
            HostTests.request("admin", "DELETE", REST + "/" + id, null, 204);
        }
    }

    @Test
    public void reservedAndInvalidIdsAreRefused() throws Exception {
        assertEquals("Built-in export scheme \"INITIAL\" cannot be changed.", message("PUT", "/INITIAL", scheme("INITIAL", "x")));
        assertEquals("Built-in export scheme \"bundled_default\" cannot be changed.",
                message("PUT", "/bundled_default", scheme("bundled_default", "x")));
        assertEquals("The last used export scheme can only be stored for a space.", message("PUT", "/-LASTUSED", scheme("-LASTUSED", "x")));
        assertEquals("The default export scheme \"INITIAL\" cannot be changed.", message("DELETE", "/INITIAL", null));
        assertEquals("Invalid export scheme ID \"bundled_default\".", message("DELETE", "/bundled_default", null));
        assertEquals("Invalid export scheme ID \"DOC-1\".", message("PUT", "/DOC-1", scheme("DOC-2", "x")));
        assertEquals("Invalid export scheme ID \"no-scheme\".", message("GET", "/no-scheme", null));
        assertEquals("Invalid parameters: an exporter ID is required.", message("GET", "?spaceKey=DOC", null));
    }

    @Test
    public void aSchemeNeedsItsPartsANameAndWhenNewNoId() throws Exception {
        assertEquals("The export scheme needs a name.", store("admin", null, scheme(null, " "), 400).get("message").getTextValue());
        assertEquals("A new export scheme must not have an ID.",
                store("admin", null, scheme("-0123456789ABCDEF0123456789ABCDEF", "IT"), 400).get("message").getTextValue());
        assertEquals("The export scheme needs a name.", message("PUT", "/DOC-LASTUSED", scheme("DOC-LASTUSED", null)));
        assertEquals("The export scheme is invalid: PageSelectionStrategy is null.",
                store("admin", null, "{\"name\":\"IT\"}", 400).get("message").getTextValue());
    }

    /** The bundled scheme with the id and name. */
    private static String scheme(String id, String name) throws Exception {
        ObjectNode scheme = (ObjectNode) HostTests.json(bundled);
        scheme.put("id", id);
        scheme.put("name", name);
        return scheme.toString();
    }

    private static JsonNode store(String user, String spaceKey, String scheme, int status) throws Exception {
        return json(user, "POST", REST + (spaceKey != null ? "?spaceKey=" + spaceKey : ""), scheme, status);
    }

    /** The message of the administrator's request that is refused with 400. */
    private static String message(String method, String path, String body) throws Exception {
        return json("admin", method, REST + path, body, 400).get("message").getTextValue();
    }

    private static JsonNode json(String user, String method, String path, String body, int status) throws Exception {
        String text = HostTests.request(user, method, path, body, status);
        return text.isEmpty() ? null : HostTests.json(text);
    }
}
