/*
 * Posts and gets synchronous exports as the plain user and compares the literal response bodies
 * and status codes. With no licence installed, each of the three well-formed exports ends in the
 * same refusal with status 500, whether the scheme comes inline in the body or by stored id.
 * Malformed or unknown input is refused with 400 or 404 instead.
 */
package com.k15t.scroll.confluence.web.rest;

import host.HostTests;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * POST and GET /sync-export as a user sends them: the export ends in the licence refusal in the one response; and the
 * requests the resource refuses.
 */
public class SynchronousExportResourceIT {

    private static final String REST = "/rest/scroll-pdf/1.0";
    private static final String REFUSAL = "No license is installed for the PDF exporter. Please ask an administrator to add one.";


    @Test
    public void syncExportWithAnInlineOrAStoredSchemeEndsInTheLicenceRefusal() throws Exception {
        long pageId = HostTests.pageId("Home");
        // The inline scheme is the bundled default, fetched over REST and spliced as is into the
        // JSON spec next to the root page id.
        String spec = "{\"rootPageId\":" + pageId + ",\"exportScheme\":"
                + HostTests.request("user", "GET", REST + "/export-scheme/bundled_default", null, 200) + "}";
        assertEquals(REFUSAL, HostTests.request("user", "POST", REST + "/sync-export", spec, 500));
        assertEquals(REFUSAL, HostTests.request("user", "POST", REST + "/sync-export/handbook.pdf", spec, 500));
        assertEquals(REFUSAL, HostTests.request("user", "GET",
                REST + "/sync-export?exportSchemeId=INITIAL&rootPageId=" + pageId, null, 500));
    }


    @Test
    public void unknownOrMalformedSchemeIdUnknownPageAndExportWithoutPermissionAreRefused() throws Exception {
        long pageId = HostTests.pageId("Home");
        // An id of the right shape that matches no scheme gives 404 with the id in the message,
        // while the malformed id below gives 400.
        assertEquals("Could not find export scheme with ID 'DOC-0123456789ABCDEF0123456789ABCDEF'",
                HostTests.request("user", "GET", REST + "/sync-export?exportSchemeId=DOC-0123456789ABCDEF0123456789ABCDEF"
                        + "&rootPageId=" + pageId, null, 404));
        assertTrue(HostTests.request("user", "GET", REST + "/sync-export?exportSchemeId=nonsense&rootPageId=" + pageId,
                null, 400).contains("nonsense"));
        assertEquals("Could not find page with ID '999999'.",
                HostTests.request("user", "GET", REST + "/sync-export?exportSchemeId=INITIAL&rootPageId=999999", null, 404));
        // Without a user the permission refusal comes back as 500, not as 401 or 403.
        assertTrue(HostTests.request(null, "GET", REST + "/sync-export?exportSchemeId=INITIAL&rootPageId=" + pageId,
                null, 500).contains("No export permissions for space or export root page."));
    }
}
