package com.k15t.scroll.confluence.web.rest;

import com.k15t.scroll.confluence.model.export.ExportDriver;
import com.lowagie.text.pdf.PdfReader;

import host.HostTests;
import host.PluginClassLoaderRunner;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.HttpURLConnection;

import static host.HostTests.pageId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Starting exports through PUT and GET /export as a user does (they end in the licence refusal), downloading a finished
 * export (run behind the licence check) through GET /export/{id}, and the requests the resource refuses.
 */
@RunWith(PluginClassLoaderRunner.class)
public class ExportResourceIT {

    private static final String REST = "/rest/scroll-pdf/1.0";


    @Test
    public void exportWithAnInlineOrAStoredSchemeEndsInTheLicenceRefusal() throws Exception {
        long pageId = pageId("Home");
        String scheme = HostTests.request("user", "GET", REST + "/export-scheme/bundled_default", null, 200);
        String inline = HostTests.json(HostTests.request("user", "PUT", REST + "/export",
                "{\"rootPageId\":" + pageId + ",\"exportScheme\":" + scheme + "}", 202)).get("id").getTextValue();
        String stored = HostTests.json(HostTests.request("user", "GET",
                REST + "/export?exportSchemeId=INITIAL&rootPageId=" + pageId, null, 202)).get("id").getTextValue();
        for (String taskId : new String[]{inline, stored}) {
            JsonNode status = ExportDriver.awaitStatus("user", taskId);
            assertEquals(-2, status.get("status").getIntValue());
            assertEquals(100, status.get("progress").getIntValue());
            assertEquals("No license is installed for the PDF exporter. Please ask an administrator to add one.",
                    status.get("message").getTextValue());
            HostTests.request("user", "GET", REST + "/export/" + taskId, null, 404);
        }
    }


    @Test
    public void finishedExportIsDownloadedByItsUserAloneWithItsStatus() throws Exception {
        String taskId = ExportDriver.start(ExportDriver.createTask(pageId("Home"), "user",
                ExportDriver.loadExportScheme("bundled_default"), null, null));
        JsonNode status = ExportDriver.awaitStatus("user", taskId);
        assertEquals(0, status.get("status").getIntValue());
        assertEquals(100, status.get("progress").getIntValue());
        assertEquals("Exported 4 pages in 0 min ", status.get("message").getTextValue().replaceAll("\\d+ s\\.$", ""));
        String filename = status.get("filename").getTextValue();
        assertTrue(filename, filename.matches("Home-v.*-\\d{8}_\\d{4}\\.pdf"));

        HttpURLConnection download = HostTests.connection("user", REST + "/export/" + taskId);
        assertEquals(200, download.getResponseCode());
        assertTrue(download.getHeaderField("Content-Disposition").contains(filename));
        byte[] pdf;
        try (InputStream in = download.getInputStream()) {
            pdf = IOUtils.toByteArray(in);
        }
        assertEquals(status.get("fileSize").getLongValue(), pdf.length);
        assertEquals("Home", ExportDriver.pageLines(new PdfReader(pdf)).get(0).get(0));
        HttpURLConnection named = HostTests.connection("user", REST + "/export/" + taskId + "/handbook.pdf");
        assertEquals(200, named.getResponseCode());
        assertNull(named.getHeaderField("Content-Disposition"));

        for (String path : new String[]{"/async-tasks/", "/export/"}) {
            assertTrue(HostTests.request("admin", "GET", REST + path + taskId, null, 500)
                    .contains("You are not allowed to access this task."));
        }
    }


    @Test
    public void unknownPageExportWithoutPermissionAndUnknownOrMalformedSchemeIdAreRefused() throws Exception {
        String scheme = HostTests.request("user", "GET", REST + "/export-scheme/bundled_default", null, 200);
        assertEquals("Could not find page with ID '999999'.", HostTests.request("user", "PUT", REST + "/export",
                "{\"rootPageId\":999999,\"exportScheme\":" + scheme + "}", 404));
        assertTrue(HostTests.request(null, "PUT", REST + "/export",
                "{\"rootPageId\":" + pageId("Home") + ",\"exportScheme\":" + scheme + "}", 500)
                .contains("No export permissions for space or export root page."));
        assertTrue(HostTests.request("user", "GET", REST + "/export?exportSchemeId=nonsense&rootPageId=" + pageId("Home"),
                null, 400).contains("Invalid export scheme ID \\\"nonsense\\\"."));
        assertEquals("Could not find export scheme with ID 'DOC-0123456789ABCDEF0123456789ABCDEF'.",
                HostTests.request("user", "GET", REST + "/export?exportSchemeId=DOC-0123456789ABCDEF0123456789ABCDEF"
                        + "&rootPageId=" + pageId("Home"), null, 404));
    }
}
